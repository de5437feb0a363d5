/*
 * Checks base64-encoded username/password credentials for RTSP and HTTP requests against a
 * username/password provider, and answers failures with a 401 status and a challenge header. One
 * of the two init methods must run first. It stores the authentication item, reads the realm and
 * the provider class name, and turns an optional path property into a password file after
 * expanding placeholders from the virtual host (plus the application and instance names at
 * application level). Each authenticate call decodes the header value, splits it into a username
 * and password, picks a provider (a configured class first, else the password file) and compares
 * the stored password. The RTSP path remembers a success on the instance; the HTTP path checks
 * every request.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authItem = null;
	/**
	 * Set once an RTSP request is accepted and never cleared here, so authenticateRTSP then
	 * returns true at once; the HTTP path neither reads nor sets it.
	 */
	private boolean authorized = false;
	private String realm = null;
	/**
	 * Stays null unless init found a path property, and is consulted only when no provider class
	 * is configured.
	 */
	private File passwordFile = null;
	private String passwordProviderClass = null;

	public AuthenticateBasic()
	{
	}

	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		// Keeps the existing realm, null on a fresh instance, when the property is absent; the
		// provider class is read the same way.
		realm = this.authItem.getProperties().getPropertyStr(Base64.insert("", 3 * 9), realm);
		passwordProviderClass = this.authItem.getProperties().getPropertyStr(Base64.insert("", -37 - 59),
				passwordProviderClass);

		String homePath = this.authItem.getProperties().getPropertyStr(Base64.insert("", 963 / 242), null);
		if (homePath != null)
		{
			// Context for expanding the path: the virtual host's name and home path plus the
			// application and instance names.
			Map<String, String> contextPath = new HashMap<String, String>();

			IVHost vhost = appInstance.getVHost();
			contextPath.put(Base64.insert("", -27 - -64), vhost.getName());
			contextPath.put(Base64.insert("", 74 - 9), vhost.getHomePath());
			contextPath.put(FileChunk.getChars(60 - 46, ""), appInstance.getApplication().getName());
			contextPath.put(Base64.insert("", 292 / 50), appInstance.getName());

			homePath = SystemUtils.expandEnvironmentVariables(homePath, contextPath);

			passwordFile = new File(homePath);
		}
	}

	/**
	 * Virtual-host variant of init: only the host's name and home path are offered for path
	 * expansion.
	 */
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(FileChunk.getChars(-6 - 62, ""), realm);
		passwordProviderClass = this.authItem.getProperties().getPropertyStr(Base64.insert("", -37 - 59),
				passwordProviderClass);

		String homePath = this.authItem.getProperties().getPropertyStr(Base64.insert("", 1251 / 210), null);
		if (homePath != null)
		{
			Map<String, String> contextPath = new HashMap<String, String>();
			contextPath.put(FileChunk.getChars(7 * 49, ""), vhost.getName());
			contextPath.put(FileChunk.getChars(63 * 21, ""), vhost.getHomePath());

			homePath = SystemUtils.expandEnvironmentVariables(homePath, contextPath);

			passwordFile = new File(homePath);
		}
	}

	/**
	 * Compares the UTF-8 bytes with MessageDigest.isEqual, whose running time does not depend on
	 * where the first difference lies; callers must pass non-null strings or getBytes throws.
	 */
	private static boolean passwordsMatch(String expected, String actual)
	{
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The challenge value is a fixed prefix, followed by the realm only when one is configured.
	 */
	private final String buildChallengeHeader()
	{
		String result = Base64.insert("", 1260 / 253);
		if (realm != null)
			result += Base64.insert("", 25 * 45) + realm + "";
		return result;
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage reqMessage, RTSPResponseMessages respMessages)
	{
		// Once one RTSP request on this instance is accepted, later ones pass without any
		// credential check.
		if (authorized)
			return true;

		boolean bAccept = false;

		String authStr = reqMessage.getHeader(Base64.insert("", 103 - 21));
		if (authStr != null)
		{
			authStr = authStr.trim();
			// Drops a six-character scheme prefix matched case-insensitively; a value without it
			// is decoded as it is.
			if (authStr.toLowerCase().startsWith(FileChunk.getChars(3 * 57, "")))
				authStr = authStr.substring(6);

			// The decoded bytes become a String in the platform default charset.
			byte[] authDecodedBytes = Base64.decode(authStr.trim());
			String authDecoded = new String(authDecodedBytes);

			String username = null;
			String password = null;

			int separaterIndex = authDecoded.indexOf("");
			// With no separator found, the whole text is the username and password stays null,
			// which selects the no-password branch below.
			if (separaterIndex >= 0)
			{
				username = authDecoded.substring(0, separaterIndex);
				password = authDecoded.substring(separaterIndex + 1);
			} else
			{
				username = authDecoded;
			}

			IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
			// A configured provider class takes precedence over the password file; if neither
			// yields a provider, a warning is logged and the request fails.
			if (passwordProviderClass != null)
			{
				usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClass);
			} else if (passwordFile != null)
			{
				usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (usernamePasswordProvider != null)
			{
				usernamePasswordProvider.setRTPSession(rtpSession);

				// With both parts present, the request is accepted only if the provider returns a
				// stored password equal to the given one; an unknown user gives null and fails.
				if (username != null && password != null)
				{
					String realPassword = usernamePasswordProvider.getPassword(username);
					if (realPassword != null && passwordsMatch(realPassword, password))
					{
						bAccept = true;
						authorized = true;
					}
				} else if (usernamePasswordProvider.userExists(username))
				{
					// Without a password, an existing user is accepted only when the provider
					// stores no password for them.
					String realPassword = usernamePasswordProvider.getPassword(username);
					if (realPassword == null)
					{
						bAccept = true;
						authorized = true;
					}
				}
			} else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.insert("", 971 / 189) + passwordFile);
			}
		}

		// Every failure, including a missing header, queues a 401 RTSP response that carries the
		// challenge and echoes the request's CSeq and the session id.
		if (!bAccept)
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(requestStatus, 401);
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setHeader(Base64.insert("", 62 - 31), buildChallengeHeader());
			response.setCSeq(reqMessage.getCSeq());
			response.setSession(rtpSession.getSessionId());
			respMessages.addMessage(response);
		}

		return bAccept;
	}

	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean bAccept = false;

		// Same decoding and provider choice as the RTSP path, but the provider is bound to the
		// virtual host and nothing is remembered between requests.
		String authStr = req.getHeader(FileChunk.getChars(120 + 113, ""));
		if (authStr != null)
		{
			authStr = authStr.trim();
			if (authStr.toLowerCase().startsWith(FileChunk.getChars(913 / 216, "")))
				authStr = authStr.substring(6);

			byte[] authDecodedBytes = Base64.decode(authStr.trim());
			String authDecoded = new String(authDecodedBytes);

			String username = null;
			String password = null;

			int separaterIndex = authDecoded.indexOf("");
			if (separaterIndex >= 0)
			{
				username = authDecoded.substring(0, separaterIndex);
				password = authDecoded.substring(separaterIndex + 1);
			} else
			{
				username = authDecoded;
			}

			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			if (passwordProviderClass != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClass);
			} else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (passwordProvider != null)
			{
				passwordProvider.setVHost(vhost);

				if (username != null && password != null)
				{
					String realPassword = passwordProvider.getPassword(username);
					if (realPassword != null && passwordsMatch(realPassword, password))
					{
						bAccept = true;
					}
				} else if (passwordProvider.userExists(username))
				{
					String realPassword = passwordProvider.getPassword(username);
					if (realPassword == null)
					{
						bAccept = true;
					}
				}
			} else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class)
						.warn(FileChunk.getChars(-51 - -41, "") + passwordFile);
			}
		}

		// On failure the response gets status 401 and the challenge header, and the caller
		// receives false.
		if (!bAccept)
		{
			resp.setResponseCode(401);
			resp.setHeader(Base64.insert("", 39 - 30), buildChallengeHeader());
		}

		return bAccept;
	}
}
