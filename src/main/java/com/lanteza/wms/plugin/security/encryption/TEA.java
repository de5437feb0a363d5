package com.lanteza.wms.plugin.security.encryption;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

/*
 * TEA block cipher (64 bit blocks, 128 bit key, 32 cycles). The text to decrypt is hex; the key is the
 * first 16 bytes of the key text (zero padded); trailing zero padding of the result is dropped.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;

	public static String decrypt(String data, String key)
	{
		int[] k = new int[4];
		byte[] keyBytes = new byte[16];
		byte[] keyText = key.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(keyText, 0, keyBytes, 0, Math.min(keyText.length, 16));
		for (int i = 0; i < 4; i++)
			k[i] = BufferUtils.byteArrayToInt(keyBytes, i * 4, 4);

		byte[] bytes = BufferUtils.decodeHexString(data);
		for (int pos = 0; pos + 8 <= bytes.length; pos += 8)
		{
			int v0 = BufferUtils.byteArrayToInt(bytes, pos, 4);
			int v1 = BufferUtils.byteArrayToInt(bytes, pos + 4, 4);
			int sum = DELTA * 32;
			for (int i = 0; i < 32; i++)
			{
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			BufferUtils.intToByteArray(v0, bytes, pos, 4);
			BufferUtils.intToByteArray(v1, bytes, pos + 4, 4);
		}

		int len = bytes.length;
		while (len > 0 && bytes[len - 1] == 0)
			len--;
		return new String(bytes, 0, len, StandardCharsets.UTF_8);
	}
}
