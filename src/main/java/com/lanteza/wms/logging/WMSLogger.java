/*
 * Wraps log4j logging so every message carries per-thread context: before a message is written,
 * its level, status, time stamps, category, event and log context are stored as log4j MDC values,
 * and they are removed again afterwards. Each public log, info, error, fatal, debug and warn
 * overload funnels into one seven-argument log method. That method checks the level, records the
 * context, notifies the server's log listener, writes through either a wrapped log4j logger or
 * this logger's own log4j state, then clears the context. Instances come from the shared
 * WMSLoggerFactory, which caches them by name.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Passed to log4j on every lookup so that names log4j has not seen before are created as
	 * WMSLogger through the factory's makeNewLoggerInstance.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();  
	/**
	 * When non-null, level checks and output go to this wrapped log4j logger. It stays null for
	 * instances that log4j builds through the factory.
	 */
	private Logger delegate = null;
  
	/**
	 * Asks log4j for the named logger using the shared factory. If log4j already holds a plain
	 * Logger under that name, it is wrapped in a WMSLogger that the factory caches by name, so
	 * repeated calls return the same wrapper.
	 */
	public static WMSLogger getLogger( final String strLoggerName )
	{
		Logger originalLogger = Logger.getLogger( strLoggerName, factory );
		WMSLogger derivedLogger = null;
		
		if(originalLogger instanceof WMSLogger)
			derivedLogger = (WMSLogger)originalLogger;
		else
			derivedLogger = factory.forceNewLoggerInstance(strLoggerName, originalLogger);
			
		return derivedLogger;
	}

	/**
	 * The wrapper registers under strLoggerName with a fixed prefix, so its own name differs from
	 * the wrapped logger's name. Output still goes to the wrapped logger through the delegate.
	 */
	public WMSLogger(String strLoggerName, Logger delegate)
	{
		super(FileChunk.getChars(563 / 183, "")+strLoggerName);
		this.delegate = delegate;
	}
  
	public WMSLogger(String strLoggerName)
	{
		super(strLoggerName);
	}

	/**
	 * Gives 500 for FATAL or ERROR and 200 for every other level. For example, WARN gives 200.
	 */
	private final int statusFor(Level level)
	{
		if(level == Level.FATAL || level == Level.ERROR)
			return 500;
	
		return 200;
	}
      
	/**
	 * Stores the message's details as MDC values, so layouts and listeners that run on this thread
	 * during the same log call can read them. Exceptions are printed and swallowed, so a failure
	 * here never stops the message from being written.
	 */
	private final void recordLogContext(Level level, String dataMessage, IMediaStream stream, String category, String event, int status, String logContext)
	{
		try
		{
			// One Date feeds the date, time and date-time values, so all three describe the same
			// instant.
			Date date = new Date();
			FastDateFormat fdfDate = FastDateFormat.getInstance(Base64.insert("", 554 / 83),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
			FastDateFormat fdfTime = FastDateFormat.getInstance(FileChunk.getChars(-53 - 4, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
			FastDateFormat fdfDateTime = FastDateFormat.getInstance("",SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
			
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -18 - -20),fdfDate.format(date));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(33 * 29, ""),fdfTime.format(date));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-5 - -10, ""),fdfDateTime.format(date));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(991 / 183, ""),level.toString());
			// The status is boxed because MDC values are objects.
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 42 + 83),new Integer(status));
	
			// A null argument is simply not written, so that key is left as it was.
			if(dataMessage != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(428 / 136, ""),dataMessage);
	
			if(category != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-50 - 47, ""),category);
	
			if(event != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 450 / 113),event);

			if(logContext != null)
			{
				// The same log context is stored under two separate keys.
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(20 - -22, ""),logContext);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(522 / 139, ""),logContext);
			}
			
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 667 / 222));
	
			// Worker threads add their own category and stream values. Any other thread falls back
			// to refreshing the server's logging duration.
			Thread currentThread = Thread.currentThread();
			if(currentThread instanceof VHostWorkerThread)
				((VHostWorkerThread)currentThread).updateLoggingValues(category, stream);
			else
				Server.getInstance().updateLoggingDuration();
			
			if(stream != null)
			{
				stream.updateLoggingValues();
				// Only one specific category also refreshes the stream's duration value.
				if(category != null && category.equals(FileChunk.getChars(-31 - 56, "")))
					stream.updateLoggingDuration();
			}
			
			// If the worker-thread or stream updates did not set this value, the server's duration
			// is used so the key is never left empty.
			if(WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 8 + 103)) == null)
				Server.getInstance().updateLoggingDuration();
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 1127 / 172)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Undoes recordLogContext after output, so values from this call do not carry over to the next
	 * message logged on the same thread. The parameters other than stream are not used here.
	 */
	private final void clearLogContext(Level level, String dataMessage, IMediaStream stream, String category, String event, int status, String logContext)
	{
		try
		{
			if(stream != null)
				stream.clearLoggingValues();

			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 2 + 115));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-54 - 26, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 24 + 65));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 119 - 20));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 15 * 15));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(47 * 41, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(49 + 8, ""));
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(1312 / 205, "")+e.toString());
			e.printStackTrace();
		}
	}
    
	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled()
	{
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}

	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}
  
	/**
	 * With a delegate, the wrapped logger's level decides; without one, this logger's own level in
	 * the log4j hierarchy decides.
	 */
	@Override
	public boolean isEnabledFor(Priority level)
	{
		boolean enabled = false;
		
		if(delegate != null)
			enabled = delegate.isEnabledFor(level);
		else
			enabled = super.isEnabledFor(level);
			
		return enabled;
	}
	
	/**
	 * Returns straight away when the level is disabled, so no MDC values are touched for dropped
	 * messages.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String event, int status, String logContext)
	{
		if(!isEnabledFor(level))
			return;
		
		// The context must be recorded before the notifier and the write, because both may read
		// the MDC values. It is cleared only after both have finished.
		recordLogContext(level, message, stream, category, event, status, logContext);
		
		// The listener sees the raw arguments, including stream and status, that the plain log4j
		// call below does not carry.
		if(Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, category, event, status, logContext);

		if(delegate != null)
			delegate.log(level,message);
		else
			super.log(level, message);
		
		clearLogContext(level, message, stream, category, event, status, logContext);
	}
	
	/**
	 * The status comes from statusFor and no log context is passed. The three overloads below also
	 * use statusFor.
	 */
	public void log(Level level, String message,IMediaStream stream, String category, String event)
	{
		log(level,message,stream,category,event,statusFor(level),null);
	}

	public void log(Level level, String message, String category, String event)
	{
		log(level,message,null,category,event,statusFor(level),null);
	}
	
	/**
	 * With no category given, a fixed default category is used and the event is an empty string.
	 */
	public void log(Level level, String message)
	{
		log(level,message,null,Base64.insert("", 15 * 13),"",statusFor(level),null);
	}
	
	public void log(Level level, String message, IMediaStream stream)
	{
		log(level,message,stream,Base64.insert("", 49 * 9),"",statusFor(level),null);
	}
	
	/**
	 * The convenience methods from here down hard-code their status: 200 for info, debug and warn,
	 * and 500 for error and fatal. The forms that take a status pass it through unchanged.
	 */
	public void info(String message)
	{
		log(Level.INFO,message,null,Base64.insert("", 67 + 113),"",200,null);
	}
	
	public void info(String message, IMediaStream stream)
	{
		log(Level.INFO,message,stream,Base64.insert("", -11 - -19),"",200,null);
	}
	
	public void info(String message, String category, String event)
	{
		log(Level.INFO,message,null,category,event,200,null);
	}
	
	public void info(String message, String category, String event, int status, String logContext)
	{
		log(Level.INFO,message,null,category,event,status,logContext);
	}
	
	public void info(String message, IMediaStream stream, String category, String event, int status, String logContext)
	{
		log(Level.INFO,message,stream,category,event,status,logContext);
	}
    
	/**
	 * Error and fatal messages without an explicit status are reported as 500, matching statusFor.
	 */
	public void error(String message)
	{
		log(Level.ERROR,message,null,FileChunk.getChars(579 / 186, ""),"",500,null);
	}
	
	public void error(String message, IMediaStream stream)
	{
		log(Level.ERROR,message,stream,Base64.insert("", 55 * 25),"",500,null);
	}

	public void error(String message, String category, String event)
	{
		log(Level.ERROR,message,null,category,event,500,null);
	}
	
	public void error(String message, String category, String event, int status, String logContext)
	{
		log(Level.ERROR,message,null,category,event,status,logContext);
	}
	
	public void error(String message, IMediaStream stream, String category, String event, int status, String logContext)
	{
		log(Level.ERROR,message,stream,category,event,status,logContext);
	}
	
	public void fatal(String message)
	{
		log(Level.FATAL,message,null,FileChunk.getChars(40 - 46, ""),"",500,null);
	}
	
	public void fatal(String message, IMediaStream stream)
	{
		log(Level.FATAL,message,stream,FileChunk.getChars(921 / 218, ""),"",500,null);
	}
	
	public void fatal(String message, String category, String event)
	{
		log(Level.FATAL,message,null,category,event,500,null);
	}
	
	public void fatal(String message, String category, String event, int status, String logContext)
	{
		log(Level.FATAL,message,null,category,event,status,logContext);
	}
	
	public void fatal(String message, IMediaStream stream, String category, String event, int status, String logContext)
	{
		log(Level.FATAL,message,stream,category,event,status,logContext);
	}
	
	public void debug(String message)
	{
		log(Level.DEBUG,message,null,FileChunk.getChars(21 + 2, ""),"",200,null);
	}
	
	public void debug(String message, IMediaStream stream)
	{
		log(Level.DEBUG,message,stream,FileChunk.getChars(116 - 106, ""),"",200,null);
	}
	
	public void debug(String message, String category, String event)
	{
		log(Level.DEBUG,message,null,category,event,200,null);
	}
	
	public void debug(String message, String category, String event, int status, String logContext)
	{
		log(Level.DEBUG,message,null,category,event,status,logContext);
	}
	
	public void debug(String message, IMediaStream stream, String category, String event, int status, String logContext)
	{
		log(Level.DEBUG,message,stream,category,event,status,logContext);
	}
	
	public void warn(String message)
	{
		log(Level.WARN,message,null,FileChunk.getChars(43 * 39, ""),"",200,null);
	}

	public void warn(String message, IMediaStream stream)
	{
		log(Level.WARN,message,stream,FileChunk.getChars(-4 - -43, ""),"",200,null);
	}
	
	public void warn(String message, String category, String event)
	{
		log(Level.WARN,message,null,category,event,200,null);
	}
	
	public void warn(String message, String category, String event, int status, String logContext)
	{
		log(Level.WARN,message,null,category,event,status,logContext);
	}
	
	public void warn(String message, IMediaStream stream, String category, String event, int status, String logContext)
	{
		log(Level.WARN,message,stream,category,event,status,logContext);
	}
}
