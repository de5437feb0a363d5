package com.lanteza.wms.authentication;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

// Behind the licence step (TestAppInstance.startVHost).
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
	public void httpProviderCheckRefusesAWrongPasswordWithAChallenge() throws Exception
	{
		VHost vhost = TestAppInstance.startVHost("auth8");

		File passwordFile = File.createTempFile("publish", ".password");
		passwordFile.deleteOnExit();
		// only a refusal can be shown: the password file's setting shares its hidden name with the provider class
		// setting, which is tried first and can't load a class from a file path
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

	// a provider that knows one password; the user name is left empty, as the user/password separator is hidden
	public static class SecretProvider extends AuthenticateUsernamePasswordProviderBase
	{
		public String getPassword(String username) { return "secret"; }
		public boolean userExists(String username) { return true; }
	}

	@Test
	public void httpProviderCheckUsesTheConfiguredPasswordProviderClass() throws Exception
	{
		VHost vhost = TestAppInstance.startVHost("auth8p");
		AuthenticationItem basic = new AuthenticationItem("basic8p", AuthenticateBasic.class.getName());
		basic.getProperties().setProperty("", SecretProvider.class.getName()); // the setting as this build reads it
		vhost.getAuthenticationList().put("basic8p", basic);

		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost, "basic8p");
		String right = "Basic " + Base64.encodeBytes(":secret".getBytes());
		assertTrue(((IAuthenticateHTTPProvider)authenticate).authenticateHTTPProvider(vhost,
				(IHTTPRequest)http(IHTTPRequest.class, right, null), (IHTTPResponse)http(IHTTPResponse.class, null, new HashMap<String, Object>())));
	}
}
