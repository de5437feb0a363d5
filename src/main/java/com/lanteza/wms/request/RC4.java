package com.lanteza.wms.request;

/*
 * RC4 stream cipher (encrypting and decrypting are the same step).
 */
public class RC4
{
	private byte[] sbox = new byte[256];
	private int pos = 0;
	private int acc = 0;

	public void setKey(byte[] key, int offset, int keyStreamLen)
	{
		for (int i = 0; i < 256; i++)
			sbox[i] = (byte)i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			j = (j + (sbox[i] & 0xFF) + key[offset + (i % keyStreamLen)]) & 0xFF;

			// swap sbox
			byte temp = sbox[j];
			sbox[j] = sbox[i];
			sbox[i] = temp;
		}
	}

	public void encrypt(byte[] data, int offset, int len)
	{
		byte temp;
		int end = offset + len;
		do
		{
			// increment pos
			pos = (pos + 1) & 0xFF;
			// calculate acc
			acc = (acc + sbox[pos]) & 0xFF;
			// swap sbox
			temp = sbox[acc];
			sbox[acc] = sbox[pos];
			sbox[pos] = temp;

			// stream ^ data
			data[offset] = (byte)(data[offset] ^ sbox[(sbox[pos] + sbox[acc]) & 0xFF]);
		}
		while (++offset < end);
	}
}
