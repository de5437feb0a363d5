/*
 * Holds one PlayReady key's material and header settings, and renders them three ways: a WRM
 * header string, a binary protection header built from that string, and a length-prefixed byte
 * record for DVR storage. Fields are filled through the setters or by PlayReadyUtils.parseKeyFile.
 * getProtectionHeaderBytes calls getWRMHeaderStr, so both reflect the current field values at the
 * time of the call. Only the custom-attribute map is guarded, by locking on the map itself; the
 * other fields have no synchronization.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";

	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR	 = 1;
	public static final int ALGORITHMID_CBC	 = 2;
	
	/**
	 * Defaults to CTR, so a new object already passes the algorithm check in isComplete.
	 * ALGORITHMID_NONE has to be set explicitly.
	 */
	int algorithmId = ALGORITHMID_CTR;
	byte[] keyId = null;
	byte[] seed = null;
	byte[] contentKey = null;
	byte[] checksum = null;
	String licenseURL = null;
	
	/**
	 * Written into the serialized record by serialize but not used anywhere else in this class.
	 */
	private int ivLen = 16;
	
	/**
	 * Every access in this class locks on this map. Readers get copies or single values, never the
	 * map itself.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	/**
	 * The namespace and version start from library-built strings, not from the WRMHEADER_
	 * constants. Both are inserted verbatim into getWRMHeaderStr.
	 */
	private String wrmHeaderXMLNS = FileChunk.getChars(755 / 223, "");
	private String wrmHeaderVersion = FileChunk.getChars(-4 - 23, "");

	/**
	 * When null, getWRMHeaderStr leaves the DSID fragment out of the header.
	 */
	private String wrmDSID = null;
	
	public PlayReadyKeyInfo()
	{}

	@Override
	public String toString()
	{
		// Lists the key id, content key and checksum (each in hex and in Base64), the license URL,
		// the algorithm id and the seed. A placeholder replaces any null array.
		StringBuffer sbTmp = new StringBuffer();
		sbTmp.append(FileChunk.getChars(17 * 5, ""));
		sbTmp.append(Base64.insert("", -22 - 28) + getKeyIdAsString() + Base64.insert("", 31 * 43));
		sbTmp.append(FileChunk.getChars(-9 - 63, "") + (contentKey == null ? Base64.insert("", 51 * 7) : BufferUtils.encodeHexString(contentKey)) + FileChunk.getChars(994 / 223, ""));
		sbTmp.append(FileChunk.getChars(20 + 4, "") + (contentKey == null ? FileChunk.getChars(82 - 48, "") : Base64.encodeBytes(contentKey)) + Base64.insert("", -63 - -25));
		sbTmp.append(FileChunk.getChars(26 + 46, "")  + (checksum == null ? Base64.insert("", 100 + 60) : BufferUtils.encodeHexString(checksum)) + Base64.insert("", 37 * 49));
		sbTmp.append(Base64.insert("", -64 - -4)  + (checksum == null ? Base64.insert("", -56 - 1) : Base64.encodeBytes(checksum)) + FileChunk.getChars(46 - -37, ""));
		sbTmp.append(Base64.insert("", 755 / 121)  + licenseURL + Base64.insert("", 97 + 94));		
		sbTmp.append(FileChunk.getChars(37 * 35, "")  + algorithmId + Base64.insert("", 236 / 43));
		sbTmp.append(FileChunk.getChars(53 * 25, "")  + (seed == null ? FileChunk.getChars(19 + 74, "") : BufferUtils.encodeHexString(seed)) + "");
		sbTmp.append("");
		return sbTmp.toString();
	}

	public boolean isComplete()
	{
		// The key id and seed are not required. Only the content key, checksum and license URL
		// must be present, and the algorithm must not be NONE.
		return (contentKey != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null);
	}
	
	/**
	 * A 16-byte id gives 32 hex digits, which are cut into 8-4-4-4-12 GUID groups. Ids of any
	 * other length are returned as plain uppercase hex, and a null id gives an empty string.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String tmpKeyId = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (tmpKeyId.length() == 32)
			tmpKeyId = tmpKeyId.substring(0, 8) + ""
						+ tmpKeyId.substring(8, 12) + ""
						+ tmpKeyId.substring(12, 16) + ""
						+ tmpKeyId.substring(16, 20) + ""
						+ tmpKeyId.substring(20);
		
		return tmpKeyId;
	}

	/**
	 * Same formatting as the static overload, applied to this object's keyId.
	 */
	public String getKeyIdAsString()
	{
		String tmpKeyId = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (tmpKeyId.length() == 32)
			tmpKeyId = tmpKeyId.substring(0, 8) + ""
						+ tmpKeyId.substring(8, 12) + ""
						+ tmpKeyId.substring(12, 16) + ""
						+ tmpKeyId.substring(16, 20) + ""
						+ tmpKeyId.substring(20);
		
		return tmpKeyId;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	public String getWRMHeaderStr()
	{
		String checksumStr = checksum == null ? "" : Base64.encodeBytes(checksum);
		
		String licenseUrl = licenseURL == null ? "" : licenseURL;
		
		// With no key id, the header still declares a key length of 16.
		int keyIdLength = keyId == null ? 16 : keyId.length;
		String keyIdBase64 = "";
		if (keyId != null)
		{
			// reorder the first 8 bytes into GUID byte order
			byte[] keyId2 = new byte[keyId.length];
			// Works on a copy so the stored keyId is left unchanged. Example: bytes 00 01 02 03 04
			// 05 06 07 become 03 02 01 00 05 04 07 06, and bytes 8-15 stay as they are. Ids that
			// are not 16 bytes long are encoded without reordering.
			System.arraycopy(keyId, 0, keyId2, 0, keyId.length);
			if (keyId.length == 16)
			{
				keyId2[0] = keyId[3];
				keyId2[1] = keyId[2];
				keyId2[2] = keyId[1];
				keyId2[3] = keyId[0];
				keyId2[4] = keyId[5];
				keyId2[5] = keyId[4];
				keyId2[6] = keyId[7];
				keyId2[7] = keyId[6];
			}
			keyIdBase64 = Base64.encodeBytes(keyId2);
		}
		
		String wrmCustomAttributeXMLNS2 = "";
		String wrmCustomAttributesStr = "";
		// The custom-attribute block, and its namespace, appear only when at least one attribute
		// exists. HashMap iteration order is unspecified, so attribute order in the header can
		// vary between runs.
		if (wrmCustomAttributes.size() > 0)
		{
			wrmCustomAttributeXMLNS2 = wrmCustomAttributeXMLNS; 
			wrmCustomAttributesStr = FileChunk.getChars(34 - -56, "") + wrmCustomAttributeXMLNS2 + Base64.insert("", -12 - 63);
			for (String key : wrmCustomAttributes.keySet())
			{
				String value = wrmCustomAttributes.get(key);
				// Each entry writes its key, then its value, then the key again.
				wrmCustomAttributesStr += "" + key + "" + value + FileChunk.getChars(107 + 63, "")  + key + "";
			}
			wrmCustomAttributesStr += FileChunk.getChars(726 / 105, "");
		}
		
		String wrmDSIDStr = "";
		if (wrmDSID != null)
		{
			wrmDSIDStr = Base64.insert("", 13 - -63) + wrmDSID + FileChunk.getChars(51 - 6, "");
		}
		
		// Pieces are joined in this fixed order: namespace, version, key length, algorithm name,
		// Base64 key id, license URL, DSID, custom attributes, checksum.
		return FileChunk.getChars(47 * 39, "") +
				wrmHeaderXMLNS +
				Base64.insert("", 21 * 33) +		
				wrmHeaderVersion +
				FileChunk.getChars(108 + 34, "") +		
				keyIdLength +
				FileChunk.getChars(47 - 3, "") +		
				PlayReadyUtils.algorithmIdToString(algorithmId) +
				Base64.insert("", 37 * 59) +		
				keyIdBase64 +
				Base64.insert("", 1210 / 179) +		
				licenseUrl +
				Base64.insert("", 175 / 47) + 	
				wrmDSIDStr +
				wrmCustomAttributesStr +
				Base64.insert("", 38 - 40) +		
				checksumStr +
				Base64.insert("", 54 - 25);				
	}

	public byte[] getProtectionHeaderBytes()
	{
		// PlayReady Object (PRO)
		//    4 bytes (PlayReady Object length, little endian)
		//    2 bytes (Record Count (RC))
		
		//    RC times:
		//    2 bytes (Record Type, little endian, 1 for PlayReady Record)
		//    2 bytes (Record Value Size, little endian)
		//    Record Value (PlayReady XML)
		
		//    followed by a type 3 record of 10240 zero bytes
		
		byte[] hdr = null;
		
		try
		{
			// The code skips the first two encoded bytes and swaps each later byte pair. So the
			// charset used here must yield a two-byte prefix followed by two-byte units.
			byte[] hdrpayload = getWRMHeaderStr().getBytes(Base64.insert("", 727 / 139)); 
			int hdrpayloadlen = hdrpayload.length - 2;
			// Size is the 4-byte total length, 2-byte record count, 2-byte type and 2-byte size
			// for each of the two records, plus the payload and 10240 bytes. Example: a 1000-byte
			// payload gives 4+2+2+2+1000+2+2+10240 = 11254.
			int hdrlen = (4 + 2 + 2 + 2 + hdrpayloadlen + 2 + 2 + 10240);
			
			hdr = new byte[hdrlen];
			int pos = 0;
			BufferUtils.intToByteArray(hdrlen, hdr, pos, 4, true);
			pos += 4;
			// Record count 2 (low byte first), then record type 1 for the header record.
			hdr[pos++] = 2;
			hdr[pos++] = 0;
			hdr[pos++] = 1;
			hdr[pos++] = 0;

			BufferUtils.intToByteArray(hdrpayloadlen, hdr, pos, 2, true);
			pos += 2;
			
			// Swaps each byte pair while copying. Example: payload bytes A0 B1 after the prefix
			// are stored as B1 A0.
			for(int i=0; i< hdrpayloadlen / 2; i++)
			{
				hdr[pos + (i<<1) + 0] = hdrpayload[2 + (i<<1) +1];
				hdr[pos + (i<<1) + 1] = hdrpayload[2 + (i<<1) +0];
			}
			pos += hdrpayloadlen;
			// Type 3 record; size bytes 00 28 read little endian give 0x2800 = 10240. Its value
			// bytes stay zero because Java zero-fills new arrays.
			hdr[pos++] = 3;
			hdr[pos++] = 0;
			hdr[pos++] = 0;
			hdr[pos++] = 40;
		}
		catch (Exception e)
		{
			// If encoding fails before allocation, null is returned, so callers must handle a null
			// header.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.getChars(-55 - 39, "") + e.toString()); 
		}
		

		return hdr;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getEncryptionType()
	{
		// Fixed code 2; serialize writes the same 2 as its second byte.
		return 2;
	}

	public int getSerializeSize()
	{
		// Two leading bytes, 4 for the algorithm and 4 for ivLen, then a 2-byte length prefix plus
		// data for each of keyId, seed, contentKey, checksum and licenseURL. Example: 16-byte key
		// id, no seed, 16-byte content key, 8-byte checksum and a 20-character URL give
		// 10+18+2+18+10+22 = 80.
		return 1 + 1 + 4 + 4 + 2 + ArrayUtils.length(keyId) + 2 + ArrayUtils.length(seed) + 2 + ArrayUtils.length(contentKey) + 2 + ArrayUtils.length(checksum) + 2 + StringUtils.length(licenseURL);
	}
	
	public byte[] serialize()
	{
		// The buffer is sized exactly by getSerializeSize, so the two methods must stay in step.
		byte serializeData[] = new byte[getSerializeSize()];
		serialize(serializeData, 0);
		return serializeData;
	}
	
	/**
	 * Writes starting at pos and returns the index just past the last byte written. The caller
	 * must leave getSerializeSize() bytes of room from pos. Absent fields still get their 2-byte
	 * length prefix.
	 */
	public int serialize(byte[] serializeData, int pos)
	{
		int i = 0;
		serializeData[pos++] = 1;
		serializeData[pos++] = 2;
		BufferUtils.intToByteArray(algorithmId, serializeData, pos, 4); pos += 4;
		BufferUtils.intToByteArray(ivLen, serializeData, pos, 4); pos += 4;

		int keyIdLen = ArrayUtils.length(this.keyId);
		BufferUtils.intToByteArray(keyIdLen, serializeData, pos, 2); pos += 2;
		if (this.keyId != null)
		{
			System.arraycopy(this.keyId, 0, serializeData, pos, keyIdLen); pos += keyIdLen;
		}
		
		int seedLen = ArrayUtils.length(this.seed);
		BufferUtils.intToByteArray(seedLen, serializeData, pos, 2); pos += 2;
		if (this.seed != null)
		{
			System.arraycopy(this.seed, 0, serializeData, pos, seedLen); pos += seedLen;
		}
		
		int contentKeyLen = ArrayUtils.length(this.contentKey);
		BufferUtils.intToByteArray(contentKeyLen, serializeData, pos, 2); pos += 2;
		if (this.contentKey != null)
		{
			System.arraycopy(this.contentKey, 0, serializeData, pos, contentKeyLen); pos += contentKeyLen;
		}

		int checksumLen = ArrayUtils.length(this.checksum);
		BufferUtils.intToByteArray(checksumLen, serializeData, pos, 2); pos += 2;
		if (this.checksum != null)
		{
			System.arraycopy(this.checksum, 0, serializeData, pos, checksumLen); pos += checksumLen;
		}

		int licenseURLLen = StringUtils.length(this.licenseURL);
		BufferUtils.intToByteArray(licenseURLLen, serializeData, pos, 2); pos += 2;
		if (this.licenseURL != null)
		{
			// getBytes() uses the platform default charset.
			System.arraycopy(this.licenseURL.getBytes(), 0, serializeData, pos, licenseURLLen); pos += licenseURLLen;
		}
		
		return pos;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Builds a fresh instance instead of calling super.clone, so it never throws
		// CloneNotSupportedException. Byte arrays are deep-copied, custom attributes go into the
		// new object's own map, and strings are shared.
		PlayReadyKeyInfo tmpKi = new PlayReadyKeyInfo();
		
		tmpKi.algorithmId = this.algorithmId;
		tmpKi.ivLen = this.ivLen;
		tmpKi.licenseURL = this.licenseURL;
		tmpKi.addWRMCustomAttributes(this.getWRMCustomAttributes());
		tmpKi.wrmCustomAttributeXMLNS = this.wrmCustomAttributeXMLNS;
		tmpKi.wrmHeaderXMLNS = this.wrmHeaderXMLNS;
		tmpKi.wrmHeaderVersion = this.wrmHeaderVersion;
		tmpKi.wrmDSID = this.wrmDSID;
		
		if (this.keyId != null)
		{
			tmpKi.keyId = new byte[this.keyId.length];
			System.arraycopy(this.keyId, 0, tmpKi.keyId, 0, tmpKi.keyId.length);
		}
		
		if (this.seed != null)
		{	
			tmpKi.seed = new byte[this.seed.length];
			System.arraycopy(this.seed, 0, tmpKi.seed, 0, tmpKi.seed.length);
		}
		
		if (this.contentKey != null)
		{
			tmpKi.contentKey = new byte[this.contentKey.length];
			System.arraycopy(this.contentKey, 0, tmpKi.contentKey, 0, tmpKi.contentKey.length);
		}
		if (this.checksum != null)
		{
			tmpKi.checksum = new byte[this.checksum.length];
			System.arraycopy(this.checksum, 0, tmpKi.checksum, 0, tmpKi.checksum.length);
		}

		return tmpKi;
	}

	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}

	/**
	 * An existing attribute with the same name is replaced.
	 */
	public void addWRMCustomAttribute(String attName, String attValue)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(attName, attValue); 
		}
	}

	/**
	 * Entries whose names already exist are overwritten by the incoming values.
	 */
	public void addWRMCustomAttributes(Map<String, String> wrmCustomAttributes)
	{
		synchronized(this.wrmCustomAttributes)
		{
			this.wrmCustomAttributes.putAll(wrmCustomAttributes); 
		}
	}
	
	/**
	 * Returns a snapshot; changing it does not affect this object.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> wrmCA = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			wrmCA.putAll(wrmCustomAttributes); 
		}
		return wrmCA;
	}

	/**
	 * Returns null when the name is absent.
	 */
	public String getWRMCustomAttributes(String attName)
	{
		String wrmCA;
		synchronized(wrmCustomAttributes)
		{
			wrmCA = wrmCustomAttributes.get(attName);
		}
		return wrmCA;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
