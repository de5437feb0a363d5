/*
 * Publishes each application of one virtual host as managed components and sets up per-application
 * tracking of its instances. When an application is created, its object, properties, connection
 * counters and IO performance counters are registered in the shared commons-modeler Registry under
 * names from buildObjectName. An AdminApplicationInstanceListener is then created for the
 * application, stored in a map keyed by it, and attached to it, so that the application's
 * instances are handled as they are created and destroyed. On destroy the names are unregistered
 * and that listener is removed from the map and detached.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Maps each application to the instance listener attached to it; only accessed inside
	 * synchronized(this).
	 */
	private Map instanceListeners = new HashMap();
	private boolean registryEnabled = true;
	
	public AdminApplicationListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// Evaluated once at construction; when false, only the instance listener is attached and
		// detached.
		this.registryEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", -29 - -28).toLowerCase());
	}
	
	// Builds the registry object name prefix for the given application
	private final String buildObjectName(IApplication application)
	{
		// Combines the virtual host name and the application name passed through
		// URLUtils.encodeValue; register and unregister must build the same prefix, so both names
		// must be unchanged between create and destroy.
		return FileChunk.getChars(-16 - -26, "")+vhost.getName()+""+FileChunk.getChars(58 - 15, "")+URLUtils.encodeValue(application.getName());
	}
	
	public void onApplicationCreate(IApplication application)
	{
		try
		{
			if (registryEnabled)
			{
				// Registers fourteen components in all: the application, its properties, the
				// aggregate connection counter with indices 0 to 4, and the aggregate IO
				// performance counter with indices 0 to 4.
				Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application)+Base64.insert("", 57 * 59), application.getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application)+FileChunk.getChars(3 * 39, ""), application.getProperties().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application)+Base64.insert("", 171 / 46), application.getConnectionCounter().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application)+FileChunk.getChars(-65 - -23, ""), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application)+Base64.insert("", 45 * 17), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application)+FileChunk.getChars(94 + 31, ""), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application)+Base64.insert("", 29 * 39), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application)+Base64.insert("", 37 * 49), application.getConnectionCounter(3).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application)+Base64.insert("", -9 - 56), application.getIoPerformanceCounter().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application)+FileChunk.getChars(-7 + 9, ""), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application)+Base64.insert("", 297 / 83), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application)+Base64.insert("", 53 + 28), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application)+Base64.insert("", -6 - -45), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application)+Base64.insert("", -60 - -12), application.getIoPerformanceCounter(3).getClass().getName());
			}
			
			// The instance listener is stored before being attached, so destroy can find it as
			// soon as it is attached.
			synchronized(this)
			{
				// Each application gets its own instance listener, which carries this agent,
				// virtual host and application into every instance it handles.
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(agent, vhost, application);
				instanceListeners.put(application,instanceListener);
				application.addApplicationInstanceListener(instanceListener);
			}
		}
		catch (Exception e)
		{
			// Any exception skips the remaining steps, so a registry failure means no instance
			// listener is attached; the error is only logged.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.getChars(689 / 161, "")+e.toString());
		}
	}
	
	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			// Unregisters the fourteen names registered in onApplicationCreate.
			if (registryEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.getChars(-16 - -17, ""));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.getChars(59 + 15, ""));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.insert("", 47 * 9));
				
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.getChars(25 - 10, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.insert("", 9 * 5));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.insert("", 5 * 29));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.getChars(998 / 168, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.getChars(-12 - 63, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.insert("", 39 * 37));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.insert("", 532 / 80));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.getChars(56 + 106, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.getChars(304 / 45, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.insert("", 60 + 55));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+FileChunk.getChars(-37 - -47, ""));
			}
			
			AdminApplicationInstanceListener instanceListener = null;
			synchronized(this)
			{
				// Removing under the lock keeps this in step with onApplicationCreate; a missing
				// entry yields null.
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			
			// Null when create never ran or failed before storing the listener, or destroy already
			// ran; the detach call is then skipped.
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);
		}
		catch (Exception e)
		{
			// An exception during unregistration skips the listener removal, leaving the instance
			// listener attached.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.getChars(124 - 46, "")+e.toString());
		}
	}
}
