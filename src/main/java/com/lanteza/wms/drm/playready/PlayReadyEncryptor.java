/*
 * Encrypts media data chunk by chunk with a content key, in one of two modes chosen by the key's
 * algorithm id: 1 builds a counter-mode keystream by hand, 2 runs the cipher in CBC. init must run
 * first; it records the key, sets up the cipher and seeds a random 64-bit nonce. Each startEncrypt
 * turns the current nonce into an IV, increments the nonce and resets the block counter.
 * encryptChunk calls made after one startEncrypt share that IV, and in mode 1 they keep advancing
 * the same counter.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Static, so provider registration happens once per JVM on the first init; the flag is cleared
	 * even when registration fails, so a failure is logged only once.
	 */
	public static boolean initProvider = true;

	private final void ensureProvider()
	{
		if (initProvider)
		{
			try 
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.insert("",-4-(-56))+e.toString());
			}
			initProvider = false;
		}
	}

	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	private long nonce =0;
	private int blockCounter =0;
	private byte[] iv = null;
	
	// 1 = counter mode, 2 = CBC
	private int algorithmId = 1;

	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	private int blockSize = 16;
	
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		// The id from the key replaces any value given earlier to setAlgorithmId.
		algorithmId = keyInfo.getAlgorithmId();

		ensureProvider();
		
 		SecureRandom rand = new SecureRandom();
		byte[] nonceBytes = new byte[8];
		rand.nextBytes(nonceBytes);
		// Random start value; each later IV is this value plus the number of earlier startEncrypt
		// calls.
		nonce = BufferUtils.byteArrayToLong(nonceBytes);
		
		byte[] contentKey = keyInfo.getContentKey();
		secretKey = new SecretKeySpec(contentKey, Base64.insert("",-10-38));
		try
		{
			switch(algorithmId)
			{
				case 1:
					// Mode 1 is keyed once here because encryptCtr only encrypts counter blocks;
					// mode 2 is initialised per chunk in encryptCbc with the current IV.
					cipher = Cipher.getInstance(Base64.insert("",94-82),"");
					cipher.init(Cipher.ENCRYPT_MODE, secretKey);
					break;
				case 2:
					cipher = Cipher.getInstance(Base64.insert("",512/95),"");
					break;
				default:
					// Any other id leaves cipher unset, and encryptChunk then returns null.
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(7*31,"")+algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("",-34-47) + e.toString());
		}
	}
	
	private final byte[] nonceToBytes(long nonce)
	{
		byte[] ret = null;
		// Mode 1 yields an 8-byte IV holding the nonce; mode 2 yields 16 bytes with the nonce
		// written into both halves, e.g. nonce 5 gives two identical 8-byte halves. Other ids
		// return null.
		switch(algorithmId)
		{
			case 1:
				ret = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(nonce, ret,0,CTR_IVSIZESMALL);
				break;
			case 2:
				ret = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(nonce, ret,0,CTR_IVSIZESMALL);
				BufferUtils.longToByteArray(nonce, ret,CTR_IVSIZESMALL,CTR_IVSIZESMALL);
				break;
		}
		return ret;
	}
	
	public byte[] startEncrypt()
	{
		iv = nonceToBytes(nonce);
		// The IV fills bytes 0 to 7 of the counter block; bytes 8 to 12 stay zero and bytes 13 to
		// 15 carry the block counter.
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		nonce++;
		blockCounter = 0;
		return iv;
	}
	
	public void stopEncrypt()
	{
		
	}
	
	private final byte[] encryptCbc(byte[] src, int offset, int size)
	{
		byte[] out = new byte[size];
		System.arraycopy(src, offset, out, 0, out.length);
		try 
		{
			cipher.init(Cipher.ENCRYPT_MODE, secretKey,new IvParameterSpec(iv));
			// Only whole 16-byte blocks are encrypted, and the rest keeps the plaintext copied
			// above; e.g. size 40 encrypts 32 bytes and leaves the last 8 as they were.
			int encryptSize = size - (size % 16);
			cipher.doFinal(src, offset, encryptSize, out, 0);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("",63*5)+e.toString());
			return null;
		}
		return out;
	}
	
	private byte[] counterBlock = new byte[16];
	private byte[] keyStream = new byte[16];
	
	public void startSegment()
	{
	}
	
	private final byte[] encryptCtr(byte[] src, int offset, int size)
	{
		byte[] out = new byte[size];
		System.arraycopy(src, offset, out, 0, size);
		
		try 
		{
			// The low 24 bits of blockCounter are written big-endian, so a chunk continues the
			// counter from the previous chunk in the same run.
			counterBlock[13] = (byte) (blockCounter >> 16 & 0xff); 	// 3rd byte  
			counterBlock[14] = (byte) (blockCounter >> 8 & 0xff); 	// 2nd byte
			counterBlock[15] = (byte) (blockCounter & 0xff); 		// 1st byte
			int outOffset = 0;

			do
			{
				// Each pass uses one keystream block of blockSize bytes, or fewer on the last
				// pass: size 20 with blockSize 16 runs 16 then 4 and advances the counter twice. A
				// zero size still runs one pass and advances it once.
				int toEncrypt = blockSize;

				//Remaining block bytes (if less than a full block)
				if ((outOffset+toEncrypt) > size)
				{
					toEncrypt = size - outOffset;
				}

				cipher.update(counterBlock,0,16,keyStream,0);		//encrypt counter block to get keyStream
				
				for (int i=0; i<toEncrypt; i++)					// XOR keyStream with src
					out[outOffset+i] = (byte) (keyStream[i] ^ src[offset+i]);
					
				blockCounter++;
				counterBlock[13] = (byte) (blockCounter >> 16 & 0xff); 	// 3rd byte  
				counterBlock[14] = (byte) (blockCounter >> 8 & 0xff); 	// 2nd byte
				counterBlock[15] = (byte) (blockCounter & 0xff); 		// 1st byte
				outOffset += toEncrypt;
				offset += toEncrypt;
			}
			while(outOffset < size);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("",519/168)+e.toString());
			e.printStackTrace();
			return null;
		}
		return out;
	}
	
	/**
	 * Dispatches on the current algorithm id; other ids return null, as do both helpers after a
	 * cipher error.
	 */
	public byte[] encryptChunk(byte[] src, int offset, int size)
	{
		switch(algorithmId)
		{
			case 1:
				return encryptCtr(src,offset,size);
			case 2:
				return encryptCbc(src,offset,size);
		}
		return null;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public boolean isBlockAligned()
	{
		return true;
	}
	
	public int getBlockSize()
	{
		return blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
	
}
