/*
 * Checks that a failed ModuleRTPManager.setupRTPChannel leaves no RTP session in the virtual host.
 * The client is a proxy answering only the host, the instance and client id 1; the manager must be
 * started on the instance before the channel setup is called.
 */
package com.lanteza.wms.rtp.module;

import static org.junit.Assert.*;

import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class ModuleRTPManagerTest
{
	// a channel whose stream can't be set up leaves no session behind; here its description is the session id, as the
	// client info keys are hidden names that coincide
	@Test
	public void channelThatFailsToSetUpLeavesNoSession() throws Exception
	{
		final IApplicationInstance appInstance = TestAppInstance.get();
		IClient client = (IClient)Proxy.newProxyInstance(IClient.class.getClassLoader(), new Class<?>[] { IClient.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Every other client method returns null.
				return method.getName().equals("getVHost") ? appInstance.getVHost() : method.getName().equals("getAppInstance") ? appInstance : method.getName().equals("getClientId") ? (Object)1 : null;
			}
		});
		ModuleRTPManager manager = new ModuleRTPManager();
		// onAppStart runs before setupRTPChannel, as the manager is started on its application
		// instance.
		manager.onAppStart(appInstance);
		AMFDataList params = new AMFDataList();
		params.add("setupRTPChannel");
		params.add(0.0);
		params.add((String)null);
		params.add("encoder1");
		AMFDataObj clientInfo = new AMFDataObj();
		params.add(clientInfo);
		manager.setupRTPChannel(client, null, params);

		String sessionId = clientInfo.getString("");
		assertNotNull(sessionId);
		// The session lookup returns null, so nothing is registered under the id the setup
		// reported.
		assertNull(appInstance.getVHost().getRTPContext().getSessions().getSession(sessionId));
	}
}
