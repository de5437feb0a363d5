/*
 * Keeps a registry of module functions and dispatches server events to them. Ordinary functions
 * are kept in lists per name, and a lookup by name returns the one registered last. Special
 * functions may only be registered under the fixed names that the constructor seeds from
 * SPECIALFUNCTIONS. Each lifecycle hook (app, client, stream, HTTP and RTP session, encryption
 * key) fans its argument out to every function registered under its own special key. Components
 * must be registered with addComponentClass before addComponentFunction. invokeComponent then
 * creates one object per instance name by reflection, caches it, and invokes the component's
 * function on it.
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
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class ModuleFunctions
{
	/**
	 * Fixed set of special-function names; the constructor creates an empty list for each, and
	 * isSpecial and addSpecial accept only these keys.
	 */
	public static final String[] SPECIALFUNCTIONS = new String[] { 
		Base64.insert("", 51 - 1),
		FileChunk.getChars(72 + 9, ""),
		Base64.insert("", 38 + 38),
		FileChunk.getChars(21 * 17, ""),
		FileChunk.getChars(1085 / 207, ""),
		Base64.insert("", 33 + 112),
		FileChunk.getChars(116 - 114, ""),
		Base64.insert("", 63 * 61),
		Base64.insert("", 39 * 55),
		FileChunk.getChars(4 - -33, ""),
		FileChunk.getChars(59 * 15, ""),
		Base64.insert("", 7 * 61),
		FileChunk.getChars(332 / 66, ""),
		Base64.insert("", 104 - 43),
		FileChunk.getChars(63 * 33, ""),
		Base64.insert("", 2 + 26),
		Base64.insert("", 983 / 186),
		Base64.insert("", 58 - 16),
		Base64.insert("", 1005 / 211),
		FileChunk.getChars(-54 - -30, ""),
		Base64.insert("", 122 - 9),
		Base64.insert("", -54 + 59),
		FileChunk.getChars(64 + 48, ""),
		FileChunk.getChars(701 / 173, ""),
		Base64.insert("", 1193 / 201),
		FileChunk.getChars(1251 / 253, ""),
		FileChunk.getChars(-37 + 113, ""),
		Base64.insert("", 63 - -7),
		FileChunk.getChars(-46 - -25, ""),
		FileChunk.getChars(45 * 27, "") };
	
	/**
	 * Several functions may share a name; list order is registration order, so the last entry is
	 * the one get(name) returns and earlier entries are reachable through invokePrevious.
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Keys are fixed when the object is constructed and never added afterwards, so only the lists
	 * grow.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Raw map from component name to ComponentItem, filled by addComponentClass.
	 */
	private Map components = new HashMap();
	
	public ModuleFunctions()
	{
		// Pre-seeding every key lets the invokeSpecial helpers and isOnCall read a list without
		// first creating it.
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Appends rather than replaces, so registering the same name twice keeps both and the newer
	 * one wins in get(name).
	 */
	public void add(String name, ModuleFunction fcn)
	{
		List<ModuleFunction> fcnList = functionsByName.get(name);
		// First registration for a name creates its list, so a stored list is never empty.
		if (fcnList == null)
		{
			fcnList = new ArrayList<ModuleFunction>();
			functionsByName.put(name, fcnList);
		}
		fcnList.add(fcn);
	}
	
	/**
	 * A name outside SPECIALFUNCTIONS finds no list, and the function is dropped without any
	 * error.
	 */
	public void addSpecial(String name, ModuleFunction fcn)
	{
		List<ModuleFunction> fcnList = specialFunctions.get(name);
		if (fcnList != null)
			fcnList.add(fcn);
	}

	/**
	 * Counts distinct names, not functions; two registrations under one name count as one.
	 */
	public int size()
	{
		return functionsByName.size();
	}

	public ModuleFunction get(String name)
	{
		List<ModuleFunction> fcnList = functionsByName.get(name);
		// Safe without a size check because add never stores an empty list.
		if (fcnList != null)
			return fcnList.get(fcnList.size()-1);
		return null;
	}

	/**
	 * Returns null for an unknown name; an index outside the list's range throws
	 * IndexOutOfBoundsException from the list.
	 */
	public ModuleFunction get(String name, int index)
	{
		List<ModuleFunction> fcnList = functionsByName.get(name);
		if (fcnList != null)
			return fcnList.get(index);
		return null;
	}
	
	/**
	 * Position of the first function under this name whose target is the same object (identity,
	 * not equals), or -1 if the name is unknown or no target matches.
	 */
	public int getIndex(String name, Object target)
	{
		List<ModuleFunction> fcnList = functionsByName.get(name);
		if (fcnList != null)
		{
			int index = 0;
			for(ModuleFunction fcn : fcnList)
			{
				if (fcn.target == target)
					return index;
				index++;
			}
		}
		return -1;
	}

	public boolean exists(String name)
	{
		return functionsByName.containsKey(name);
	}

	/**
	 * Calls the function registered just before the one owned by target, so a newer handler can
	 * chain to the handler it shadows. For the list [A, B, C] with target owning C, getIndex gives
	 * 2, the index becomes 1, and B runs.
	 */
	public boolean invokePrevious(String name, Object target, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		
		int index = this.getIndex(name, target);
		// Index 0 (target is the oldest) and -1 (target not found) both return false without
		// invoking anything.
		if (index > 0)
		{
			index--;
			ModuleFunction fcn = this.get(name, index);
			if (fcn != null)
			{
				fcn.invoke(client, function, params);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Runs only the most recently registered function for the name and returns false when none
	 * exists.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction fcn = this.get(name);
		if (fcn != null)
		{
			fcn.invoke(client, function, params);
			return true;
		}
		return false;
	}

	/**
	 * Name must have exactly three parts separated by the fixed delimiter: component, instance and
	 * function. Anything else returns false.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		// String.split treats its argument as a regular expression.
		String names[] = name.split(FileChunk.getChars(57-36, ""));
		if (names.length == 3)
		{
			String componentName = names[0];
			String instanceName = names[1];
			String functionName = names[2];
			
			ComponentItem comp = (ComponentItem)components.get(componentName);
			if (comp != null)
			{
				// Instances are cached per instance name, so later calls with the same instance
				// name reuse one object and keep its state.
				ComponentInstance compInstance = (ComponentInstance)comp.instances.get(instanceName);
				if (compInstance == null)
				{
					try
					{
						// Needs a class with an accessible no-argument constructor; any failure is
						// caught and logged with the class name, and no instance is cached.
						Class clazz = Class.forName(comp.classStr);
						if (clazz != null)
						{
							Object instance = clazz.newInstance();
							compInstance = new ComponentInstance(instanceName, instance);
							comp.instances.put(instanceName, compInstance);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(23*45, "")+comp.classStr+Base64.insert("", 35*37)+e.toString());
					}
				}
				
				// One function per name in a component; addComponentFunction replaces any earlier
				// entry.
				ModuleFunction fcn = (ModuleFunction)comp.functions.get(functionName);
				if (fcn != null)
				{
					fcn.invoke(client, function, params, compInstance.instance);
					// After this one fixed function name has run, the cached instance is dropped,
					// so the next call with that instance name builds a new object.
					if (functionName.equals(FileChunk.getChars(39-50, "")))
						comp.instances.remove(instanceName);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Passes the requested function name on to each catch-all handler. Like the other
	 * invokeSpecial helpers, it expects the key to be seeded by the constructor, because the list
	 * is read without a null check.
	 */
	private boolean invokeSpecialNamed(String name, String fname, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		// Handlers run in registration order, null entries are skipped, and an exception from one
		// stops the rest because nothing here catches it.
		Iterator<ModuleFunction> i = list.iterator();
		while (i.hasNext())
		{
			ModuleFunction fcn = i.next();
			if (fcn != null)
			{
				fcn.invoke(fname, client, function, params);
				// Result is true once at least one non-null handler has run, and false for an
				// empty list.
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Dispatches a client request (client, function, params) to every handler under the key.
	 */
	private boolean invokeSpecialClient(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		Iterator<ModuleFunction> i = list.iterator();
		while (i.hasNext())
		{
			ModuleFunction fcn = i.next();
			if (fcn != null)
			{
				fcn.invoke(client, function, params);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Dispatches an HTTP request and response with a Cupertino session to every handler under the
	 * key.
	 */
	private boolean invokeSpecialCupertinoRequest(String name, HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		Iterator<ModuleFunction> i = list.iterator();
		while (i.hasNext())
		{
			ModuleFunction fcn = i.next();
			if (fcn != null)
			{
				fcn.invoke(httpCupertinoSession, httpReq, httpResp);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Like the request variant, but also passes the raw key bytes.
	 */
	private boolean invokeSpecialCupertinoData(String name, HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest httpReq, IHTTPResponse httpResp, byte[] data)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		Iterator<ModuleFunction> i = list.iterator();
		while (i.hasNext())
		{
			ModuleFunction fcn = i.next();
			if (fcn != null)
			{
				fcn.invoke(httpCupertinoSession, httpReq, httpResp, data);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * San Jose session version of the request dispatch.
	 */
	private boolean invokeSpecialSanJoseRequest(String name, HTTPStreamerSessionSanJose httpSession, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		Iterator<ModuleFunction> i = list.iterator();
		while (i.hasNext())
		{
			ModuleFunction fcn = i.next();
			if (fcn != null)
			{
				fcn.invoke(httpSession, httpReq, httpResp);
				result = true;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Gives each handler the Cupertino session and a byte array.
	 */
	private boolean invokeSpecialCupertinoBytes(String name, HTTPStreamerSessionCupertino httpCupertinoSession, byte[] bytes)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		Iterator<ModuleFunction> i = list.iterator();
		while (i.hasNext())
		{
			ModuleFunction fcn = i.next();
			if (fcn != null)
			{
				fcn.invoke(httpCupertinoSession, bytes);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Passes the chunk's index, encryption info, start time and duration to each handler.
	 */
	private boolean invokeSpecialCupertinoChunk(String name, HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cupertinoInfo, long startTime, int duration)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		Iterator<ModuleFunction> i = list.iterator();
		while (i.hasNext())
		{
			ModuleFunction fcn = i.next();
			if (fcn != null)
			{
				fcn.invoke(httpCupertinoSession, index, cupertinoInfo, startTime, duration);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * San Jose session version of the byte-array dispatch.
	 */
	private boolean invokeSpecialSanJoseBytes(String name, HTTPStreamerSessionSanJose httpSanJoseSession, byte[] bytes)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		Iterator<ModuleFunction> i = list.iterator();
		while (i.hasNext())
		{
			ModuleFunction fcn = i.next();
			if (fcn != null)
			{
				fcn.invoke(httpSanJoseSession, bytes);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Handlers get the application instance and stream name instead of a session, which the
	 * live-stream key hooks use.
	 */
	private boolean invokeSpecialInstanceBytes(String name, IApplicationInstance appInstance, String streamName, byte[] bytes)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		Iterator<ModuleFunction> i = list.iterator();
		while (i.hasNext())
		{
			ModuleFunction fcn = i.next();
			if (fcn != null)
			{
				fcn.invoke(appInstance, streamName, bytes);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Live-chunk dispatch keyed by packetizer and stream name rather than by session.
	 */
	private boolean invokeSpecialPacketizerChunk(String name, ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo cupertinoInfo, long startTime, int duration)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		Iterator<ModuleFunction> i = list.iterator();
		while (i.hasNext())
		{
			ModuleFunction fcn = i.next();
			if (fcn != null)
			{
				fcn.invoke(packetizer, streamName, cupertinoInfo, startTime, duration);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Gives each handler the Smooth Streaming session and PlayReady key info.
	 */
	private boolean invokeSpecialSmoothPlayReady(String name, HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession, PlayReadyKeyInfo playreadyKeyInfo)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		Iterator<ModuleFunction> i = list.iterator();
		while (i.hasNext())
		{
			ModuleFunction fcn = i.next();
			if (fcn != null)
			{
				fcn.invoke(httpSmoothStreamerSession, playreadyKeyInfo);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Instance and stream-name version of the PlayReady dispatch.
	 */
	private boolean invokeSpecialInstancePlayReady(String name, IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playreadyKeyInfo)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		Iterator<ModuleFunction> i = list.iterator();
		while (i.hasNext())
		{
			ModuleFunction fcn = i.next();
			if (fcn != null)
			{
				fcn.invoke(appInstance, streamName, playreadyKeyInfo);
				result = true;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Single-argument dispatch shared by the lifecycle hooks, whose argument types differ.
	 */
	private boolean invokeSpecialObject(String name, Object param)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		Iterator<ModuleFunction> i = list.iterator();
		while (i.hasNext())
		{
			ModuleFunction fcn = i.next();
			if (fcn != null)
			{
				fcn.invoke(param);
				result = true;
			}
		}
		
		return result;
	}

	
	/**
	 * Every hook from here down forwards to one fixed special key and discards the boolean, so
	 * callers cannot tell whether any handler ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.invokeSpecialObject(FileChunk.getChars(21 + 71, ""), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		this.invokeSpecialObject(Base64.insert("", 35 + 54), appInstance);
	}

	/**
	 * Unlike disconnect and accept or reject, connect passes the full request (function and
	 * params) and not just the client.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		this.invokeSpecialClient(FileChunk.getChars(29 - 58, ""), client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		this.invokeSpecialObject(Base64.insert("", 64 - 15), client);
	}

	public void onConnectAccept(IClient client)
	{
		this.invokeSpecialObject(FileChunk.getChars(71 + 55, ""), client);
	}

	public void onConnectReject(IClient client)
	{
		this.invokeSpecialObject(Base64.insert("", 116 - 15), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		this.invokeSpecialObject(Base64.insert("", -48 - 44), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		this.invokeSpecialObject(FileChunk.getChars(63 * 63, ""), stream);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		this.invokeSpecialObject(FileChunk.getChars(23 - -49, ""), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		this.invokeSpecialObject(Base64.insert("", 784 / 127), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino session)
	{
		this.invokeSpecialObject(FileChunk.getChars(116 - 108, ""), session);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose session)
	{
		this.invokeSpecialObject(Base64.insert("", 69 + 14), session);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino session)
	{
		this.invokeSpecialObject(FileChunk.getChars(20 - 7, ""), session);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose session)
	{
		this.invokeSpecialObject(Base64.insert("", 939 / 150), session);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer session)
	{
		this.invokeSpecialObject(FileChunk.getChars(49 * 25, ""), session);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer session)
	{
		this.invokeSpecialObject(Base64.insert("", 933 / 149), session);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		this.invokeSpecialObject(Base64.insert("", 7 * 59), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		this.invokeSpecialObject(Base64.insert("", 53 * 3), rtpSession);
	}

	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest req, IHTTPResponse resp)
	{
		this.invokeSpecialCupertinoRequest(FileChunk.getChars(69 + 27, ""), httpCupertinoSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest req, IHTTPResponse resp, byte[] key)
	{
		this.invokeSpecialCupertinoData(Base64.insert("", -65 - -40), httpCupertinoSession, req, resp, key);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSanJoseSession, IHTTPRequest req, IHTTPResponse resp)
	{
		this.invokeSpecialSanJoseRequest(FileChunk.getChars(1309 / 220, ""), httpSanJoseSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpCupertinoSession, byte[] keyBytes)
	{
		this.invokeSpecialCupertinoBytes(FileChunk.getChars(9 * 37, ""), httpCupertinoSession, keyBytes);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cupertinoInfo, long startTime, int duration)
	{
		this.invokeSpecialCupertinoChunk(FileChunk.getChars(66 + 122, ""), httpCupertinoSession, index, cupertinoInfo, startTime, duration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSanJoseSession, byte[] keyBytes)
	{
		this.invokeSpecialSanJoseBytes(FileChunk.getChars(7 * 29, ""), httpSanJoseSession, keyBytes);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] keyBytes)
	{
		this.invokeSpecialInstanceBytes(Base64.insert("", 19 * 25), appInstance, streamName, keyBytes);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long startTime, int duration)
	{
		this.invokeSpecialPacketizerChunk(FileChunk.getChars(5 * 15, ""), packetizer, streamName, cupertinoEncInfo, startTime, duration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] keyBytes)
	{
		this.invokeSpecialInstanceBytes(Base64.insert("", 97 - 15), appInstance, streamName, keyBytes);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession, PlayReadyKeyInfo playreadyKeyInfo)
	{
		this.invokeSpecialSmoothPlayReady(FileChunk.getChars(-30 - -23, ""), httpSmoothStreamerSession, playreadyKeyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playreadyKeyInfo)
	{
		this.invokeSpecialInstancePlayReady(Base64.insert("", 23 + 33), appInstance, streamName, playreadyKeyInfo);
	}

	/**
	 * Sends every call to the catch-all handlers with the called name attached, whether or not a
	 * named function also exists.
	 */
	public void onCall(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		this.invokeSpecialNamed(FileChunk.getChars(15 * 9, ""), name, client, function, params);
	}
	
	/**
	 * True once at least one handler is registered under this fixed special key.
	 */
	public boolean isOnCall()
	{ 
		return specialFunctions.get(FileChunk.getChars(-5 - 18, "")).size() > 0;
	}

	/**
	 * True for every seeded name, even one with no handlers registered.
	 */
	public boolean isSpecial(String fcn)
	{
		return specialFunctions.containsKey(fcn);
	}

	/**
	 * Ignored unless addComponentClass has already registered className.
	 */
	public void addComponentFunction(String className, String functionName, ModuleFunction fcn)
	{
		ComponentItem comp = (ComponentItem)components.get(className);
		if (comp != null)
			comp.functions.put(functionName, fcn);
	}

	/**
	 * First registration wins; a later call with the same className keeps the original class
	 * string.
	 */
	public void addComponentClass(String className, String componentClassStr)
	{
		ComponentItem comp = (ComponentItem)components.get(className);
		if (comp == null)
		{
			comp = new ComponentItem(className, componentClassStr);
			components.put(className, comp);
		}
	}

	/**
	 * Pairs an instance name with the object created for it by reflection.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;

		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}

	/**
	 * Per-component state: the class to instantiate, its functions by name, and the cached
	 * instances by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();

		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
}
