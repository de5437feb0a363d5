package com.lanteza.wms.sharedobject;

import static org.junit.Assert.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

// Behind the licence step (TestAppInstance.startVHost).
public class SharedObjectUpdatesTest
{
	static final String APP = "sotest8";
	static IApplicationInstance appInstance;
	static VHost vhost;

	@BeforeClass
	public static void startAppInstance() throws Exception
	{
		vhost = TestAppInstance.startVHost("so8");
		File appDir = new File(vhost.getHomePath() + APP);
		appDir.mkdirs();
		appDir.deleteOnExit();
		appInstance = vhost.getApplication(APP).getAppInstance("");
	}

	static Client client()
	{
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		return client;
	}

	// what the client's next response cycle sends of its shared object updates, as text
	static String updates(Client client)
	{
		client.getSharedObjectUpdates();
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		client.getRespFunctions().output(out, client.getSendChunkSize());
		client.getRespFunctions().clear();
		return new String(out.toByteArray());
	}

	@Test
	public void valueSetByOneClientIsSentToTheOther()
	{
		Client writer = client();
		Client reader = client();
		SharedObjectActions.connect(writer, "chat", false, null);
		SharedObjectActions.connect(reader, "chat", false, null);
		assertTrue(updates(reader).contains("chat"));

		SharedObjectActions.setValue(writer, "chat", false, "line", new AMFDataItem("hello there").serialize());
		String sent = updates(reader);
		assertTrue(sent, sent.contains("line") && sent.contains("hello there"));
		assertEquals("", updates(reader));

		// a client that connects later gets the value in its first sync
		Client late = client();
		SharedObjectActions.connect(late, "chat", false, null);
		assertTrue(updates(late).contains("hello there"));
	}

	@Test
	public void readAndWriteAccessLimitWhatIsSentAndSet()
	{
		Client writer = client();
		Client outsider = client();
		outsider.setSharedObjectReadAccess("public");
		outsider.setSharedObjectWriteAccess("public");
		SharedObjectActions.connect(writer, "secret", false, null);
		SharedObjectActions.connect(outsider, "secret", false, null);
		updates(outsider);

		SharedObjectActions.setValue(writer, "secret", false, "pin", new AMFDataItem("1234").serialize());
		assertFalse(updates(outsider).contains("1234"));

		SharedObjectActions.setValue(outsider, "secret", false, "pin", new AMFDataItem("0000").serialize());
		ISharedObject so = appInstance.getSharedObjects(false).get("secret");
		assertEquals("1234", so.getSlot("pin").getData().toString());
	}

	// an object made with its storage settings takes clients under its own lock until a parent holds it
	@Test
	public void objectWithoutParentTakesClients()
	{
		SharedObject so = new SharedObject("loose", false, null);
		Client client = client();
		so.addClient(client);
		assertTrue(so.isClient(client));
	}
}
