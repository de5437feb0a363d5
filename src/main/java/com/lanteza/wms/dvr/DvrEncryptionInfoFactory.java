/*
 * Rebuilds one encryption description from bytes laid out as a skipped version byte, a type byte,
 * then type-specific big-endian fields with 2-byte length prefixes. Type 2 yields a
 * PlayReadyKeyInfo and type 1 a CupertinoEncInfo; DvrEncryptionInfoHolder calls this once per
 * serialized entry.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;	
	
	
	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		return DvrEncryptionInfoFactory.deserialize(ByteBuffer.wrap(data));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer buff)
	{
		try
		{
			buff.get(); // version
			
			// Any type other than 1 or 2 falls through the switch and yields null.
			int encType = buff.get();
			switch(encType)
			{
				case 2: // PlayReady
				{
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					
					// Two 4-byte ints come first, then five length-prefixed fields in fixed order:
					// key id, seed, content key, checksum and license URL. Lengths are signed
					// shorts, so a length of zero or less leaves the field null and reads nothing.
					int algorithmId = buff.getInt();
					int ivLen = buff.getInt();
					
					short keyIdLen = buff.getShort();
					byte[] keyId = null;
					if (keyIdLen > 0)
					{
						keyId = new byte[keyIdLen];
						buff.get(keyId,0,keyIdLen);
					}

					short seedLen = buff.getShort();
					byte[] seed = null;
					if (seedLen > 0)
					{
						seed = new byte[seedLen];
						buff.get(seed,0,seedLen);
					}

					short keyLen = buff.getShort();
					byte[] contentKey = null;
					if (keyLen > 0)
					{
						contentKey = new byte[keyLen];
						buff.get(contentKey, 0, keyLen);
					}

					short csLen = buff.getShort();
					byte[] checksum = null;
					if (csLen > 0)
					{
						checksum = new byte[csLen];
						buff.get(checksum, 0, csLen);
					}
					
					short licenseLen = buff.getShort();
					String licenseURL = null;
					if (licenseLen > 0)
					{
						byte[] licenseURLData = new byte[licenseLen];
						buff.get(licenseURLData, 0, licenseLen);
						// The bytes become a String with the platform default charset.
						licenseURL = new String(licenseURLData);
					}
	            	
					keyInfo.setAlgorithmId(algorithmId);
					keyInfo.setIvLen(ivLen);
					keyInfo.setKeyId(keyId);
					keyInfo.setSeed(seed);
					keyInfo.setContentKey(contentKey);
					keyInfo.setChecksum(checksum);
					keyInfo.setLicenseURL(licenseURL);
					
					return keyInfo;
				}
				case 1: // HLS
				{ 
					String encMethod = null; 
					// Three length-prefixed fields follow in the order method, key URI, IV, while
					// the constructor below takes them as method, IV, key URI.
					short encMLen = buff.getShort();
					if (encMLen>0)
					{
						byte[] encMethodData = new byte[encMLen];
						buff.get(encMethodData, 0, encMLen);
						encMethod = new String(encMethodData);
					}
					
	            	String keyURI = null;
	            	short keyURILen = buff.getShort();
	            	if (keyURILen>0)
	            	{
						byte[] keyURIData = new byte[keyURILen];
						buff.get(keyURIData, 0, keyURILen);
						keyURI = new String(keyURIData);
	            	}
	            	
					byte[] ivData = null;
					short ivLen = buff.getShort();
					if (ivLen>0)
					{
						ivData = new byte[ivLen];
						buff.get(ivData, 0, ivLen);
					}
					
					return new CupertinoEncInfo(encMethod, ivData, keyURI);
				}
			}
		}
		catch(Exception e)
		{
			// A short buffer raises BufferUnderflowException, which is logged here so the caller
			// gets null rather than an exception.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 315)+e.toString());
			e.printStackTrace();
		}
		return null;
	}
}
