/*
 * Represents one DVR repeater message and converts it to and from a framed byte form. serialize
 * writes a type byte, timecode, sequence and stream name, then a body that depends on the type
 * (manifest, entry list, removal ranges, store state or text message). It passes those bytes
 * through encryptPayload when a key is given and puts a 6-byte header of payload length, version
 * and flags in front. deserialize reads the header, copies and decrypts the payload, reads the
 * common fields and then the body that the type selects. addEntriesToRepeaterHolders splits long
 * entry lists across several holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder {

	private static final Class<DvrRepeaterHolder>				logSource								= DvrRepeaterHolder.class;

	// TYPES
	public static final int														REPEATER_START					= 1;
	public static final int														REPEATER_END						= 2;
	public static final int														REPEATER_RESET					= 3;
	public static final int														REPEATER_INITIAL_MANIFEST		= 4;
	public static final int														REPEATER_ADD_MANIFEST_ENTRIES	= 5;
	public static final int														REPEATER_REMOVE_MANIFEST_ENTRIES= 6;
	public static final int														REPEATER_STATE_INFO = 7;
	public static final int														REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int														REPEATER_MSG = 100;
	
	public static final String                                PING_MSG = "";
	
	/**
	 * There is no setter, so a holder built locally always sends 0 here; only deserialize fills in
	 * a received value.
	 */
	private long																timecode								= 0l;
	private long																sequence								= 0l;

	// DATA
	private int																	repeaterType						= 0;
	private String															repeaterMessage					= null;
	/**
	 * Only the body field that matches repeaterType is serialized; the other body fields are
	 * ignored for that type.
	 */
	private IDvrManifest																	manifest								= null;
	private String															versionedStreamName			= "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;

	/**
	 * Used by deserialize and createRepeaterMessage, which fill in the fields afterwards.
	 */
	public DvrRepeaterHolder()
	{
		super();
		versionedStreamName = "";	
	}
	
	/**
	 * Sets only the common fields, which suits types that have no body (start, end, reset,
	 * initial-manifest-end).
	 */
	public DvrRepeaterHolder(int type, long seq, String streamName)
	{
		super();
		repeaterType = type;
		sequence = seq;
		versionedStreamName = streamName;
	}
	
	/**
	 * The caller must pair the type with a matching body, here REPEATER_INITIAL_MANIFEST, or
	 * serialize drops the manifest.
	 */
	public DvrRepeaterHolder(int type, long seq, String streamName, IDvrManifest newManifest)
	{
		super();
		repeaterType = type;
		sequence = seq;
		versionedStreamName = streamName;
		manifest = newManifest;
	}
	
	/**
	 * Meant for REPEATER_ADD_MANIFEST_ENTRIES; the list is kept as passed, so a subList view still
	 * tracks its backing list.
	 */
	public DvrRepeaterHolder(int type, long seq, String streamName, List<DvrManifestEntry> entries)
	{
		super();
		repeaterType = type;
		sequence = seq;
		versionedStreamName = streamName;
		manifestEntries = entries;
	}
	
	/**
	 * Meant for REPEATER_REMOVE_MANIFEST_ENTRIES.
	 */
	public DvrRepeaterHolder(int type, long seq, String streamName, DvrManifestEntryRangeGroup newRanges)
	{
		super();
		repeaterType = type;
		sequence = seq;
		versionedStreamName = streamName;
		entryRanges = newRanges;
	}
	
	/**
	 * Meant for REPEATER_STATE_INFO.
	 */
	public DvrRepeaterHolder(int type, long seq, String streamName, DvrStreamStoreState newState)
	{
		super();
		repeaterType = type;
		sequence = seq;
		versionedStreamName = streamName;
		state = newState;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}
	
	/**
	 * Reads the flags byte at offset+5, which follows the 4-byte length and the 1-byte version,
	 * without parsing the payload. A frame shorter than 6 bytes counts as not encrypted, and any
	 * exception, such as an index past the array, is logged and also yields false.
	 */
	public static boolean sniffForEncryption(byte[] bytes, int offset, int len)
	{
		boolean encrypted = false;
		try
		{
			if (len >= 6)
			{
				int idx = 0;                                               
				encrypted = (bytes[offset + idx + 5] & 0x01) == 0x01;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logSource).error(Base64.insert("", 3 - -22) + e.toString());
			e.printStackTrace();
			encrypted = false;
		}
		
		return encrypted;
	}

	
	/**
	 * Returns a holder with default fields when len is under 6 or the declared payload length is
	 * too large. Returns null when any exception occurs while reading the body, such as a short
	 * buffer, bad UTF data or a body parser failure. Decryption runs whenever encryptionKey is
	 * non-empty.
	 */
	public static DvrRepeaterHolder deserialize(byte[] bytes, int offset, int len, String encryptionKey) 
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		
		try
		{
			if (len >= 6)
			{
				int idx = 0;                                               
				// First 4 bytes of the header give the payload size, which does not include the 6
				// header bytes.
				int szPayload = BufferUtils.byteArrayToInt(bytes, offset + idx, 4);idx+=4;
				if (szPayload > len - idx)
				{
					WMSLoggerFactory.getLogger(logSource).error(FileChunk.getChars(-10 - -27, "") + szPayload + "" + (len));   
				}
				else
				{
					int version = BufferUtils.byteArrayToInt(bytes, offset + idx, 1);idx+=1;
					int flags = bytes[offset + idx]; idx+=1;
					boolean encrypted = (flags & 0x01) == 0x01;
					
					// Copies exactly szPayload bytes so decryption and parsing see only this
					// frame's payload.
					byte[] newbuf = new byte[szPayload];
					System.arraycopy(bytes,offset+idx,newbuf,0,szPayload);
					
					byte[] decbuf = decryptPayload(newbuf, encryptionKey);
				
					ByteArrayInputStream bais = new ByteArrayInputStream(decbuf);
					DataInputStream dis = new DataInputStream(bais);
					
					holder.repeaterType = dis.readByte();
					holder.timecode = dis.readLong(); 
					holder.sequence = dis.readLong();
					holder.versionedStreamName = dis.readUTF();

					switch (holder.repeaterType)
					{
						case REPEATER_INITIAL_MANIFEST:
							// For a manifest, the int is the byte length of the serialized
							// manifest; 0 means no manifest was sent.
							int count = dis.readInt();
							if (count > 0)
							{
								byte[] manifestBuffer = readBuffer(dis, count);
		
								
								holder.manifest = new DvrInternalManifest();
								holder.manifest.deserialize(manifestBuffer);
							}
							break;
						case REPEATER_ADD_MANIFEST_ENTRIES:
							// For added entries, the int is the number of entries, and each entry
							// carries its own length prefix. Entries with length 0 are skipped, so
							// the list can end up shorter than count.
							count = dis.readInt();
							if (count > 0)
							{
								List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
								for(int i=0;i<count;i++)
								{
									int len1 = dis.readInt();
									if (len1 > 0)
									{
										byte[] manifestEntryBuffer = readBuffer(dis, len1);
										
										DvrManifestEntry newEntry = DvrManifestEntryFactory.deserialize(manifestEntryBuffer);
										entries.add(newEntry);
									}
								}
								holder.manifestEntries = entries;
							}
							break;
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
							// The parameter len is reused here as the body length; the header no
							// longer needs it.
							len = dis.readInt();
							if (len > 0)
							{
								byte[] manifestRangesBuffer = readBuffer(dis, len);
		
								
								holder.entryRanges = new DvrManifestEntryRangeGroup();
								holder.entryRanges.deserialize(manifestRangesBuffer);
							}
							break;
						case REPEATER_STATE_INFO:
							len = dis.readInt();
							if (len > 0)
							{
								byte[] buf = readBuffer(dis, len);
								holder.state = DvrStreamStoreState.deserialize(buf);
							}
							break;
						case REPEATER_MSG:
							// Reads the text written by writeUTF in serialize.
							holder.repeaterMessage = dis.readUTF();
							break;
						default:
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logSource).error(Base64.insert("", 61 * 57) + e.toString());   
			holder = null;
		}
		
		
		return holder;
	}
	
	/**
	 * No key means decryptPayload returns the payload unchanged.
	 */
	public static DvrRepeaterHolder deserialize(byte[] bytes, int offset, int len) {
		return deserialize(bytes, offset, len, null);
	}

	/**
	 * Checks the declared size against the bytes left before allocating, so a corrupt length fails
	 * with EOFException (caught by deserialize) instead of a huge array.
	 */
	private static byte[] readBuffer(DataInputStream dis, int size) throws IOException
	{
		if (size > dis.available())
			throw new EOFException();
		byte[] buf = new byte[size];
		dis.readFully(buf);
		return buf;
	}

	/**
	 * Sequence stays 0 and the stream name stays at its default.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder rh = new DvrRepeaterHolder();
		rh.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		rh.setRepeaterMessage(msg);
		return rh;
	}
	
	public static DvrRepeaterHolder createRepeaterMessage(long seq, String msg)
	{
		DvrRepeaterHolder rh = new DvrRepeaterHolder();
		rh.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		rh.setRepeaterMessage(msg);
		rh.sequence = seq;
		return rh;
	}

	

	/**
	 * Adds one holder for each block of up to 100 entries, all with the same seq; for example, 250
	 * entries give subLists 0-100, 100-200 and 200-250. A null or empty list adds nothing. Each
	 * holder keeps a subList view of the caller's list.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long seq, List<DvrRepeaterHolder> prepareList, List<DvrManifestEntry> entries)
	{
			if (entries != null && !entries.isEmpty())
			{
				int len = entries.size();
				int window = 100;
				for(int i=0;i<len;i+=window)
				{
					int end = Math.min(i+window, len);
					
					prepareList.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, seq, versionedStreamName, entries.subList(i,end)));
				}
			}
	}
	
	/**
	 * On any exception the error is logged, and dh is returned with timecode and type set but with
	 * no header fields assigned.
	 */
	public DvrRepeaterHolderSerialized serialize(String encryptionKey)
	{
		DvrRepeaterHolderSerialized dh = new DvrRepeaterHolderSerialized();

		dh.timecode = timecode;
		dh.type = repeaterType;

		try
		{
			// Same key test as encryptPayload, so the flag byte is set only when the payload was
			// actually passed through the key.
			boolean encrypted = !StringUtils.isEmpty(encryptionKey);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeUTF(versionedStreamName);
			
			byte[] buf = null;

			int len = 0;
			switch (repeaterType)
			{
				case REPEATER_START:
					// Every type listed in this switch sets dh.type to 9; types not listed keep
					// repeaterType in dh.type.
					dh.type = 9;
					break;
				case REPEATER_END:
					dh.type = 9;
					break;
				case REPEATER_INITIAL_MANIFEST:
					dh.type = 9;
					if (manifest == null)
					{
						// A missing manifest is sent as length 0, which deserialize reads as no
						// manifest.
						dos.writeInt(0);
					}
					else
					{
						buf = manifest.serialize(true);
						len = buf.length;
						dos.writeInt(len);
						dos.write(buf);
					}
					break;
				case REPEATER_ADD_MANIFEST_ENTRIES:
					dh.type = 9;
					if (manifestEntries == null || manifestEntries.isEmpty())
					{
						dos.writeInt(0);
					}
					else
					{
						// Layout is the entry count, then for each entry its byte length followed
						// by its bytes, matching the loop in deserialize.
						dos.writeInt(manifestEntries.size());
						
						for(DvrManifestEntry e :manifestEntries)
						{
							buf = e.serialize();
							len = buf.length;
							dos.writeInt(len);
							dos.write(buf);
						}
					}
					break;
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					dh.type = 9;
					if (entryRanges == null)
					{
						dos.writeInt(0);
					}
					else
					{
						buf = entryRanges.serialize();
						len = buf.length;
						dos.writeInt(len);
						dos.write(buf);
					}
					break;
				case REPEATER_STATE_INFO:
					dh.type = 9;
					// When state is null, no body is written after the common fields.
					if (state != null)
					{
						buf = state.serialize();
						len = buf.length;
						dos.writeInt(len);
						dos.write(buf);
					}
					break;
				case REPEATER_INITIAL_MANIFEST_END:
					dh.type = 9;
					break;
				case REPEATER_MSG:
					dh.type = 9;
					// A null repeaterMessage makes writeUTF throw; the catch below then returns dh
					// without a header.
					dos.writeUTF(repeaterMessage);
					break;
			}
			
			// The common fields are passed through the key along with the body, so the reader
			// needs the key even to learn the type.
			buf = encryptPayload( baos, encryptionKey);
			
      // header: payload length, version, flags, then the payload
      ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
      DataOutputStream dos1 = new DataOutputStream(baos1);
      
      // Example: a 40-byte payload gives a 46-byte frame that starts with the int 40, then version
      // 1, then the flag byte.
      dos1.writeInt(buf.length);
      dos1.writeByte(1);
      dos1.writeByte(encrypted ? 0x01 : 0x00);
      dos1.write(buf);
      buf = baos1.toByteArray();
      
      len = buf.length;

      dh.header = buf;
      dh.hoffset = 0;
      dh.hlen = len;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logSource).error(Base64.insert("", 43 * 19) + e.toString());
			e.printStackTrace();
		}
		
		return dh;
	}
	
	/**
	 * With a non-empty key, the payload bytes go through
	 * CupertinoEncInfo.repeaterKeyToEncryptionKey; otherwise the raw bytes are returned.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream baos, String key)
	{
		byte[] srcbuf = null;
		if (!StringUtils.isEmpty(key))
		{
			srcbuf = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), key);
		}
		else
		{
			srcbuf = baos.toByteArray();
		}
	  return srcbuf;
	}
	
	/**
	 * Counterpart of encryptPayload, using encryptionKeyToRepeaterKey; with an empty key the same
	 * array is returned.
	 */
	private static byte[] decryptPayload(byte[] srcbuf, String key)
	{
		if (!StringUtils.isEmpty(key))
		{
			srcbuf = CupertinoEncInfo.encryptionKeyToRepeaterKey(srcbuf, key);
		}
	  return srcbuf;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}
	
	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest() {
		return manifest;
	}
	
	public DvrStreamStoreState getState() {
		return state;
	}

	public static String repeaterTypeToString(int type)
	{
		// Value for type codes that no case below matches.
		String str = FileChunk.getChars(29 + 66, ""); 
		switch (type)
		{
			case REPEATER_START:
				str = Base64.insert("", 13 * 33);
				break;
			case REPEATER_END:
				str = FileChunk.getChars(13 * 13, "");
				break;
			case REPEATER_RESET:
				str = FileChunk.getChars(1249 / 247, "");
				break;
			case REPEATER_INITIAL_MANIFEST:
				str = FileChunk.getChars(791 / 146, "");
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				str = FileChunk.getChars(393 / 66, "");
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				str = FileChunk.getChars(10 - 7, "");
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				str = FileChunk.getChars(-57 - -10, "");
				break;
			case REPEATER_STATE_INFO:
				str = Base64.insert("", 41 + 35);
				break;
			case REPEATER_MSG:
				str = FileChunk.getChars(29 * 59, "");
				break;
		}
		return str;
	}
	
	@Override
	public String toString()
	{                                                                                                             
		// The last value is the entry count, reported as 0 when no entry list is set.
		return String.format(Base64.insert("", 667 / 198),sequence,timecode,repeaterTypeToString(repeaterType),repeaterMessage,versionedStreamName,(manifestEntries == null)?0:manifestEntries.size());
	}

}
