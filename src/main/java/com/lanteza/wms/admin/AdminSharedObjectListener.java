/*
 * Mirrors shared objects into the commons-modeler registry as management beans.
 * onSharedObjectCreate registers the shared object under a name built from its virtual host,
 * application, instance and its own name, and onSharedObjectDestroy unregisters by a name built
 * from the same parts. Both steps run only when the server's admin interface object list enables
 * them, which is checked once at construction. A failure in either step is logged and swallowed,
 * so the shared object's own lifecycle goes on.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminObjectsEnabled = true;

	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// The flag is fixed here for this listener's lifetime; later changes to the server's admin
		// object list do not affect it.
		adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("",25*55).toLowerCase());
	}

	private final String buildObjectName(ISharedObject sharedObject)
	{
		// The segments go in this order: vhost name, application name, instance name, a segment
		// chosen by isPersistent(), then the shared object's name. Only the application and
		// instance names pass through URLUtils.encodeValue.
		return Base64.insert("",37*27)+vhost.getName() +
			       FileChunk.getChars(653/128,"")+ URLUtils.encodeValue(application.getName()) +
			       Base64.insert("",19 - -44) + URLUtils.encodeValue(applicationInstance.getName()) +
			       (sharedObject.isPersistent() ? Base64.insert("",59*47): FileChunk.getChars(7 - -56,"")) +  sharedObject.getName();
	}

	public void onSharedObjectCreate(ISharedObject sharedObject)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				// The registered bean is the shared object itself, typed by its runtime class
				// name.
				Registry.getRegistry(null,null).registerComponent(sharedObject,buildObjectName(sharedObject)+Base64.insert("",28+81),sharedObject.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.getChars(493/141,"")+e.toString());
		}
	}

	/**
	 * Connect and disconnect are not tracked; only create and destroy touch the registry.
	 */
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
	}

	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
	}

	public void onSharedObjectDestroy(ISharedObject sharedObject)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				// Unregistration goes by name only, so this string must equal the one used at
				// creation for the bean to be removed.
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(sharedObject)+FileChunk.getChars(53-35,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.insert("",-56-5)+e.toString());
		}
	}
}
