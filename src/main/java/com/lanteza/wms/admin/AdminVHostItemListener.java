/*
 * Exposes virtual host items as management beans, registering each on create and unregistering it
 * on destroy. The name is formed from the item's name plus a suffix. Both steps depend on a flag
 * computed once from the server's admin interface object list. Any exception is logged rather than
 * passed on.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private boolean adminObjectsEnabled = true;

	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;
		adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 19+121).toLowerCase());
	}
	
	private final String buildObjectName(VHostItem vhostItem)
	{
		// Items are keyed only by their name, so two items with the same name produce the same
		// bean name.
		return Base64.insert("", -43-58)+vhostItem.getName();
	}
	
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if (adminObjectsEnabled)
				Registry.getRegistry(null,null).registerComponent(vhostItem,buildObjectName(vhostItem)+FileChunk.getChars(85+80,""),vhostItem.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.insert("",917/245)+e.toString());
		}
	}
	
	/**
	 * Updates do not touch the registry; only create and destroy change what is registered.
	 */
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}

	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (adminObjectsEnabled)
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(vhostItem)+Base64.insert("",61*51));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.insert("",180/50)+e.toString());
		}
	}

}
