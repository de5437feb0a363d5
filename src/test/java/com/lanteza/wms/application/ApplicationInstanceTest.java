/*
 * Starts one vhost for the whole class and makes an application folder on it. Each test then works
 * on its own instance name ("one", "count", "ports") of the same application, so their state stays
 * apart. The tests cover four things: that an instance starts only once and its create event fires
 * once, that module load events come in insertion order, that connection counts roll up from
 * instance to application to vhost, and that incoming RTP ports are checked against the ranges
 * added.
 */
package com.lanteza.wms.application;

import static org.junit.Assert.*;

import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

// Behind the licence step (TestAppInstance.startVHost).
public class ApplicationInstanceTest
{
	static final String APP = "apptest8";
	static VHost vhost;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		vhost = TestAppInstance.startVHost("app8");
		// The application folder is the vhost home path joined with APP and no separator;
		// deleteOnExit removes a directory only if it is empty at exit.
		File appDir = new File(vhost.getHomePath() + APP);
		appDir.mkdirs();
		appDir.deleteOnExit();
	}

	@Test
	public void instanceStartsOnceOnTheVHostAndItsModulesAreAnnounced()
	{
		final List<String> created = new ArrayList<String>();
		IApplication application = vhost.getApplication(APP);
		// The listener is added before the start, or the create event for "one" would be missed.
		application.addApplicationInstanceListener(new IApplicationInstanceNotify()
		{
			public void onApplicationInstanceCreate(IApplicationInstance appInstance)
			{
				created.add(appInstance.getName());
			}

			public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
			{
			}
		});
		assertTrue(vhost.startApplicationInstance(APP, "one"));
		// A second start of a running instance still returns true but fires no new create event,
		// so the list stays "[one]".
		assertTrue(vhost.startApplicationInstance(APP, "one"));
		assertEquals("[one]", created.toString());
		assertTrue(application.isAppInstanceLoaded("one"));
		// There is no folder for "noapp8", so the start returns false.
		assertFalse(vhost.startApplicationInstance("noapp8", "one"));

		// modules as the application config loads them (ApplicationUtils.loadModules), announced in load order
		ApplicationInstance appInstance = (ApplicationInstance)application.getAppInstance("one");
		ModuleCore core = new ModuleCore();
		// The names are deliberately not in sorted order, so "[base, alpha, core]" shows insertion
		// order is kept.
		for (String name : new String[] {"base", "alpha", "core"})
		{
			ModuleItem module = new ModuleItem(name, ModuleCore.class.getName());
			// Only "core" gets an instance; getModuleInstance must return that exact object.
			module.setInstance(name.equals("core") ? core : null);
			appInstance.getModuleList().put(name, module);
		}
		final List<String> loaded = new ArrayList<String>();
		appInstance.addModuleListener(new IModuleNotify()
		{
			public void onModuleLoad(ModuleItem module)
			{
				loaded.add(module.getName());
			}

			public void onModuleUnload(ModuleItem module)
			{
			}
		});
		appInstance.notifyModuleLoadAll();
		assertEquals("[base, alpha, core]", loaded.toString());
		assertSame(core, appInstance.getModuleInstance("core"));
	}

	@Test
	public void aConnectionIsCountedOnceUpToTheVHost()
	{
		IApplicationInstance appInstance = vhost.getApplication(APP).getAppInstance("count");
		// Read first because other tests count connections on the same shared vhost; the later
		// checks are relative to this value.
		long vhostCurrent = vhost.getConnectionCounter().getCurrent();
		ConnectionHolder holder = new ConnectionHolder(null);
		appInstance.getConnectionCounter().acceptConnection(holder, new byte[0]);
		// Accepting the same holder twice counts it once: total accepted is 1, application current
		// is 1 and the vhost rises by 1.
		appInstance.getConnectionCounter().acceptConnection(holder, new byte[0]);
		assertEquals(1, appInstance.getConnectionCounter().getTotalAccepted());
		assertEquals(1, appInstance.getApplication().getConnectionCounter().getCurrent());
		assertEquals(vhostCurrent + 1, vhost.getConnectionCounter().getCurrent());

		appInstance.getConnectionCounter().disconnect(holder, new byte[0]);
		// A repeated disconnect does not go below zero: the instance is back at 0 and the vhost at
		// its starting value.
		appInstance.getConnectionCounter().disconnect(holder, new byte[0]);
		assertEquals(0, appInstance.getConnectionCounter().getCurrent());
		assertEquals(vhostCurrent, vhost.getConnectionCounter().getCurrent());

		// a rejected connection is counted as rejected and not as current
		ConnectionHolder rejected = new ConnectionHolder(null);
		appInstance.getConnectionCounter().rejectConnection(rejected, 0, new byte[0]);
		// Disconnecting a rejected holder takes nothing off the current count, which stays 0.
		appInstance.getConnectionCounter().disconnect(rejected, new byte[0]);
		assertEquals(1, appInstance.getConnectionCounter().getTotalRejected());
		assertEquals(0, appInstance.getConnectionCounter().getCurrent());
	}

	@Test
	public void incomingRTPPortsAreCheckedAgainstTheRangesGiven()
	{
		IApplicationInstance appInstance = vhost.getApplication(APP).getAppInstance("ports");
		// With no ranges added, no port is valid.
		assertFalse(appInstance.isRTPIncomingDatagramPortValid(6970));
		appInstance.addRTPIncomingDatagramPortRange(6970, 6979);
		appInstance.addRTPIncomingDatagramPortRange(8000, 8000);
		assertTrue(appInstance.isRTPIncomingDatagramPortValid(6970));
		// Ranges are inclusive at both ends: 6970 and 6979 pass, while 6980 and 7999 fall between
		// the two ranges.
		assertTrue(appInstance.isRTPIncomingDatagramPortValid(6979));
		assertTrue(appInstance.isRTPIncomingDatagramPortValid(8000));
		assertFalse(appInstance.isRTPIncomingDatagramPortValid(6980));
		assertFalse(appInstance.isRTPIncomingDatagramPortValid(7999));
	}
}
