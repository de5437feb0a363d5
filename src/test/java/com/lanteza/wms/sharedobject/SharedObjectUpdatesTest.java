package com.lanteza.wms.sharedobject;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.Arrays;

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

	// what the client's next response cycle sends of its shared object updates
	static byte[] updateBytes(Client client)
	{
		client.getSharedObjectUpdates();
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		client.getRespFunctions().output(out, client.getSendChunkSize());
		client.getRespFunctions().clear();
		return out.toByteArray();
	}

	static String updates(Client client)
	{
		return new String(updateBytes(client));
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

	// an update's length counts the bytes of its slot name as written, beyond ASCII too
	@Test
	public void updateLengthCountsTheBytesOfTheSlotName() throws Exception
	{
		Client writer = client();
		Client reader = client();
		SharedObjectActions.connect(writer, "menu", false, null);
		SharedObjectActions.connect(reader, "menu", false, null);
		updates(reader);

		SharedObjectActions.setValue(writer, "menu", false, "caf\u00e9", new AMFDataItem("x").serialize());
		byte[] sent = updateBytes(reader);
		byte[] name = "caf\u00e9".getBytes("UTF-8");
		int at = 0;
		while (!Arrays.equals(name, Arrays.copyOfRange(sent, at, at + name.length)))
			at++;
		// event type, length, name length, name, then the value as AMF0: string marker, length, "x"
		assertEquals(2 + name.length + 4, BufferUtils.byteArrayToInt(sent, at - 6, 4));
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
