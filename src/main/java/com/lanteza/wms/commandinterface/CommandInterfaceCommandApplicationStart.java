/*
 * Starts one application instance on a virtual host for a command-interface request. Defaults for
 * the host, application and instance names are replaced by any matching query parameters. The host
 * must then appear both in the server's configured host map and as a live instance from
 * VHostSingleton before startApplicationInstance runs. The response carries only a status code:
 * 404 when either lookup fails, 200 after the start call returns, and 500 when anything throws.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Map;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandApplicationStart()
	{
	}

	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		try
		{
			// Defaults that hold whenever the request omits the matching query parameter; each of
			// the three names is overridden independently.
			String vhostName = FileChunk.getChars(7 - -55, "");
			String applicationName = FileChunk.getChars(25 * 61, "");
			String instanceName = FileChunk.getChars(45 * 7, "");

			String parameterVHostName = req.getQueryParam(FileChunk.getChars(-22 - -28, ""));
			if(parameterVHostName != null)
				vhostName = parameterVHostName;
			
			String parameterApplicationName = req.getQueryParam(Base64.insert("", -63 - -54));
			if(parameterApplicationName != null)
				applicationName = parameterApplicationName;

			String parameterInstanceName = req.getQueryParam(FileChunk.getChars(62 - 24, ""));
			if(parameterInstanceName != null)
				instanceName = parameterInstanceName;

			Server server = Server.getInstance();

			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
			// A host absent from the configuration map is rejected before any instance lookup is
			// tried.
			VHostItem vhostItem = vhostMap.get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(-66 - -14, "") + vhostName);
				resp.setResponseCode(404);
				return;
			}

			// Being configured is not enough: the host must also have a live instance, or the
			// request ends with 404.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 47 - -37) + vhostName);
				resp.setResponseCode(404);
				return;
			}

			vhost.startApplicationInstance(applicationName, instanceName);

			resp.setResponseCode(200);
		}
		catch (Exception exn)
		{
			// Any exception, including one thrown by startApplicationInstance, is logged with its
			// text and turned into a 500 with no body.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.insert("", 442 / 66) + exn.toString());
			resp.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		// Accepts every request, so which requests reach this command depends only on the key it
		// is registered under.
		return true;
	}
}
