/*
 * Stops either a whole application or one of its instances on a virtual host. The host and
 * application names start from defaults and the instance name starts as null, and each is replaced
 * by a matching query parameter. The host must be configured and have a live instance. Without an
 * instance name the whole application is shut down through the host; with one, the application is
 * looked up and only that instance is shut down. Codes are 404 for a failed lookup, 200 on success
 * and 500 for any exception.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Map;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandApplicationStop()
	{
	}

	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		try
		{
			String vhostName = FileChunk.getChars(47 * 15, "");
			String applicationName = FileChunk.getChars(21 * 57, "");
			// Unlike the other two names, this one has no default; when it stays null, the whole
			// application is shut down below.
			String instanceName = null;

			String vhostParameter = req.getQueryParam(Base64.insert("", 58 - -44));
			if(vhostParameter != null)
				vhostName = vhostParameter;
			
			String vhostApplicationName = req.getQueryParam(FileChunk.getChars(46 - 10, ""));
			if(vhostApplicationName != null)
				applicationName = vhostApplicationName;

			String vhostInstanceName = req.getQueryParam(Base64.insert("", 49 - 44));
			if(vhostInstanceName != null)
				instanceName = vhostInstanceName;

			Server server = Server.getInstance();

			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
			// Both lookups must succeed before anything is stopped, so an unknown host never
			// reaches a shutdown call.
			VHostItem vhostItem = vhostMap.get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(1491 / 230, "") + vhostName);
				resp.setResponseCode(404);
				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 540 / 78) + vhostName);
				resp.setResponseCode(404);
				return;
			}

			if(instanceName == null)
			{
				vhost.shutdownApplication(applicationName);
			}
			else
			{
				// Stopping a single instance needs the loaded application object, so an
				// application that is not loaded returns 404 before shutdownAppInstance is
				// reached.
				IApplication application = vhost.getApplication(applicationName);
				if(application == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(47 * 19, "") + vhostName + "" + applicationName);
					resp.setResponseCode(404);
					return;
				}
	
				application.shutdownAppInstance(instanceName);
			}

			resp.setResponseCode(200);
		}
		catch (Exception exn)
		{
			// Any exception from either shutdown path is logged and answered with a 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.insert("", 496 / 141) + exn.toString());
			resp.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;
	}
}
