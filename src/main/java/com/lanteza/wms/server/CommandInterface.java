/*
 * Handles decoded command-interface requests on a MINA session: it optionally authenticates each
 * request, picks a command by a lowercased query parameter, runs it, and writes the response back.
 * Authentication hashes the request line fields, one date-bearing header, the content length and
 * the server's admin GUID into a hex digest. That digest must equal the second token of another
 * header. A 16-byte key derived from the GUID and digest then decrypts the request body and
 * encrypts the response body. validateRequest stores the key on the response so that
 * messageReceived can encrypt after the command runs.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";
	/**
	 * Default allowed clock difference in milliseconds (60 seconds) between the request's date
	 * header and server time.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60000;
	
	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	private boolean checkAuth = true;
	
	/**
	 * FastDateFormat is thread-safe, so this single instance can be shared by every call to
	 * getHTTPDate; it formats in GMT using the default locale from SystemUtils.
	 */
	private FastDateFormat httpDateFormat = FastDateFormat.getInstance(Base64.insert("", 47 * 59), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	public CommandInterface(IServer server)
	{
		this.server = server;
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		WMSProperties props = this.server.getProperties();
		// The current field value is passed as the fallback, so the constant defaults stay in
		// force when the properties give nothing else.
		messageDateTolerance = props.getPropertyInt(FileChunk.getChars(48 - 59, ""),messageDateTolerance);
		checkAuth = props.getPropertyBoolean(FileChunk.getChars(-13 - 57, ""),checkAuth);
	}

	public void sessionCreated(IoSession session)
	{
	}

	public void sessionOpened(IoSession session)
	{
		// MINA takes idle time in seconds, so this is 10 seconds; sessionIdle does nothing, so the
		// idle event has no effect here.
		session.setIdleTime(IdleStatus.BOTH_IDLE, 10000/1000);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}
	
	public String getHTTPDate()
	{
		return httpDateFormat.format(new Date()) + Base64.insert("", 265 / 65);
	}
	
	/**
	 * Returns the first 16 bytes of a hash of adminGUID followed by digest, which serves as the
	 * cipher key, or null if hashing fails; a hash shorter than 16 bytes makes arraycopy throw,
	 * which is caught and also yields null.
	 */
	private static byte[] computeDigest(String adminGUID,String digest)
	{
		byte[] digestOut = null;
		
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.insert("", 540 / 151));
			digest = adminGUID + "" + digest;
			byte[] digestIn = md.digest(digest.getBytes(FileChunk.getChars(45 * 49, "")));
			if (digestIn != null)
			{
				digestOut = new byte[16];
				System.arraycopy(digestIn, 0, digestOut, 0, digestOut.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(3 - -44, "") + e.toString());
		}
		
		return digestOut;
	}
	
	/**
	 * Hashes input and returns it hex-encoded, or null when the algorithm or charset lookup
	 * throws.
	 */
	private static String hexDigest(String input)
	{
		String hexDigest = null;
		byte byteDigest[] = null;

		try
		{
			MessageDigest md = MessageDigest.getInstance(FileChunk.getChars(15 * 39, ""));
			byteDigest = md.digest(input.getBytes(Base64.insert("", 15 * 29)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(-21 - -36, "") + e.toString());
		}

		if (byteDigest != null)
		{
			hexDigest = BufferUtils.encodeHexString(byteDigest);
		}

		return hexDigest;
	}
	
	public static String httpDate()
	{
		// A new SimpleDateFormat is built on each call because SimpleDateFormat is not
		// thread-safe; Locale.US keeps day and month names stable across server locales.
		SimpleDateFormat dateFormat = new SimpleDateFormat(FileChunk.getChars(-56 - 19, ""), Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone(FileChunk.getChars(44 - 11, "")));
		return dateFormat.format(new Date()) + FileChunk.getChars(64 + 114, "");
	}
	
	/**
	 * Returns null, after logging, when the string does not match the pattern; validateRequest
	 * treats null as a failed check.
	 */
	public static Date parseHTTPDate(String date)
	{
		Date newDate = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat(FileChunk.getChars(59 * 39, ""), Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone(FileChunk.getChars(1334 / 241, "")));
		
		try
		{
			newDate = dateFormat.parse(date);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.insert("", 41 * 37) + date + FileChunk.getChars(44 + 104, "") + e.toString());
		}
		
		return newDate;
	} 
	
	/**
	 * Returns null on any failure, such as a key length the cipher rejects or a body that is not
	 * valid ciphertext; the caller then fails validation.
	 */
	private static byte[] decrypt(byte[] key,byte[] input)
	{
		byte[] result = null;
		try
		{
		    SecretKeySpec skeySpec = new SecretKeySpec(key,Base64.insert("", 39 * 35));
		    Cipher cipher = Cipher.getInstance(FileChunk.getChars(47 + 49, ""));
		    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		    result = cipher.doFinal(input);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(23 * 11, "") + e.toString());
		}
		return result;
	}
	
	/**
	 * Mirror of decrypt with the same null-on-failure rule; the response is then sent with its
	 * body unchanged.
	 */
	private static byte[] encrypt(byte[] key,byte[] input)
	{
		byte[] result = null;
		try
		{
		    SecretKeySpec skeySpec = new SecretKeySpec(key,Base64.insert("", -50 - -4));
		    Cipher cipher = Cipher.getInstance(Base64.insert("", 1008 / 242));
		    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		    result = cipher.doFinal(input);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(7 * 61, "") + e.toString());
		}
		return result;
	}
	
	/**
	 * Returns true only when every required field is present, the date is within tolerance, the
	 * digest matches, and, for a non-empty body, the body decrypts; any missing piece or exception
	 * gives false.
	 */
	private final boolean validateRequest(CommandInterfaceRequestMessage httpRequest,CommandInterfaceResponseMessage httpResponse)
	{
		boolean valid = false;
		
		try
		{
			String adminGUID = ((Server)server).getAdminGUID();

			if (adminGUID == null)
				return valid;

			String requestMethod = httpRequest.getMethod();

			if (requestMethod == null)
				return valid;
			
			String requestPath = httpRequest.getPath();
			
			if (requestPath == null)
				return valid;

			String protocol = httpRequest.getProtocolStr();

			if (protocol == null)
				return valid;

			String date = httpRequest.getHeader(Base64.insert("", 393 / 74));

			if (date == null)
				return valid;

			long contentLength = httpRequest.getContentLength();
			Date clientTimeDate = parseHTTPDate(date);

			if (clientTimeDate == null)
				return valid;

			// Example: with the default tolerance of 60000, a client date 90 seconds off gives
			// 90000 > 60000 and the request is rejected; a tolerance of zero or less skips this
			// check.
			long serverTimeOffset = Math.abs(new Date().getTime() - clientTimeDate.getTime());
			if (this.messageDateTolerance > 0 && serverTimeOffset > this.messageDateTolerance)
				return valid;
			
			// Each field goes on its own line in a fixed order, e.g. method, path, protocol, date,
			// length, GUID; the client must build the same string for the digests to match.
			String validationString = requestMethod + "\n" + requestPath + "\n" + protocol + "\n" + date + "\n" + contentLength + "\n" + adminGUID;
			String digest = hexDigest(validationString);
			byte[] encryptionKey = computeDigest(adminGUID, digest);
			
			// The key is stored before the auth header is checked, so any body placed on this
			// response is encrypted later even when validation fails.
			if (httpResponse != null)
				httpResponse.setEncryptionKey(encryptionKey);
			
			String authHeader = httpRequest.getHeader(Base64.insert("", 10 - -41));

			if (authHeader == null)
				return valid;

			// The first token is not checked; only the second token must equal the hex digest
			// exactly, case included.
			String[] authParts = authHeader.trim().split(" ");
			if (authParts.length < 2 || !authParts[1].equals(digest))
				return valid;

			boolean decryptValid = true;
			// A request with content length zero or less is valid once the digest matches; a
			// positive length requires a body that decrypts, and the decrypted bytes replace the
			// encrypted body for the command to read.
			if (contentLength > 0)
			{
				decryptValid = false;
				if (encryptionKey != null)
				{
					byte[] body = httpRequest.getBody();
					if (body != null)
					{
						byte[] decryptedBody = decrypt(encryptionKey, body);
						if (decryptedBody != null)
						{
							httpRequest.setBody(decryptedBody);
							decryptValid = true;
						}
					}
				}
			}
			valid = decryptValid;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(53 * 53, "") + e.toString());
		}

		return valid;
	}
	
	public void messageReceived(IoSession session, Object message)
	{
		// Other message types get no response at all.
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;
		
		CommandInterfaceRequestMessage httpRequest = (CommandInterfaceRequestMessage) message;
		CommandInterfaceResponseMessage httpResponse = null;
		
		httpRequest.setIoSession(session);
		
		httpResponse = new CommandInterfaceResponseMessage();
		
		// With checkAuth off, no key is set, so the response body is written without encryption.
		if (checkAuth && !validateRequest(httpRequest, httpResponse))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.insert("", 687 / 124));
			httpResponse.setResponseCode(404);
		}
		else
		{
			// process request
			String queryAction = httpRequest.getQueryParam(FileChunk.getChars(16 + 25, ""));
			if (queryAction == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.insert("", 45 * 25));
				httpResponse.setResponseCode(404);
			}
			else
			{
				// Lowercasing means commands must be registered under lowercase action names to be
				// found.
				queryAction = queryAction.toLowerCase();

				ICommandInterfaceCommand command = commandHandler.getCommand(queryAction, httpRequest);

				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.getChars(45 * 17, "") + queryAction);
					httpResponse.setResponseCode(404);
				}
				else
				{
					try
					{
						command.invoke(httpRequest, httpResponse);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.insert("", 32 - 13) + e.toString());
						httpResponse.setResponseCode(500);
					}
				}
			}
		}
		
		// Encryption happens after the command has set the body, using the key validateRequest
		// placed on the response; if either is missing, the body is sent as is.
		if (httpResponse != null)
		{
			byte[] response = httpResponse.getBody();
			byte[] key = httpResponse.getEncryptionKey();
			if (response != null && key != null)
			{
				byte encrypted[] = encrypt(key,response);
				if (encrypted != null)
					httpResponse.setBody(encrypted);
			}
			try
			{
				session.write(httpResponse);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.insert("", 61 * 47) + e.toString());
			}
		}
	}
	
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any exception raised while handling the session ends the connection.
		session.close();
	}
	
	
	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}
	
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}

}
