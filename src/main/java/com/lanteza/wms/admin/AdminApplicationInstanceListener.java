/*
 * Publishes each application instance of one application and virtual host as managed components,
 * and attaches per-instance admin listeners to it. When an instance is created, its object,
 * properties, connection counters, IO performance counters and media caster stream manager are
 * registered in the shared commons-modeler Registry under names built by buildObjectName. Five
 * admin listeners are then created, stored in maps keyed by the instance, and attached to it. On
 * destroy the same names are unregistered and the stored listeners are taken out of the maps and
 * detached, so create must run before destroy for an instance to be cleaned up.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	
	/**
	 * Agent, virtual host and application are fixed at construction and passed to every
	 * per-instance listener this class creates.
	 */
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map holds, per application instance, the listener attached to it, so that destroy can
	 * detach the exact same object; all five maps are read and written only inside
	 * synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * The default of true is always overwritten in the constructor.
	 */
	private boolean registryEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		// Read once here, so later changes to the server's admin interface object list do not
		// affect this listener; when false, only the listener attach and detach work runs.
		this.registryEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 58 - -48).toLowerCase());
	}
	
	// Builds the registry object name prefix for the given application instance
	private final String buildObjectName(IApplicationInstance appInstance)
	{
		// Combines the virtual host name, the application name and the instance name passed
		// through URLUtils.encodeValue. Every register and unregister call appends a suffix to
		// this prefix, so the names match only if these three names are unchanged between create
		// and destroy.
		return FileChunk.getChars(631 / 200, "")+vhost.getName()+""+FileChunk.getChars(20 + 125, "")+application.getName()+""+Base64.insert("", 37 * 17)+URLUtils.encodeValue(appInstance.getName());
	}
	
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		try
		{
			if (registryEnabled)
			{
				// Registry.getRegistry(null, null) returns the shared default registry, and each
				// component is registered with its runtime class name as its type.
				Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance)+FileChunk.getChars(55 * 39, ""), appInstance.getClass().getName());

				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance)+FileChunk.getChars(-53 - 8, ""), appInstance.getProperties().getClass().getName());

				// The aggregate connection counter is registered first, then one counter for each
				// index from 0 to 4, with index 4 registered before 3.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance)+FileChunk.getChars(574 / 153, ""), appInstance.getConnectionCounter().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance)+Base64.insert("", 39 - 50), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance)+Base64.insert("", 521 / 162), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance)+Base64.insert("", 1421 / 238), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance)+Base64.insert("", 25 * 63), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance)+Base64.insert("", 572 / 91), appInstance.getConnectionCounter(3).getClass().getName());
				
				// The IO performance counters follow the same pattern: the aggregate first, then
				// indices 0 to 4.
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance)+FileChunk.getChars(113 + 107, ""), appInstance.getIOPerformanceCounter().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance)+Base64.insert("", 49 * 43), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance)+FileChunk.getChars(63 - 14, ""), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance)+FileChunk.getChars(35 * 51, ""), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance)+FileChunk.getChars(91 + 91, ""), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance)+Base64.insert("", 28 - 30), appInstance.getIOPerformanceCounter(3).getClass().getName());

				// The stream manager is reached through the instance's media caster streams, so
				// both getters are called twice on this line.
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance)+Base64.insert("", 93 + 36), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
			
			// Registry work happens outside the lock; only the map updates and listener attachment
			// are serialized against destroy.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(agent, vhost,application,appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);

				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(agent,vhost,application,appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);
				
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent,vhost,application,appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The same listener is added once for each boolean value, and destroy removes it
				// for both values.
				appInstance.addSharedObjectListener(sharedObjectListener,false);
				appInstance.addSharedObjectListener(sharedObjectListener,true);

				AdminModuleListener moduleListener = new AdminModuleListener(agent,vhost,application,appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance .addModuleListener(moduleListener);
				
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(agent,vhost,application,appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch (Exception e)
		{
			
			// An exception at any step skips every later step, so a registry failure leaves this
			// instance with no admin listeners; the error is logged, not rethrown.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.insert("", 42 - 45)+e.toString());
		}
		
	}
	
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			// Unregisters the same fifteen components that create registered, each by its prefix
			// plus suffix.
			if (registryEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(214 / 46, ""));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(88 + 93, ""));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.insert("", 620 / 118));
				
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.insert("", 1327 / 246));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.insert("", 418 / 115));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(41 * 31, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.insert("", 564 / 143));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(1193 / 174, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(-6 - 16, ""));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.insert("", 1074 / 243));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.insert("", 950 / 173));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(862 / 178, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(5 * 37, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(63 * 27, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.insert("", 33 * 9));
			}
			
			// Declared outside the lock so that the removed listeners can be detached after the
			// lock is released.
			AdminClientListener clientListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			// Only the map removals run under the lock; the listener callbacks on the instance are
			// made after it is released.
			synchronized(this)
			{
				clientListener = (AdminClientListener) clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener) mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener) sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener) moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener) mediaCasterListeners.remove(appInstance);
			}
			
			// Each listener is null when create never ran for this instance, failed before
			// attaching listeners, or destroy has already run; the check skips detaching in those
			// cases.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);
			if (mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);			
			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);
			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);
			if (sharedObjectListener != null)
			{
				appInstance.removeSharedObjectListener(sharedObjectListener,false);
				appInstance.removeSharedObjectListener(sharedObjectListener,true);
			}			
		}
		catch (Exception e)
		{
			// An exception during unregistration skips the listener removal, so those listeners
			// stay in the maps and attached.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.insert("", 27 * 17)+e.toString());
		}
	}
	
}
