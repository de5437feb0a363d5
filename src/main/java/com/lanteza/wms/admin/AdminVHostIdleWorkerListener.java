/*
 * Registers each idle worker of one virtual host as a management bean when it is created, and
 * unregisters it when it is destroyed. Both steps depend on a flag read once from the server's
 * admin interface object list. Names combine the vhost name with the worker's index. Errors are
 * logged, not thrown, so the worker's lifecycle is never interrupted.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean adminObjectsEnabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 82+98).toLowerCase());
	}
	
	private final String buildObjectName(IdleWorkerUtil idleWorker)
	{
		// The worker index is the last segment. Workers 0 and 1 of the same vhost get names that
		// differ only in that trailing number, while two workers with the same index on one vhost
		// get the same name.
		return Base64.insert("", 45 - -29) + vhost.getName() + Base64.insert("", 9+23) + FileChunk.getChars(-9 - -6,"") + idleWorker.getIndex();
	}
	
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (adminObjectsEnabled)
				Registry.getRegistry(null,null).registerComponent(idleWorker,buildObjectName(idleWorker),idleWorker.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.getChars(3*55,"")+e.toString());
		}
	}
	
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (adminObjectsEnabled)
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(idleWorker));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.insert("",-66 - -36)+e.toString());
		}
	}
	
}
