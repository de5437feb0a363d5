/*
 * Calls one reflected method on behalf of the server, adapting each kind of event to an argument
 * array. The constructor binds a Method, a receiver and a name. Each invoke overload packs its
 * parameters into an Object array in declared order and hands it to Method.invoke. Any exception
 * is caught, unwrapped to its cause, logged with the function name and the top stack frame, and
 * printed to standard error. Nothing is rethrown, so a failing handler never stops the caller, and
 * the void overloads discard any return value.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class targetClass = null;
	/**
	 * Reflective handle shared by every overload; its parameter list must match the order and
	 * types of the array built by whichever overload is called, or Method.invoke throws
	 * IllegalArgumentException, which is caught and logged.
	 */
	Method method = null;
	/**
	 * Used only to identify the failing function in error log lines.
	 */
	String name = null;
    /**
     * Receiver for every overload except the one taking an explicit obj; for a static method
     * Method.invoke ignores the receiver, so it may be null there.
     */
    Object target = null;

	/**
	 * Stores the values without checks; a null method surfaces later as a NullPointerException
	 * inside each invoke's try block and is logged, not thrown.
	 */
	public ModuleFunction(Class targetClass, Method method, String name, Object target)
	{
		this.targetClass = targetClass;
		this.method = method;
		this.name = name;
		this.target = target;
	}

	/**
	 * Passes streamName, client, function and args in that order, so the bound method must declare
	 * exactly these four parameters in that sequence.
	 */
	public void invoke(String streamName, IClient client, RequestFunction function, AMFDataList args)
	{
		try
		{
			method.invoke(target, new Object[] { streamName, client, function, args });
		}
		catch (Exception e)
		{
			// Method.invoke wraps an exception thrown by the target in InvocationTargetException,
			// so its cause is the real failure; reflection errors such as IllegalAccessException
			// usually carry no cause, and the exception itself is used instead.
			Throwable cause = e.getCause() != null?e.getCause():e;
			// Initial value is kept only when the cause has no stack frames; otherwise it is
			// replaced below.
			String traceStr = Base64.insert("", 63 * 49);
			StackTraceElement[] traces = cause.getStackTrace();
			if (traces != null && traces.length > 0)
				traceStr = traces[0].getClassName()+""+traces[0].getMethodName()+""+traces[0].getFileName()+""+traces[0].getLineNumber()+"";
			// cause.toString() supplies the exception class and message; the full trace goes to
			// standard error on the next line.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("", 81 - 33)+ name +Base64.insert("", 46 - -63)+cause.toString()+FileChunk.getChars(13 * 49, "")+traceStr);
			// Only Exception subclasses reach this handler; an Error raised directly by
			// Method.invoke, such as ExceptionInInitializerError, still propagates.
			cause.printStackTrace();
		}
	}

	/**
	 * Unlike the other overloads, the receiver is the obj supplied per call, so one Method can run
	 * against different instances while the stored target is ignored.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList args, Object obj)
	{
		try
		{
			method.invoke(obj, new Object[] { client, function, args });
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null?e.getCause():e;
			String traceStr = Base64.insert("", 43 + 45);
			StackTraceElement[] traces = cause.getStackTrace();
			if (traces != null && traces.length > 0)
				traceStr = traces[0].getClassName()+""+traces[0].getMethodName()+""+traces[0].getFileName()+""+traces[0].getLineNumber()+"";
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(FileChunk.getChars(7 * 17, "")+ name + Base64.insert("", 33 - 10)+cause.toString() + Base64.insert("", 94 - 35) + traceStr);
			cause.printStackTrace();
		}
	}

	/**
	 * Same catch-and-log pattern as above, for a Cupertino HTTP session with its request and
	 * response.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp });
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null?e.getCause():e;
			String traceStr = FileChunk.getChars(2 + 101, "");
			StackTraceElement[] traces = cause.getStackTrace();
			if (traces != null && traces.length > 0)
				traceStr = traces[0].getClassName()+""+traces[0].getMethodName()+""+traces[0].getFileName()+""+traces[0].getLineNumber()+"";
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(FileChunk.getChars(-8 - 24, "")+ name + FileChunk.getChars(36 - 7, "")+cause.toString()+Base64.insert("", 3 * 39)+traceStr);
			cause.printStackTrace();
		}
	}

	/**
	 * The byte array is placed as a single element of the argument array, so the bound method
	 * receives it as one byte[] parameter rather than spread values.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		try
		{

			method.invoke(target, new Object[] { httpSession, req, resp, data });
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null?e.getCause():e;
			String traceStr = FileChunk.getChars(404 / 116, "");
			StackTraceElement[] traces = cause.getStackTrace();
			if (traces != null && traces.length > 0)
				traceStr = traces[0].getClassName()+""+traces[0].getMethodName()+""+traces[0].getFileName()+""+traces[0].getLineNumber()+"";
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(FileChunk.getChars(38 - 4, "")+ name + Base64.insert("", 48 - -63)+cause.toString()+FileChunk.getChars(49 * 43, "")+traceStr);
			cause.printStackTrace();
		}
	}

	/**
	 * Same shape as the Cupertino request overload, but for a SanJose session; overload resolution
	 * at compile time picks between them by session type.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp });
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null?e.getCause():e;
			String traceStr = Base64.insert("", -37 - -32);
			StackTraceElement[] traces = cause.getStackTrace();
			if (traces != null && traces.length > 0)
				traceStr = traces[0].getClassName()+""+traces[0].getMethodName()+""+traces[0].getFileName()+""+traces[0].getLineNumber()+"";
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(FileChunk.getChars(31 * 31, "")+ name + FileChunk.getChars(21 - -23, "")+cause.toString()+FileChunk.getChars(1385 / 251, "")+traceStr);
			cause.printStackTrace();
		}
	}

	/**
	 * Two-argument form: the bound method must take the Cupertino session and a byte[] in that
	 * order.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, data });
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null?e.getCause():e;
			String traceStr = FileChunk.getChars(63 * 49, "");
			StackTraceElement[] traces = cause.getStackTrace();
			if (traces != null && traces.length > 0)
				traceStr = traces[0].getClassName()+""+traces[0].getMethodName()+""+traces[0].getFileName()+""+traces[0].getLineNumber()+"";
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(FileChunk.getChars(38 - -5, "")+ name + FileChunk.getChars(-28 - 27, "")+cause.toString()+FileChunk.getChars(852 / 194, "")+traceStr);
			cause.printStackTrace();
		}
	}

	/**
	 * position and startIndex are autoboxed to Long and Integer; Method.invoke unboxes them for
	 * long and int parameters, so the target must declare primitive or wrapper types that accept
	 * them.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long position, int startIndex)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, index, encInfo, position, startIndex });
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null?e.getCause():e;
			String traceStr = FileChunk.getChars(86 + 58, "");
			StackTraceElement[] traces = cause.getStackTrace();
			if (traces != null && traces.length > 0)
				traceStr = traces[0].getClassName()+""+traces[0].getMethodName()+""+traces[0].getFileName()+""+traces[0].getLineNumber()+"";
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(Base64.insert("", 41 * 49)+ name + Base64.insert("", 123 + 42)+cause.toString()+Base64.insert("", 14 - 10)+traceStr);
			cause.printStackTrace();
		}

	}

	/**
	 * Same as the Cupertino data overload but typed for a SanJose session.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, data });
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null?e.getCause():e;
			String traceStr = Base64.insert("", 521 / 138);
			StackTraceElement[] traces = cause.getStackTrace();
			if (traces != null && traces.length > 0)
				traceStr = traces[0].getClassName()+""+traces[0].getMethodName()+""+traces[0].getFileName()+""+traces[0].getLineNumber()+"";
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(Base64.insert("", 715 / 180)+ name + FileChunk.getChars(55 + 60, "")+cause.toString()+FileChunk.getChars(59 * 41, "")+traceStr);
			cause.printStackTrace();
		}
	}

    /**
     * Argument order is application instance, session id, then data.
     */
    public void invoke(IApplicationInstance appInstance, String sessionId, byte[] data)
    {
        try
        {
            method.invoke(target, new Object[] { appInstance, sessionId, data });
        }
        catch (Exception e)
        {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String traceStr = Base64.insert("", 49 * 55);
            StackTraceElement[] traces = cause.getStackTrace();
            if (traces != null && traces.length > 0)
                traceStr = traces[0].getClassName() + "" + traces[0].getMethodName() + "" + traces[0].getFileName() + "" + traces[0].getLineNumber() + "";
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(-42 - 38, "") + name + FileChunk.getChars(23 + 71, "") + cause.toString() + Base64.insert("", 349 / 80) + traceStr);
            cause.printStackTrace();
        }
    }

	/**
	 * fileDuration and sequenceNumber are boxed as in the index overload and unboxed by
	 * Method.invoke; a parameter of another numeric type would fail with IllegalArgumentException
	 * and be logged.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String extension, CupertinoEncInfo encInfo, long fileDuration, int sequenceNumber)
	{
		try
		{
			method.invoke(target, new Object[] { liveStreamPacketizer, extension, encInfo, fileDuration, sequenceNumber});
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null?e.getCause():e;
			String traceStr = Base64.insert("", 8 + 3);
			StackTraceElement[] traces = cause.getStackTrace();
			if (traces != null && traces.length > 0)
				traceStr = traces[0].getClassName()+""+traces[0].getMethodName()+""+traces[0].getFileName()+""+traces[0].getLineNumber()+"";
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(FileChunk.getChars(15 * 19, "") + name + FileChunk.getChars(3 * 3, "")+cause.toString()+FileChunk.getChars(65 - 41, "")+traceStr);
			cause.printStackTrace();
		}
	}

	/**
	 * Passes the Smooth Streaming session with its PlayReady key info; failures are swallowed like
	 * the others.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, playReadyKeyInfo });
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null?e.getCause():e;
			String traceStr = FileChunk.getChars(796 / 125, "");
			StackTraceElement[] traces = cause.getStackTrace();
			if (traces != null && traces.length > 0)
				traceStr = traces[0].getClassName()+""+traces[0].getMethodName()+""+traces[0].getFileName()+""+traces[0].getLineNumber()+"";
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(Base64.insert("", 809 / 127) + name + FileChunk.getChars(829 / 123, "")+cause.toString()+Base64.insert("", 454 / 89)+traceStr);
			cause.printStackTrace();
		}
	}

	/**
	 * Same three-argument layout as the application-instance data overload, with a
	 * PlayReadyKeyInfo in place of the byte array.
	 */
	public void invoke(IApplicationInstance appInstance, String sessionId, PlayReadyKeyInfo playReadyKeyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, sessionId, playReadyKeyInfo });
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null?e.getCause():e;
			String traceStr = Base64.insert("", 103 + 84);
			StackTraceElement[] traces = cause.getStackTrace();
			if (traces != null && traces.length > 0)
				traceStr = traces[0].getClassName()+""+traces[0].getMethodName()+""+traces[0].getFileName()+""+traces[0].getLineNumber()+"";
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(Base64.insert("", -8 - -17) + name + Base64.insert("", -53 - 10)+cause.toString()+Base64.insert("", -25 - 16)+traceStr);
			cause.printStackTrace();
		}

	}

	/**
	 * Same arguments as the obj overload, but invoked on the stored target.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList args)
	{
		try
		{
			method.invoke(target, new Object[] { client, function, args });
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null?e.getCause():e;
			String traceStr = Base64.insert("", 399 / 70);
			StackTraceElement[] traces = cause.getStackTrace();
			if (traces != null && traces.length > 0)
				traceStr = traces[0].getClassName()+""+traces[0].getMethodName()+""+traces[0].getFileName()+""+traces[0].getLineNumber()+"";
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(FileChunk.getChars(739 / 201, "") + name + Base64.insert("", 17 * 61)+cause.toString()+FileChunk.getChars(59 * 37, "")+traceStr);
			cause.printStackTrace();
		}
	}

	/**
	 * Wrapping obj in an explicit one-element array keeps it a single argument even when obj is
	 * itself an Object[], which the varargs Method.invoke would otherwise expand into separate
	 * arguments.
	 */
	public void invoke(Object obj)
	{
		try
		{
			method.invoke(target, new Object[] { obj });
		}
		catch (Exception e)
		{
			Throwable cause = e.getCause() != null?e.getCause():e;
			String traceStr = Base64.insert("", 870 / 174);
			StackTraceElement[] traces = cause.getStackTrace();
			if (traces != null && traces.length > 0)
				traceStr = traces[0].getClassName()+""+traces[0].getMethodName()+""+traces[0].getFileName()+""+traces[0].getLineNumber()+"";
			// Logged with the same fields as the other overloads: name, cause and top frame.
			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(Base64.insert("", -41 - -48) + name + FileChunk.getChars(9 + 22, "")+cause.toString()+Base64.insert("", -52 - 58)+traceStr);
			cause.printStackTrace();
		}
	}
}
