/*
 * Starts a virtual host named by a required query parameter. A missing parameter gives 400, and a
 * host that is already running gets 200 with nothing else done. Otherwise the configuration is
 * reloaded; the host must appear in the reloaded map or the request gets 404, and then startVHost
 * is called. Exceptions are logged and yield 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandVHostStart()
	{
	}

	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		try
		{
			Server server = Server.getInstance();

			String vhostName;

			vhostName = req.getQueryParam(Base64.insert("", 126 + 116));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 61 - -8));
				resp.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.insert("", 930 / 209) + vhostName);

			// Starting a host that is already running does nothing and still reports success.
			if (!server.isVHostRunning(vhostName))
			{
				// Reloading before the lookup lets a host added to the configuration after startup
				// be started without restarting the server.
				server.reloadVHostConfig();

				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(-6 - -22, "") + vhostName);
					resp.setResponseCode(404);
					return;
				}

				server.startVHost(vhostName);
			}

			resp.setResponseCode(200);
		}
		catch (Exception exn)
		{
			// Any exception from reloading or starting is logged with its text and reported as
			// 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 55 * 41) + exn.toString());
			resp.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;
	}
}
