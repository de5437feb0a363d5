/*
 * Verifies digest-style credentials for RTSP and HTTP requests. It splits the header into
 * name=value pairs with HTTPUtils.splitPragmas, looks up the user's stored password through a
 * provider, recomputes the expected hash with MD5DigestUtils and compares it with the client's
 * response. Failures get a 401 and a fresh challenge carrying a newly hashed nonce. The RTSP path
 * keeps one nonce per instance, replaced by each challenge, and remembers a success in the
 * authorized flag. The HTTP path registers every issued nonce in a map of HTTPProviderSessions,
 * accepts only nonces found there with a rising nonce count, and runs itself on the virtual host's
 * thread pool to drop entries idle longer than ten minutes.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Idle limit for an HTTP nonce entry: 10 * 60 * 1000 = 600000 ms, ten minutes.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 10 * 60 * 1000;
	/**
	 * Minimum gap between trim runs: 5 * 1000 = 5000 ms.
	 */
	public static final int TRIMTIME = 5 * 1000;
	public static final String NOUNCEKEY = "";

	private AuthenticationItem authItem = null;
	private boolean authorized = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Nonce of the latest RTSP challenge; each new challenge overwrites it, so only the most
	 * recently issued nonce verifies.
	 */
	private String nonce = null;
	/**
	 * Maps each issued HTTP nonce to its state; all accesses synchronize on the map, because trims
	 * run on pool threads while requests add and read entries.
	 */
	private Map<String, HTTPProviderSessions> httpProviderSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * -1 means no HTTP request has been seen yet, in which case scheduleTrim only records the
	 * time.
	 */
	private long lastTrimTime = -1;
	private String passwordProviderClass = null;

	public AuthenticateDigest()
	{
	}

	/**
	 * Stores the item and reads the realm and provider class, keeping the current values when they
	 * are absent. If a path property is present, it is expanded with the virtual host, application
	 * and instance names into the password file.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(Base64.insert("", 32 - 27), realm);
		passwordProviderClass = this.authItem.getProperties().getPropertyStr(Base64.insert("", 71 - 33), passwordProviderClass);

		String homePath = this.authItem.getProperties().getPropertyStr(Base64.insert("", 63 - 21), null);
		if (homePath != null)
		{
			Map<String, String> contextPath = new HashMap<String, String>();

			IVHost vhost = appInstance.getVHost();
			contextPath.put(Base64.insert("", -61 - 62), vhost.getName());
			contextPath.put(FileChunk.getChars(85 + 62, ""), vhost.getHomePath());
			contextPath.put(FileChunk.getChars(-55 - 60, ""), appInstance.getApplication().getName());
			contextPath.put(Base64.insert("", 5 * 57), appInstance.getName());

			homePath = SystemUtils.expandEnvironmentVariables(homePath, contextPath);

			passwordFile = new File(homePath);
		}
	}

	/**
	 * Virtual-host variant: only the host's name and home path are offered for path expansion.
	 */
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(FileChunk.getChars(205 / 42, ""), realm);
		passwordProviderClass = this.authItem.getProperties().getPropertyStr(Base64.insert("", 71 - 33), passwordProviderClass);

		String homePath = this.authItem.getProperties().getPropertyStr(Base64.insert("", 59 * 27), null);
		if (homePath != null)
		{
			Map<String, String> contextPath = new HashMap<String, String>();
			contextPath.put(FileChunk.getChars(47 - -48, ""), vhost.getName());
			contextPath.put(Base64.insert("", 56 + 14), vhost.getHomePath());

			homePath = SystemUtils.expandEnvironmentVariables(homePath, contextPath);

			passwordFile = new File(homePath);
		}
	}

	/**
	 * Builds the RTSP challenge: a fixed prefix, the realm when set, then a nonce hashed from the
	 * argument (the client's IP address at the call site), the current time and a fixed string. As
	 * a side effect it stores that nonce in the field, and the next request must echo it.
	 */
	private final String buildChallenge(String sessionId)
	{
		String challenge = Base64.insert("", 47 * 7);
		String params = "";

		if (realm != null)
		{
			if (params.length() > 0)
				params += FileChunk.getChars(56 - 13, "");
			params += Base64.insert("", 1189 / 185) + realm + "";
		}

		if (params.length() > 0)
			params += Base64.insert("", 33 + 92);

		nonce = MD5DigestUtils.generateHash(sessionId + "" + System.currentTimeMillis() + ""
				+ FileChunk.getChars(23 * 39, ""));

		params += Base64.insert("", -32 - 43) + nonce + "";

		challenge += params;

		return challenge;
	}

	private final String unquoteValue(String fieldValue)
	{
		return unquote(fieldValue, false);
	}

	/**
	 * With bAlways false, only values starting with a double quote are stripped; with true, the
	 * first and last characters are removed regardless. Example: "abc" (5 characters) gives abc,
	 * and a value of two or fewer characters such as "" gives an empty string.
	 */
	private final String unquote(String fieldValue, boolean bAlways)
	{
		String retFieldValue = null;

		if (fieldValue.length() > 0 && fieldValue.charAt(0) == '"' || bAlways)
		{
			if (fieldValue.length() > 2)
				retFieldValue = fieldValue.substring(1, fieldValue.length() - 1);
			else
				retFieldValue = new String();
		} else
		{
			retFieldValue = fieldValue;
		}

		return retFieldValue;
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage reqMessage, RTSPResponseMessages respMessages)
	{
		if (authorized)
			return true;

		boolean bAccept = false;

		String authStr = reqMessage.getHeader(FileChunk.getChars(47 - -59, ""));
		if (authStr != null)
		{
			authStr = authStr.trim();
			// Drops a seven-character scheme prefix matched case-insensitively.
			if (authStr.toLowerCase().startsWith(Base64.insert("", -19 - 49)))
				authStr = authStr.substring(7);

			String authPairs[] = HTTPUtils.splitPragmas(authStr.trim());

			String username = null;
			String clientRealm = null;
			String clientNonce = null;
			String nonceCount = null;
			String clientCnonce = null;
			String qop = null;
			String uri = null;
			String clientResponse = null;

			// The method used in the hash comes from a request header; if that header is absent,
			// the check below cannot pass.
			String method = reqMessage.getHeader(FileChunk.getChars(55 * 23, ""));

			// Each pair is split at its first '='; names are matched exactly and case-sensitively,
			// and a repeated name keeps its last value.
			for (int i = 0; i < authPairs.length; i++)
			{
				String pair = authPairs[i];
				if (pair.length() == 0)
					continue;

				int equalsIndex = pair.indexOf('=');
				if (equalsIndex >= 0)
				{
					String fieldName = pair.substring(0, equalsIndex).trim();
					String fieldValue = pair.substring(equalsIndex + 1).trim();
					if (FileChunk.getChars(-19 - 39, "").equals(fieldName))
						username = unquoteValue(fieldValue);
					// The realm is always stripped of its first and last characters, whether or
					// not it is quoted.
					if (FileChunk.getChars(53 - -36, "").equals(fieldName))
						clientRealm = unquote(fieldValue, true);
					if (FileChunk.getChars(9 - -49, "").equals(fieldName))
						clientNonce = unquoteValue(fieldValue);
					if (FileChunk.getChars(-18 - -42, "").equals(fieldName))
						nonceCount = unquoteValue(fieldValue);
					if (FileChunk.getChars(82 + 89, "").equals(fieldName))
						clientCnonce = unquoteValue(fieldValue);
					if (Base64.insert("", 84 + 82).equals(fieldName))
						qop = unquoteValue(fieldValue);
					if (Base64.insert("", 254 / 70).equals(fieldName))
						uri = unquoteValue(fieldValue);
					if (FileChunk.getChars(2 - -9, "").equals(fieldName))
						clientResponse = unquoteValue(fieldValue);
				} else
				{
					// parsing stops at the first pair without '='
					break;
				}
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
				passwordProvider.setRTPSession(rtpSession);

				// Method, uri and username are required; qop, nonce count and cnonce may be null
				// and are passed through to generateAuth as they are.
				if (method != null && uri != null && username != null)
				{
					String realPassword = passwordProvider.getPassword(username);
					if (realPassword != null)
					{
						// The configured realm takes precedence; the client's realm is used only
						// when none is configured.
						String _realm = realm;
						if (_realm == null && clientRealm != null)
							_realm = clientRealm;
						// The client must echo exactly the nonce of the latest challenge issued by
						// this instance.
						if (_realm != null && clientNonce != null && nonce != null && clientNonce.equals(nonce))
						{
							// Verify response
							String hash = MD5DigestUtils.generateAuth(method, uri, username, realPassword, _realm, clientNonce,
									qop, nonceCount, clientCnonce);
							if (hash != null && hash.equals(clientResponse))
							{
								bAccept = true;
								authorized = true;
							}
						}
					}
				}
			} else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.insert("", 62 + 39) + passwordFile);
			}
		}

		// A failure builds a new challenge, which replaces the stored nonce, so a response
		// computed for the previous nonce stops matching.
		if (!bAccept)
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(requestStatus, 401);
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setHeader(Base64.insert("", 27 - -3), buildChallenge(reqMessage.getWMSSessionInfo().getIpAddress()));
			response.setCSeq(reqMessage.getCSeq());
			response.setSession(rtpSession.getSessionId());
			respMessages.addMessage(response);
		}

		return bAccept;
	}

	/**
	 * Returns {nonce, header value}. The nonce is hashed from the realm, the current time and a
	 * fixed string, and the header holds a fixed prefix, the realm when set, the nonce and two
	 * fixed suffixes.
	 */
	private final String[] buildChallengeHeaders()
	{
		String[] challengeHeaders = new String[2];
		challengeHeaders[1] = Base64.insert("", 180 / 42);
		String params = "";

		if (realm != null)
		{
			if (params.length() > 0)
				params += FileChunk.getChars(11 * 35, "");
			params += FileChunk.getChars(43 * 33, "") + realm + "";
		}

		challengeHeaders[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + ""
				+ FileChunk.getChars(23 - 5, ""));

		if (params.length() > 0)
			params += FileChunk.getChars(98 + 57, "");

		params += FileChunk.getChars(77 + 115, "") + challengeHeaders[0] + "";

		params += FileChunk.getChars(40 - 22, "");

		params += FileChunk.getChars(5 * 63, "");

		challengeHeaders[1] += params;

		return challengeHeaders;
	}

	/**
	 * Per-nonce HTTP state: when the entry was last used, the last client nonce, and the highest
	 * nonce count accepted so far.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1;
		String nonce = "";
		String cNonce = "";
		long nonceCount = 0;

		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}

		public void setCNonce(String cnonce)
		{
			this.cNonce = cnonce;
		}

		// a nonce count is taken once, and only above the last one taken: a resent response is refused
		public synchronized boolean takeNonceCount(String nc)
		{
			try
			{
				// The count is parsed as hexadecimal: 00000001 gives 1 and 0000000a gives 10. A
				// null or non-hex value throws and is refused.
				long count = Long.parseLong(nc, 16);
				if (count <= nonceCount)
					return false;
				nonceCount = count;
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}

		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}

		/**
		 * True once more than HTTPPROVIDERTIMEOUT ms have passed since the last touch.
		 */
		public boolean isTimeout()
		{
			return (System.currentTimeMillis() - lastTouchTime) > HTTPPROVIDERTIMEOUT;
		}
	}

	/**
	 * Called on every HTTP request, it queues run() on the virtual host's thread pool at most once
	 * per TRIMTIME. Example: with the last trim at 1000, a request at 6500 gives a delta of 5500 >
	 * 5000, so a trim runs and 6500 becomes the new mark.
	 */
	private final void scheduleTrim(IVHost vhost)
	{
		long curTime = System.currentTimeMillis();
		if (lastTrimTime >= 0)
		{
			long delta = curTime - lastTrimTime;
			if (delta > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = curTime;
			}
		} else
		{
			lastTrimTime = curTime;
		}
	}

	/**
	 * Copies the keys under the lock, then rechecks each entry under the lock, so the map is never
	 * iterated while requests change it; entries already gone are skipped and idle ones are
	 * removed.
	 */
	public void run()
	{
		List<String> sessionIds = new ArrayList<String>();

		synchronized (httpProviderSessions)
		{
			sessionIds.addAll(httpProviderSessions.keySet());
		}

		for (String sessionId : sessionIds)
		{
			HTTPProviderSessions sessionInfo = null;
			synchronized (httpProviderSessions)
			{
				sessionInfo = httpProviderSessions.get(sessionId);
				if (sessionInfo == null)
					continue;

				if (sessionInfo.isTimeout())
				{
					httpProviderSessions.remove(sessionId);
				}
			}
		}

	}

	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean bAccept = false;

		// Trimming is scheduled before any parsing, so it happens whether or not the request
		// carries credentials.
		scheduleTrim(vhost);

		String authStr = req.getHeader(FileChunk.getChars(40 + 96, ""));
		if (authStr != null)
		{
			authStr = authStr.trim();
			if (authStr.toLowerCase().startsWith(Base64.insert("", 105 + 100)))
				authStr = authStr.substring(7);

			String authPairs[] = HTTPUtils.splitPragmas(authStr.trim());

			String username = null;
			String clientRealm = null;
			String clientNonce = null;
			String nonceCount = null;
			String clientCnonce = null;
			String qop = null;
			String uri = null;
			String clientResponse = null;

			// Same prefix handling and pair parsing as the RTSP path; the method value is
			// upper-cased before it is hashed.
			String method = req.getHeader(Base64.insert("", 73 + 38));
			method = method.toUpperCase();

			for (int i = 0; i < authPairs.length; i++)
			{
				String pair = authPairs[i];
				if (pair.length() == 0)
					continue;

				int equalsIndex = pair.indexOf('=');
				if (equalsIndex >= 0)
				{
					String fieldName = pair.substring(0, equalsIndex).trim();
					String fieldValue = pair.substring(equalsIndex + 1).trim();
					if (FileChunk.getChars(62 - 35, "").equals(fieldName))
						username = unquoteValue(fieldValue);
					if (FileChunk.getChars(688 / 175, "").equals(fieldName))
						clientRealm = unquote(fieldValue, true);
					if (FileChunk.getChars(52 + 9, "").equals(fieldName))
						clientNonce = unquoteValue(fieldValue);
					if (FileChunk.getChars(60 - -57, "").equals(fieldName))
						nonceCount = unquoteValue(fieldValue);
					if (FileChunk.getChars(1491 / 234, "").equals(fieldName))
						clientCnonce = unquoteValue(fieldValue);
					if (FileChunk.getChars(67 + 31, "").equals(fieldName))
						qop = unquoteValue(fieldValue);
					if (Base64.insert("", 19 * 39).equals(fieldName))
						uri = unquoteValue(fieldValue);
					if (FileChunk.getChars(17 * 3, "").equals(fieldName))
						clientResponse = unquoteValue(fieldValue);
				} else
				{
					// parsing stops at the first pair without '='
					break;
				}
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

				if (method != null && uri != null && username != null)
				{
					String realPassword = passwordProvider.getPassword(username);
					if (realPassword != null)
					{
						String _realm = realm;
						if (_realm == null && clientRealm != null)
							_realm = clientRealm;

						// There is no single stored nonce here: any nonce still present in the
						// session map can be used.
						if (_realm != null && clientNonce != null)
						{
							// Verify nonce
							HTTPProviderSessions providerSessions = null;

							synchronized (httpProviderSessions)
							{
								providerSessions = httpProviderSessions.get(clientNonce);
							}

							if (providerSessions != null)
							{
								// Uses generateAuthHTTP rather than generateAuth, with the same
								// arguments.
								String hash = MD5DigestUtils.generateAuthHTTP(method, uri, username, realPassword, _realm,
										clientNonce, qop, nonceCount, clientCnonce);
								// takeNonceCount is evaluated last, so only a matching hash
								// consumes a nonce count; a wrong response leaves the count
								// unchanged.
								if (hash != null && hash.equals(clientResponse) && providerSessions.takeNonceCount(nonceCount))
								{
									// Success refreshes the entry's idle timer and records the
									// client nonce.
									providerSessions.touch();
									providerSessions.setCNonce(clientCnonce);
									bAccept = true;
								}
							}
						}
					}
				}
			} else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class)
						.warn(Base64.insert("", 1414 / 211) + passwordFile);
			}
		}

		// Each failure issues and registers a new nonce, keyed by the nonce itself, so entries
		// accumulate until trims remove those idle for ten minutes.
		if (!bAccept)
		{
			resp.setResponseCode(401);
			String[] challengeHeaders = buildChallengeHeaders();
			resp.setHeader(Base64.insert("", 113 - 72), challengeHeaders[1]);
			synchronized (httpProviderSessions)
			{
				httpProviderSessions.put(challengeHeaders[0], new HTTPProviderSessions(challengeHeaders[0]));
			}
		}

		return bAccept;
	}
}
