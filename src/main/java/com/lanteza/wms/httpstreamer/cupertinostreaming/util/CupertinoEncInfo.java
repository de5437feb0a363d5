package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES-128 key of a Cupertino (HLS) stream: the key (as hex and as bytes) and the URL its players
 * fetch it from. Encryption type 1 in a DVR store.
 */
public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	/**
	 * Type byte written after the version by serialize. getEncryptionType also reports it.
	 */
	public static final int ENCRYPTIONTYPE = 1;

	private String encKey = null;
	private byte[] encKeyBytes = null;
	private String encUrl = null;
	private boolean internal = false;

	public CupertinoEncInfo()
	{
	}

	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	/**
	 * @return true when it holds both a key and the URL the key is served from
	 */
	public boolean isValid()
	{
		// The key bytes are not checked. A key string and a URL are enough.
		return encKey != null && encUrl != null;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	/**
	 * @param internal true when the key was made by the server (served from its own key URL)
	 */
	public void setInternal(boolean internal)
	{
		// internal is copied by clone but left out of equals, hashCode and the serialized form.
		this.internal = internal;
	}

	public int getEncryptionType()
	{
		return ENCRYPTIONTYPE;
	}

	private static int length(String str)
	{
		// Counts bytes in the platform default charset, the encoding serialize writes with.
		return str == null ? 0 : str.getBytes().length;
	}

	public int getSerializeSize()
	{
		// Version and type bytes, then a 2 byte length before each field. Example: key "ab", URL
		// "k" and 16 key bytes give 1+1+2+2+2+1+2+16 = 27.
		return 1 + 1 + 2 + length(encKey) + 2 + length(encUrl) + 2 + (encKeyBytes == null ? 0 : encKeyBytes.length);
	}

	public byte[] serialize()
	{
		byte[] serializeData = new byte[getSerializeSize()];
		serialize(serializeData, 0);
		return serializeData;
	}

	/**
	 * Writes version, type, then the hex key, the key URL and the key bytes, each after a 2 byte length
	 * (read back by DvrEncryptionInfoFactory into the constructor's three arguments).
	 */
	public int serialize(byte[] serializeData, int pos)
	{
		serializeData[pos++] = 1;
		serializeData[pos++] = ENCRYPTIONTYPE;
		// A null field is written as length 0, so once read back, null and empty look the same.
		pos = serializeBytes(encKey == null ? null : encKey.getBytes(), serializeData, pos);
		pos = serializeBytes(encUrl == null ? null : encUrl.getBytes(), serializeData, pos);
		pos = serializeBytes(encKeyBytes, serializeData, pos);
		return pos;
	}

	private static int serializeBytes(byte[] data, byte[] serializeData, int pos)
	{
		int len = data == null ? 0 : data.length;
		// Each field must be under 65536 bytes to fit its 2 byte length.
		BufferUtils.intToByteArray(len, serializeData, pos, 2);
		pos += 2;
		if (len > 0)
			System.arraycopy(data, 0, serializeData, pos, len);
		return pos + len;
	}

	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.encKey = encKey;
		// The clone gets its own copy of the key bytes. The strings are immutable and shared.
		encInfo.encKeyBytes = encKeyBytes == null ? null : encKeyBytes.clone();
		encInfo.encUrl = encUrl;
		encInfo.internal = internal;
		return encInfo;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof CupertinoEncInfo))
			return false;
		CupertinoEncInfo other = (CupertinoEncInfo)obj;
		return equals(encKey, other.encKey) && equals(encUrl, other.encUrl) && Arrays.equals(encKeyBytes, other.encKeyBytes);
	}

	private static boolean equals(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode()
	{
		// Built from the same three fields that equals compares, so equal objects hash alike.
		return Arrays.hashCode(new Object[]{encKey, encUrl}) ^ Arrays.hashCode(encKeyBytes);
	}

	private static Cipher repeaterCipher(int mode, String sharedSecret, byte[] iv) throws Exception
	{
		// The AES-128 key is the first 16 bytes of the SHA-256 of the secret's UTF-8 bytes. Both
		// directions must derive it this way.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(sharedSecret.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	/**
	 * Encrypts a repeater payload with the repeater shared secret: a random 16 byte IV, then the AES-128-CBC cipher text.
	 * @return the encrypted payload, null on error
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] data, String sharedSecret)
	{
		try
		{
			byte[] iv = new byte[16];
			// A fresh IV on each call, so the same payload encrypts differently each time. The IV
			// travels in front of the cipher text.
			new SecureRandom().nextBytes(iv);
			byte[] enc = repeaterCipher(Cipher.ENCRYPT_MODE, sharedSecret, iv).doFinal(data);
			// Example: padding turns a 16 byte payload into 32 bytes of cipher text, so 48 bytes
			// come back.
			byte[] ret = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, ret, 0, iv.length);
			System.arraycopy(enc, 0, ret, iv.length, enc.length);
			return ret;
		}
		catch (Exception e)
		{
			// Errors, a null secret among them, are logged and give null.
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(e.toString());
		}
		return null;
	}

	/**
	 * Decrypts a payload made by repeaterKeyToEncryptionKey with the same shared secret.
	 * @return the payload, null on error (wrong secret or damaged data)
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] data, String sharedSecret)
	{
		try
		{
			// The first 16 bytes are the IV written by repeaterKeyToEncryptionKey. The rest is
			// cipher text.
			byte[] iv = Arrays.copyOfRange(data, 0, 16);
			// Data of 16 bytes or fewer throws. Like a padding failure, it is logged and gives
			// null.
			return repeaterCipher(Cipher.DECRYPT_MODE, sharedSecret, iv).doFinal(data, 16, data.length - 16);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(e.toString());
		}
		return null;
	}
}
