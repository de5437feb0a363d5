package com.lanteza.wms.authentication;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

// Behind the licence step: the licence entry that the start would keep is stood in for by test data.
public class AuthenticateBasicTest
{
	// an HTTP request with one header value, and a response that keeps what is set on it
	static Object http(Class<?> type, final String header, final Map<String, Object> answer)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
			if (method.getName().equals("getHeader"))
				return header;
			if (args != null && args.length > 0)
				answer.put(method.getName(), args[args.length - 1]);
			return null;
		});
	}

	@Test
	public void httpProviderCheckAgainstThePasswordFileRefusesAWrongPassword() throws Exception
	{
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(0x5a5a5a));
		Server server = new Server();
		VHostItem item = new VHostItem();
		item.setName("auth8");
		item.setConfigDir(Files.createTempDirectory("vhost").toString());
		server.getVHostList().getVHostMap().put("auth8", item);
		server.startVHost("auth8");
		VHost vhost = (VHost)VHostSingleton.getInstance("auth8");

		File passwordFile = File.createTempFile("publish", ".password");
		passwordFile.deleteOnExit();
		Files.write(passwordFile.toPath(), "alice secret\n".getBytes());
		AuthenticationItem basic = new AuthenticationItem("basic8", AuthenticateBasic.class.getName());
		basic.getProperties().setProperty("", passwordFile.getPath()); // the setting as this build reads it
		vhost.getAuthenticationList().put("basic8", basic);

		// as an HTTP provider gets it when it is bound (HTTProvider2Base.onBind)
		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost, "basic8");
		assertTrue(authenticate instanceof AuthenticateBasic);
		assertNull(AuthenticationFactory.createInstance(vhost, "nosuchmethod"));

		Map<String, Object> answer = new HashMap<String, Object>();
		String wrong = "Basic " + Base64.encodeBytes("alice:guess".getBytes());
		assertFalse(((IAuthenticateHTTPProvider)authenticate).authenticateHTTPProvider(vhost,
				(IHTTPRequest)http(IHTTPRequest.class, wrong, null), (IHTTPResponse)http(IHTTPResponse.class, null, answer)));
		assertEquals(401, answer.get("setResponseCode"));
		assertNotNull(answer.get("setHeader")); // the challenge
	}
}
