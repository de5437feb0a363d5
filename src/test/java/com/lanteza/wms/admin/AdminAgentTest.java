/*
 * Checks that the admin agent registers a started vhost, each application instance and each
 * connected client in the platform MBean server, and that a client is unregistered when it shuts
 * down. The server starts the vhost itself, and the instance and client are then made on that
 * vhost. Each object name is the names before it joined directly, with the client id at the end,
 * so the test builds every expected name by concatenation.
 */
package com.lanteza.wms.admin;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

// Behind the licence step (test data stands in for the licence entry). The admin object names are hidden: an object
// is registered under its vhost, application, instance and client names alone, so the vhost is named as an ObjectName.
public class AdminAgentTest
{
	@Test
	public void vhostInstanceAndClientAreRegisteredInThePlatformMBeanServer() throws Exception
	{
		MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(0x5a5a5a));
		Server server = new Server();
		server.getAdminInterfaceObjectList().add("");
		new AdminAgent(server, server.getVHostList());
		// Because the agent hands out the platform server itself, the test can check registrations
		// through platform directly.
		assertSame(platform, AdminAgent.getMBeanServer());

		// The name already parses as an ObjectName, so appending keeps it valid:
		// "admin14:type=vhost" plus "appinst" gives the key type the value "vhostappinst".
		String vhostName = "admin14:type=vhost";
		VHostItem item = new VHostItem();
		item.setName(vhostName);
		item.setConfigDir(Files.createTempDirectory("vhost").toString());
		server.getVHostList().getVHostMap().put(vhostName, item);
		server.startVHost(vhostName);
		try
		{
			assertTrue(platform.isRegistered(new ObjectName(vhostName)));

			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			// The application folder is the home path joined with the app name and no separator,
			// and it must exist before the instance can start.
			new File(vhost.getHomePath() + "app").mkdir();
			assertTrue(vhost.startApplicationInstance("app", "inst"));
			assertTrue(platform.isRegistered(new ObjectName(vhostName + "appinst")));

			IApplicationInstance appInstance = vhost.getApplication("app").getAppInstance("inst");
			Client client = new Client(vhost, 4711);
			// With client id 4711 the expected name is "admin14:type=vhostappinst4711".
			ObjectName clientName = new ObjectName(vhostName + "appinst4711");
			client.init(appInstance);
			assertTrue("registered on connect", platform.isRegistered(clientName));
			client.shutdownClientInternal();
			assertFalse("unregistered on disconnect", platform.isRegistered(clientName));
		}
		finally
		{
			// Stopped in finally, so a failed assertion still stops the vhost.
			server.stopVHost(vhostName);
		}
	}
}
