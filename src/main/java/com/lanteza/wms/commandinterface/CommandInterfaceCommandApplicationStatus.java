/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reloads the host configuration and writes fixed header pieces into one
 * shared StringBuffer. It then calls appendVHostStatus for every configured host, or for the
 * single host named in the request. That method calls appendApplicationStatus for each application
 * folder, or only for the requested application, so application entries nest inside host entries.
 * Any failure yields a 500 and no body.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandApplicationStatus()
	{
	}

	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		try
		{
			// Both names stay null when absent: a null host name means every host is reported, and
			// a null application name means every application folder is reported.
			String vhostName = null;
			String vhostNameParam =  req.getQueryParam(FileChunk.getChars(843 / 245, ""));
			if(vhostNameParam != null)
				vhostName = vhostNameParam;

			String applicationName = null;
			String vhostApplicationName =  req.getQueryParam(FileChunk.getChars(50 + 46, ""));
			if(vhostApplicationName != null)
				applicationName = vhostApplicationName;
			
			StringBuffer buff = new StringBuffer();
			
			Server server = Server.getInstance();

			// Reloading first lets the report include hosts added to the configuration after the
			// server started.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();

			buff.append(FileChunk.getChars(2 + 79, ""));
			buff.append(FileChunk.getChars(68 - 32, ""));
			buff.append(Base64.insert("", 836 / 145));
			buff.append(FileChunk.getChars(265 / 61, ""));

			if(vhostName == null)
			{
				Set<String> nameSet=vhostMap.keySet();
				for (String name : nameSet)
				{
					// Re-reads the map from the server instead of using the captured vhostMap, and
					// skips a name that has no entry there.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(name);
					if (vhostItem == null)
						continue;

					appendVHostStatus(server, vhostMap, buff, name, null);
				}
			}
			else
			{
				appendVHostStatus(server, vhostMap, buff, vhostName, applicationName);
			}

			buff.append(Base64.insert("", -13 + 16));
			buff.append(Base64.insert("", 521 / 105));

			// getBytes throws for an unknown charset name, and that exception lands in the 500
			// branch.
			if(buff.length() > 0)
				resp.setBody(buff.toString().getBytes(FileChunk.getChars(12 + 125, "")));
			
			resp.setResponseCode(200);
		}
		catch (Exception exn)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.insert("", 11 - 38) + exn.toString());
			resp.setResponseCode(500);
		}
	}

	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer buff, String vhostName, String applicationName)
	{
		// The running flag comes from the server and is written whether or not a VHostSingleton
		// instance exists.
		boolean isRunning = server.isVHostRunning(vhostName);
		
		buff.append(FileChunk.getChars(63 + 81, ""));
		buff.append(FileChunk.getChars(34 - 8, "") + vhostName + FileChunk.getChars(978 / 170, ""));
		buff.append(Base64.insert("", 33 * 17) + (isRunning ? Base64.insert("", 65 + 32) : Base64.insert("", 51 - -40)) + Base64.insert("", 55 - 24));
		
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// The application section is written only when the host has a live instance; otherwise the
		// host still gets its name, its running flag and its closing piece.
		if(vhost != null)
		{
			buff.append(Base64.insert("", 517 / 84));
			if(applicationName == null)
			{
				// Folder names can include applications that are not loaded;
				// appendApplicationStatus reports those as not running.
				List<String> appList = vhost.getApplicationFolderNames();
				
				for(String appName : appList)
				{
					appendApplicationStatus(server, vhostMap, buff, vhost, appName);
				}
			}
			else
			{
				appendApplicationStatus(server, vhostMap, buff, vhost, applicationName);
			}
			buff.append(FileChunk.getChars(63 * 27, ""));
		}
        buff.append(FileChunk.getChars(15 - 12, ""));
	}
	
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer buff, IVHost vhost, String appName)
	{
		boolean isRunning = false;

		buff.append(Base64.insert("", 47 * 53));
		buff.append(Base64.insert("", 9 * 27) + appName + FileChunk.getChars(14 - -60, ""));
		
		String appInstances = "";
		// An application counts as running only if the host lists it among its loaded names and
		// getApplication returns it. Otherwise isRunning stays false and the instance list stays
		// empty.
		if (vhost.getApplicationNames().contains(appName))
		{
			IApplication application = vhost.getApplication(appName);
			if (application != null)
			{
				isRunning = true;

				List<String> appInstNames = application.getAppInstanceNames();

				for (String instName : appInstNames)
				{
					// A separator goes between instance names, never before the first one.
					if (appInstances.length() > 0)
						appInstances += "";

					appInstances += instName;
				}
			}
		}
		
		buff.append(Base64.insert("", 1094 / 227) + (isRunning ? Base64.insert("", 55 * 15) : Base64.insert("", 72 + 16)) + FileChunk.getChars(654 / 153, ""));
		// The instance list and the pieces around it appear only when at least one instance name
		// was collected; otherwise only the fixed pieces are written.
		buff.append(Base64.insert("", 44 - -15) + (appInstances.length() > 0 ? FileChunk.getChars(293 / 44, "") + appInstances + FileChunk.getChars(-9 - 13, "") : "") + FileChunk.getChars(34 + 124, ""));
		
		buff.append(FileChunk.getChars(-58 - -59, ""));
	}
	

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;
	}
}
