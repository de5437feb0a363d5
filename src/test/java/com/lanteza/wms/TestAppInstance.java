package com.lanteza.wms;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.httpstreamer.MediaStreamHTTPStreamerRepeaterBuffer;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;

// One vhost with the application instance "live/_definst_", made by the server's own classes in a temporary home.
// Its config files are absent (their names are hidden strings); the application folder is home + name, as
// VHost.applicationExists joins them.
public class TestAppInstance
{
	/**
	 * Built once by get() and shared by every test of the JVM run that asks for it.
	 */
	private static IApplicationInstance appInstance = null;

	/**
	 * Synchronized so test classes run in parallel still get the one shared instance.
	 */
	public static synchronized IApplicationInstance get() throws Exception
	{
		if (appInstance == null)
		{
			if (Server.getInstance() == null)
				new Server();
			File home = Files.createTempDirectory("vhost").toFile();
			// The path has no separator at its end, so "/tmp/vhost123" + "live" makes the sibling
			// folder "/tmp/vhost123live", which is where the vhost looks for the application.
			new File(home.getPath() + "live").mkdirs();
			VHost vhost = new VHost("test");
			vhost.init(home.getPath());
			appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		}
		return appInstance;
	}

	// a vhost in a temporary home, started as the server starts one (Server.startVHost), behind the licence step:
	// the licence entry that the start would keep is stood in for by test data
	public static VHost startVHost(String name) throws Exception
	{
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(0x5a5a5a));
		Server server = new Server();
		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(Files.createTempDirectory("vhost").toString());
		// The item has to be in the vhost map before startVHost, which finds it by name.
		server.getVHostList().getVHostMap().put(name, item);
		server.startVHost(name);
		// The started vhost is read back from VHostSingleton under the same name.
		return (VHost)VHostSingleton.getInstance(name);
	}

	// a live stream type, as the stream types file would define it: the tree's one concrete live stream class
	public static void addLiveStreamType(String name) throws Exception
	{
		get().getVHost().getStreamTypes().getStreamDefs().put(name, new StreamItem(name, MediaStreamHTTPStreamerRepeaterBuffer.class.getName(), null));
	}
}
