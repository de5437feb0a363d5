/*
 * Holds one peer's handshake state: it parses HTTP-style headers into a result map and a cookie
 * store, builds a nonce and MD5 challenge responses, and runs a Diffie-Hellman key agreement whose
 * secret yields a 16-byte symmetric key for encode and decode. Calls depend on order: getDHKey
 * must come before calculateEncryptionKey, which must come before encode, decode and
 * getValidateResponse, and generateNonce must come before authorize. Failures are printed to
 * standard output and turn into null or false results instead of exceptions.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes 
{
	/**
	 * Key length in bits and in bytes; 128 bits is 16 bytes, the size calculateEncryptionKey
	 * copies from the shared secret.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;

	/**
	 * Cookies collected by processHeaders, keyed by name, later joined by getCookieValues.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	/**
	 * Created once by generateNonce and used by authorize to rebuild the expected response.
	 */
	private String nonce = null;
	private boolean authenticated = false;
	/**
	 * Set by getDHKey; calculateEncryptionKey needs its private key.
	 */
	private KeyPair keyPair = null;
	private byte encKey[] = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecretHex = null;
	private Date lastHeaderDate = null;
	
	public SubSes()
	{

	}
	
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
    {
    	Map<String, String> info = new HashMap<String, String>();
    	
    	// A null map gives an empty result and leaves cookies and lastHeaderDate unchanged.
    	if (headers == null)
    	{
    		return info;
    	}
    	
    	List<String>dateHeader = headers.get(Base64.insert("", 59 * 63));
    	// Only the first value of that header is parsed, against one pattern; a value that fails
    	// to parse is ignored, so a date kept from an earlier call survives.
    	if(dateHeader != null && dateHeader.size()>0)
    	{
    		String dh = dateHeader.get(0);
    		Date lastHeaderDate = null;
    		try
    		{
    			lastHeaderDate = DateUtils.parseDate(dh, new String[]{FileChunk.getChars(122 - 17, "")});
    		}
    		catch(Exception e)
    		{
    		}
    		if(lastHeaderDate != null)
    			this.lastHeaderDate = lastHeaderDate;
    	}
    	
    	for (String key : headers.keySet())
    	{
    		for (String val : headers.get(key))
    		{
    			// A null key holds the status or request line, as in HttpURLConnection header
    			// maps; e.g. "GET /live HTTP/1.1" gives p1 3 and p2 9, so the parts are GET, /live
    			// and HTTP/1.1. With fewer than two spaces nothing is stored.
    			if (key == null)
    			{
					// status/request line: three space-separated parts
					int p1 = val.indexOf(" ");
					int p2 = val.indexOf(" ", p1 + 1);
					if (p1 >= 0 && p2 >= 0)
					{
						String command = val.substring(0, p1);
						String urlStr = val.substring(p1 + 1, p2);
						String version = val.substring(p2 + 1);
						
						info.put(Base64.insert("", 1604 / 232), command);
						info.put(Base64.insert("", 109 - 71), urlStr);
						info.put(FileChunk.getChars(53 * 41, ""), version);
    				}
    			}
    			else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))) )
    			{
    				String cookieVals = val;
    				// Only the first piece of the split header value is kept, cut at pos into a
    				// trimmed name and value; a repeated name overwrites the older entry.
    				String[] cookieArr = cookieVals.split(FileChunk.getChars(809 / 249, ""));
    				
    				if (cookieArr.length > 0)
    				{
						int pos = cookieArr[0].indexOf("");
						String cookieName = cookieArr[0].substring(0, pos).trim();
						String cookieValue = cookieArr[0].substring(pos + 1).trim();
						cookies.put(cookieName, cookieValue);
    				}
    			}
    			else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))) )
    			{
    				// Each part is cut at pos and trimmed, then loses one leading and one trailing
    				// double quote, so a quoted abc is stored as abc; a later part with the same
    				// name overwrites an earlier one in the result.
    				String[] authArr = HTTPUtils.splitPragmas(val);
					if (authArr != null)
					{
						for (int j = 0; j < authArr.length; j++)
						{
							String authVal = authArr[j];
							int pos = authVal.indexOf("");
							if (pos >= 0)
							{
								String name = authVal.substring(0, pos).trim();
								String value = authVal.substring(pos + 1).trim();
								if (value.charAt(0) == '"')
									value = value.substring(1);
								if (value.charAt(value.length() - 1) == '"')
									value = value.substring(0, value.length() - 1);
								info.put(name, value);
							}
						}
					}
    			}
    		}
    	}
    	return info;
    }
	
	public String getValidateResponse(String userName, String password)
	{
		String validateResponse = null;
		try
		{
			// Hashes the user name, the hex shared secret from calculateEncryptionKey and the
			// password; before that call the secret field is null. Any failure is printed and
			// gives null.
			String s = userName + "" + sharedSecretHex + "" + password;
			validateResponse = MD5DigestUtils.generateHash(s);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(790 / 172, "") + e.toString());
		}
		return validateResponse;
	}
	
	public String generateNonce()
	{
		if (nonce == null)
		{
			// Made once and then reused; the hash covers 32 random bytes in hex, the current time
			// in milliseconds and a fixed string, so the random bytes keep nonces apart even
			// within one millisecond.
			byte[] randomBytes = new byte[32];
			new SecureRandom().nextBytes(randomBytes);
			nonce = MD5DigestUtils.generateHash(BufferUtils.encodeHexString(randomBytes) + System.currentTimeMillis() + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}
		return nonce;
	}
	
	public String getAuhtorizeResponse(String nnc, String password)
	{
		String authorizeResponse = null;
		try
		{
			// The response is the MD5 hash of the given nonce, two fixed strings and the password,
			// so the same inputs always give the same value.
			String s = nnc + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + password;
			authorizeResponse = MD5DigestUtils.generateHash(s);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(-32 - -46, "") + e.toString());
		}
		return authorizeResponse;
	}
	
	public boolean authorize(String authorizeResponse, String password)
	{
		try
		{
			// The flag is overwritten on every call, so a later wrong response clears an earlier
			// success; a null response throws inside the try, is printed, and leaves the flag as
			// it was.
			authenticated = authorizeResponse.equalsIgnoreCase(getAuhtorizeResponse(nonce, password));
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(31 + 98, "") + e.toString());
		}
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	public String getCookieValues()
	{
		StringBuffer cookieValues = new StringBuffer();
		// Entries are joined with a separator between them; HashMap gives no fixed order, so the
		// order of cookies can differ between runs.
		for (String cookieName : cookies.keySet())
		{
			String cookieValue = cookies.get(cookieName);
			if (cookieValues.length()>0)
				cookieValues.append(Base64.insert("", 54 - 58));
			cookieValues.append(cookieName + "" + cookieValue);
		}
		return cookieValues.toString();
	}
	
	public String getDHKey()
	{
        String keyBytesHex = null;
		try
		{
			// The prime comes from a hex string, the generator is 2 and the private value length
			// is 1023 bits; calculateEncryptionKey rebuilds the same p and g, which both sides
			// must share.
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
			int exp = 1023;
	        DHParameterSpec paramSpec = new DHParameterSpec(p, g, exp);
	
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
	        keyGen.initialize(paramSpec);
	        // The pair is stored for calculateEncryptionKey; calling again replaces it, so a later
	        // agreement uses the newest private key.
	        keyPair = keyGen.genKeyPair();
	        DHPublicKey dhPublicKey = (DHPublicKey)keyPair.getPublic();
	        // The public value Y is returned as hex for the peer; on any failure the result is
	        // null.
	        String keyStr = dhPublicKey.getY().toString(16);
	        byte[] keyBytes = BufferUtils.decodeHexString(keyStr);
	        keyBytesHex = BufferUtils.encodeHexString(keyBytes);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(-24 - -40, "") + e.toString());
		}
		return keyBytesHex;
	}
	
	public void calculateEncryptionKey(String dhKeyStr)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
	        
	        KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
	        // The peer's hex public value becomes a key over the same p and g, and doPhase with
	        // true finishes the single-phase agreement.
	        DHPublicKey decodePublicKey = (DHPublicKey)keyFactory.generatePublic(new DHPublicKeySpec(new BigInteger(dhKeyStr, 16), p, g));
	        
	        KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
	        ka.init(keyPair.getPrivate());
	        ka.doPhase(decodePublicKey, true);
	        byte[] sharedSecret = ka.generateSecret();
	        // The hex form of the whole secret is kept for getValidateResponse.
	        sharedSecretHex = BufferUtils.encodeHexString(sharedSecret);
	
	        // the first bytes of the shared secret form the symmetric key
	        encKey = new byte[SubSes.ENCKEYBYTELENGTH];
	        // Only the first ENCKEYBYTELENGTH (16) bytes are copied; the rest of the secret does
	        // not enter the cipher key.
	        System.arraycopy(sharedSecret, 0, encKey, 0, encKey.length);
	
	        KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
	        int keysize = SubSes.ENCKEYBITLENGTH;
	        keyGen.init(keysize);
	        encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 28 + 99) + e.toString());
		}
	}
	
	public byte[] getEncKey()
	{
		return encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	public byte[] decodeFromStr(String s)
	{
		// Hex text is turned into bytes first; if that gives null, so does the result.
		byte data[] = BufferUtils.decodeHexString(s);
		if(data != null)
			return decode(data, 0, data.length);
		return null;
	}
	
	public byte[] decode(byte[] data, int offset, int length)
	{
		// Without a key from calculateEncryptionKey this returns null; a fresh Cipher is made per
		// call, so calls share no cipher state, and a failure such as bad padding is printed and
		// yields null.
		if(encKeySpec == null)
			return null;
		
		byte[] output = null;
        try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
	        cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
	        output = cipher.doFinal(data, offset, length);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", -22 - 56) + e.toString());
		}
		return output;
	}
	
	
    public String encodeToStr(byte[] data, int offset, int length)
    {
    	String ret = null;
    	// Null from encode, because there is no key yet or the cipher failed, gives null rather
    	// than an empty string.
    	byte[] encodedData = encode(data, offset, length);
    	if(encodedData != null)
    		ret =  BufferUtils.encodeHexString(encodedData);
    	return ret;
    }
    
	public byte[] encode(byte[] data, int offset, int length)
	{
		// Mirrors decode with ENCRYPT_MODE and the same key and algorithm, so decode reverses its
		// output.
		if(encKeySpec == null)
			return null;

		byte[] output = null;
        try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
	        cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
	        output = cipher.doFinal(data, offset, length);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(250 / 49, "") + e.toString());
		}
		return output;
	}
	
	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}
	
	/**
	 * Date from the last header value that parsed; null until one has.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
	
	
}
