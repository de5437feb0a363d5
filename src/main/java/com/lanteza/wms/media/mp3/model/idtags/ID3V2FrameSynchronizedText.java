/*
 * Models a frame that pairs text entries with 4-byte timecodes, behind a 6-byte header of text
 * encoding, 3-byte language, timestamp format and content type. serializeBody writes the header
 * and then, for each descriptor, the encoded string followed by its timecode; an empty list is
 * written as one zero byte. computeContentSize mirrors that walk so getBodySize matches the bytes
 * written. deserializeBody reads the same order back and replaces the descriptor list.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <field> <name>Identifier</name> <size>$04</size> </field> <field>
 * <name>Size</name> <size>$xx xx xx xx</size> </field> <field> <name>Flags</name>
 * <size>$xx xx</size> </field> <field> <name>Text encoding</name>
 * <size>$xx</size> </field> <field> <name>Language</name> <size>$xx xx
 * xx</size> </field> <field> <name>Time stamp format</name> <size>$xx</size>
 * </field> <field> <name>Content type</name> <size>$xx</size> </field> <field>
 * <name>Content descriptor</name> <size>&lt;text string according to encoding&gt;
 * $00 (00)</size> </field>
 */
public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	/**
	 * Codes stored as one byte in contentType; the default of 0 is CONTENTTYPE_OTHER.
	 */
	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;

	/**
	 * Codes for timeStampFormat; its default of 2 equals TIMESTAMPFORMAT_MILLISECONDS.
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;
	
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat = 2;
	private byte contentType = 0;
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();

	public ID3V2FrameSynchronizedText(String id, int flags)
	{
		super(id, flags);
		language = Base64.insert("", 829 / 157);
	}

	public ID3V2FrameSynchronizedText()
	{
		super(FileChunk.getChars(3 * 3, ""), 0);
		language = FileChunk.getChars(13 * 49, "");
	}

	public int serializeBody(byte[] bytes, int offset)
	{
		int dataOffset = 0;

		try
		{
			// 8bits
			bytes[offset+dataOffset] = (byte)(textEncoding & 255);
			dataOffset += 1;
			
			// 3bytes
			byte[] languageBytes = language.getBytes();
			// Copies exactly three bytes from the default-charset encoding, so a language shorter
			// than three bytes makes arraycopy throw; the catch logs it and the returned count
			// stops at 1.
			System.arraycopy(languageBytes, 0, bytes, offset+dataOffset, 3);
			dataOffset += 3;
			
			// 1byte
			bytes[offset+dataOffset] = (byte)(timeStampFormat & 255);
			dataOffset += 1;

			// 1byte
			bytes[offset+dataOffset] = (byte)(contentType & 255);
			dataOffset += 1;
			
			// xbytes
			if (contentDescriptors.size() > 0)
			{
				Iterator<ID3V2FrameSynchronizedTextDescriptor> contentIter = contentDescriptors.iterator();
				while(contentIter.hasNext())
				{
					ID3V2FrameSynchronizedTextDescriptor desc = contentIter.next();
					String str = desc.getValue();
					dataOffset += serializeString(str, bytes, offset+dataOffset);
					
					long tc = desc.getTimecode();
					BufferUtils.longToByteArray(tc, bytes, offset+dataOffset, 4);
					dataOffset += 4;
				}
			}
			else
			{
				bytes[offset+dataOffset] = 0;
				dataOffset += 1;
			}
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", -8 - -13)+e.toString());
		}
		
		return dataOffset;
	}
	
	/**
	 * Must follow serializeBody step for step: serializeStringLen for each string plus 4 for each
	 * timecode, or 1 for an empty list.
	 */
	private final int computeContentSize()
	{
		int dataSize = 0;
		
		// xbytes
		if (contentDescriptors.size() > 0)
		{
			Iterator<ID3V2FrameSynchronizedTextDescriptor> contentIter = contentDescriptors.iterator();
			while(contentIter.hasNext())
			{
				ID3V2FrameSynchronizedTextDescriptor desc = contentIter.next();
				String str = desc.getValue();
				dataSize += serializeStringLen(str);
				dataSize += 4;
			}
		}
		else
		{
			dataSize += 1;
		}

		return dataSize;		
	}

	public void deserializeBody(byte[] bytes, int start, int end)
	{
		int dataOffset = start;
		
		try
		{
			// 8bits
			if (dataOffset+1 >= end)
				return;
			textEncoding = bytes[dataOffset] & 255;
			dataOffset += 1;
			
			// 3bytes
			if (dataOffset+3 >= end)
				return;			
			language = BufferUtils.byteArrayToString(bytes, dataOffset, 3);
			dataOffset += 3;
			
			// 1byte
			if (dataOffset+1 >= end)
				return;			
			timeStampFormat = (byte)(bytes[dataOffset] & 255);
			dataOffset += 1;
			
			// 1byte
			if (dataOffset+1 >= end)
				return;			
			contentType = (byte)(bytes[dataOffset] & 255);
			dataOffset += 1;
			
			// Clearing first keeps descriptors from an earlier call out of the result.
			contentDescriptors.clear();
			
			// xbytes
			while(true)
			{
				int strEnd = textEnd(bytes, dataOffset, end, textEncoding);
				String str = strEnd < 0 ? null : deserializeText(bytes, dataOffset, strEnd, textEncoding);
				// A negative strEnd or an empty string stops the loop, keeping the descriptors
				// already added.
				if (!(str != null && str.length() > 0))
					break;
				dataOffset = strEnd;
				
				// A string without a full 4-byte timecode after it is dropped, and the method
				// returns with the entries read so far.
				if (dataOffset+4 > end)
					return;
				
				long tc = BufferUtils.byteArrayToLong(bytes, dataOffset, 4);
				dataOffset += 4;
				
				contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(tc, str));
			}
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(5 + 101, "")+e.toString());
		}
	}

	public int getBodySize()
	{
		// Six header bytes plus the content. For two entries whose strings take 5 and 7 bytes,
		// that is 6 + 9 + 11 = 26; with no entries it is 6 + 1 = 7.
		return 6 + computeContentSize();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}
	
	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}
	
	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}
	
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		// Returns the live list, so changes made by callers alter what serializeBody writes and
		// what getBodySize counts.
		return contentDescriptors;
	}
	
	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor desc)
	{
		contentDescriptors.add(desc);
	}

	public void addContentDescriptor(long timecode, String value)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
