/*
 * Reads and writes ID3v2 frames, each a 10-byte header (4-byte ID, 4-byte size through ID3V2Utils'
 * safe-sync helpers, 2-byte flags) followed by a body that a subclass handles. deserializeFrame
 * parses the header, checks that the declared size fits before endOffset, picks a subclass by
 * comparing the ID with fixed strings, and passes the body range to that subclass's
 * deserializeBody. serialize writes the size field from getBodySize before calling serializeBody,
 * so each subclass's getBodySize must equal the bytes its serializeBody writes. The static helpers
 * measure, write and read zero-terminated strings for the subclasses. Exceptions in the parse and
 * write paths are caught and logged, and whatever result was reached is returned.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Four ID bytes, four size bytes and two flag bytes, matching how far deserializeFrame
	 * advances and what serialize writes; getSize adds it to the body size.
	 */
	public static final int HEADERSIZE = 10;
	
    /**
     * Codes for the encoding byte at the start of a comment body; textEnd and deserializeText
     * choose their terminator width and charset from them.
     */
    public static final int TEXTENCODING_ISO_8859_1 = 0x00;			/* ISO-8859-1 */
    public static final int TEXTENCODING_UTF16 = 0x01;				/* UTF-16 */
    public static final int TEXTENCODING_UTF16BE = 0x02;			/* UTF-16BE */
    public static final int TEXTENCODING_UTF8 = 0x03;				/* UTF-8 */
	
	// unknown
	public static final String TAG_UNKN = "UNKN";	
	// private
	public static final String TAG_PRIV = "PRIV";
	// picture
	public static final String TAG_APIC = "APIC";	
	// linked information

	public static final String TAG_LINK = "LINK";
	// synced text
	public static final String TAG_SYLT = "SYLT";	
	// recommended buffer size
	public static final String TAG_RBUF = "RBUF";	
	
	// These frames are all used to describe various aspects of the file or 
	// the creation/modification of the file
	
	// Album/Movie/Show title
	public static final String TAG_TALB = "TALB";
	// BPM (beats per minute)
	public static final String TAG_TBPM = "";
	// Composer
	public static final String TAG_TCOM = "TCOM";	
	// Content type
	public static final String TAG_TCON = "TCON";
	// Copyright message
	public static final String TAG_TCOP = "TCOP";
	// Encoding time
	public static final String TAG_TDEN = "TDEN";
	// Playlist delay
	public static final String TAG_TDLY = "TDLY";
	// Original release time 
	public static final String TAG_TDOR = "TDOR";
	// Recording time
	public static final String TAG_TDRC = "";
	// Release time
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	// Encoded by
	public static final String TAG_TENC = "TENC";
	// Lyricist/Text writer
	public static final String TAG_TEXT = "TEXT";
	// File type
	public static final String TAG_TFLT = "";
	// Involved people list
	public static final String TAG_TIPL = "TIPL";	

	// These frames are used to describe the content of a file
	
	// Content group description
	public static final String TAG_TIT1 = "";
	// Title/Songname/Content description
	public static final String TAG_TIT2 = "";
	// Subtitle/Description refinement
	public static final String TAG_TIT3 = "";
	// Key
	public static final String TAG_TKEY = "TKEY";
	// Language(s)
	public static final String TAG_TLAN = "TLAN";
	// Length
	public static final String TAG_TLEN = "TLEN";	
	// Musician credits list
	public static final String TAG_TMCL = "";
	// Media type
	public static final String TAG_TMED = "TMED";
	// Mood
	public static final String TAG_TMOO = "TMOO";
	// Original album/movie/show title
	public static final String TAG_TOAL = "TOAL";
	// Original filename
	public static final String TAG_TOFN = "";
	// Original lyricist(s)/text writer(s)
	public static final String TAG_TOLY = "TOLY";
	// Original artist(s)/performer(s)
	public static final String TAG_TOPE = "TOPE";
	// File owner/licensee
	public static final String TAG_TOWN = "TOWN";	
	// Lead Artist/Lead Performer/Soloist/Performing Group
	public static final String TAG_TPE1 = "";
	// Band/Orchestra/Accompaniment
	public static final String TAG_TPE2 = "";
	// Conductor
	public static final String TAG_TPE3 = "";	
	// Interpreted, remixed, or otherwise modified by
	public static final String TAG_TPE4 = "";
	// Part of a set
	public static final String TAG_TPOS = "TPOS";
	// Produced notice
	public static final String TAG_TPRO = "TPRO";
	// Publisher
	public static final String TAG_TPUB = "TPUB";	
	// Track number/Position in set
	public static final String TAG_TRCK = "";	
	// Internet radio station name
	public static final String TAG_TRSN = "";	
	// Internet radio station owner
	public static final String TAG_TRSO = "TRSO";
	// Album sort order
	public static final String TAG_TSOA = "TSOA";
	// Performer sort order
	public static final String TAG_TSOP = "TSOP";
	// Title sort order
	public static final String TAG_TSOT = "TSOT";	
	// ISRC (international standard recording code)
	public static final String TAG_TSRC = "";	
	// Software/Hardware and settings used for encoding
	public static final String TAG_TSSE = "TSSE";
	// Set subtitle
	public static final String TAG_TSST = "";		
	
	public static final String[] TAGS_TEXTINFORMATION = { 
		FileChunk.getChars(118 + 107, ""),
		FileChunk.getChars(-19 - -35, ""), FileChunk.getChars(63 - -9, ""),
		FileChunk.getChars(19 + 54, ""), Base64.insert("", 11 * 53),
		FileChunk.getChars(-16 - 1, ""), Base64.insert("", 34 - -37),
		FileChunk.getChars(5 * 51, ""), FileChunk.getChars(62 - 41, "ARE["),
		FileChunk.getChars(39 * 23, ""), FileChunk.getChars(24 - -37, ""),
		Base64.insert("", 9 * 23), Base64.insert("", 39 - 6),
		FileChunk.getChars(1505 / 242, ""), Base64.insert("", -15 - 59),
		FileChunk.getChars(-37 - 61, ""), Base64.insert("", 1075 / 235), Base64.insert("", 57 * 57),
		FileChunk.getChars(843 / 201, ""), Base64.insert("", 37 - -4), FileChunk.getChars(347 / 57, ""),
		FileChunk.getChars(41 * 41, ""), Base64.insert("", 98 + 42), Base64.insert("", 652 / 112),
		Base64.insert("", 380 / 113), Base64.insert("SGOD", 42 - 35), FileChunk.getChars(634 / 98, ""),
		Base64.insert("", 1545 / 221), Base64.insert("", 112 + 58),
		FileChunk.getChars(27 * 33, ""), Base64.insert("", 45 * 3),
		FileChunk.getChars(15 - -50, ""), Base64.insert("", 41 * 7),
		Base64.insert("", 29 * 9), FileChunk.getChars(-9 - 24, ""),
		FileChunk.getChars(77 - 50, ""), Base64.insert("PWEL", 135 / 33), FileChunk.getChars(49 + 106, "ONNP"),
		Base64.insert("", 676 / 171), Base64.insert("", -36 - 54), FileChunk.getChars(63 * 57, ""),
		FileChunk.getChars(7 * 13, ""), Base64.insert("", 39 * 25),
		Base64.insert("", 9 * 37), FileChunk.getChars(101 - 20, "")
	};

	// Commercial information
	public static final String TAG_WCOM = "WCOM";	
	// Copyright/Legal information
	public static final String TAG_WCOP = "WCOP";
	// Official audio file webpage
	public static final String TAG_WOAF = "";
	// Official artist/performer webpage
	public static final String TAG_WOAR = "WOAR";
	// Official audio source webpage
	public static final String TAG_WOAS = "WOAS";
	// Official internet radio station homepage
	public static final String TAG_WORS = "WORS";
	// Payment
	public static final String TAG_WPAY = "WPAY";
	// Publishers official webpage
	public static final String TAG_WPUB = "";	
	// User defined URL link
	public static final String TAG_WXXX = "";

	// text
	public static final String TAG_TXXX = "";
	// comment
	public static final String TAG_COMM = "COMM";
	
	/**
	 * Used by the constructors that take no flags, and written out as the 2-byte flags field.
	 */
	public static final int FLAGS_DEFAULT = 0x00;		/* default */
	
	/**
	 * The only constructor assigns both fields, so these initial values are replaced before any
	 * other code can read them.
	 */
	private String idStr = FileChunk.getChars(1102 / 252, "");
	private int flags = FLAGS_DEFAULT;	
	
	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}
	
	/**
	 * Counts the bytes of s in the charset named by the call, with no terminator. It gives 0 for
	 * null, and also 0 when getBytes throws, because the exception is swallowed.
	 */
	public static int byteStringLen(String s)
	{
		int len = 0;
		if (s != null)
		{
			try {len = s.getBytes(FileChunk.getChars(-55 - 30, "")).length;} catch(Exception e) {}
		}
		return len;
	}
	
	/**
	 * Predicts what serializeString writes: the encoded bytes plus one zero terminator, so "abc"
	 * in a one-byte charset gives 4. If getBytes throws, the character count is used instead.
	 */
	public static int serializeStringLen(String s)
	{
		int len = 0; 
		if (s != null)
		{
			len = s.length();
			try {len = s.getBytes(Base64.insert("", -11 - -59)).length;} catch (Exception e) {}
		}
	    
		// A null string costs one byte, the lone zero that serializeString writes for null.
		return s == null?1:len+1;
	}
	
	/**
	 * Removes only one trailing U+0000, so "ab\0\0" becomes "ab\0". The zero byte is decoded with
	 * the platform default charset, and a null s throws.
	 */
	public static String trimTrailingZero(String s)
	{
	    byte[] bts = new byte[1];
		if (s.endsWith(new String(bts)))
		{
			s=s.substring(0,s.length()-1);
		}
		return s;
	}
	
	/**
	 * Writes s encoded, then a zero byte, and returns the count. An empty string writes only the
	 * zero, just as null does. If the buffer is too small the exception is logged and the count
	 * reached so far is returned, which can be less than serializeStringLen.
	 */
	public static int serializeString(String s, byte[] buffer, int offset)
	{
		int ibytes = 0;
		
		try
		{
			if (s == null)
			{
				buffer[offset+ibytes] = 0x00;
				ibytes++;
			}
			else
			{
				if (s.length() > 0)
				{
					byte[] sbytes = s.getBytes(Base64.insert("", -33 - 12));
					System.arraycopy(sbytes, 0, buffer, offset+ibytes, sbytes.length);
					ibytes += sbytes.length;                
				}
				
				buffer[offset+ibytes] = 0x00;
				ibytes++;   
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 78 + 7)+e.toString());
		}
		
		return ibytes;   
	}	
	
	/**
	 * Scans from offset toward endOffset (exclusive) for the first zero byte. It returns the bytes
	 * before it through BufferUtils.byteArrayToString, or null when no zero occurs in range. For
	 * example, 'a','b',0 gives "ab".
	 */
	public static String deserializeString(byte[] buffer, int offset, int endOffset)
	{
		String result = null;
		int len = 0;
		boolean foundEnd = false;
		while (offset+len < endOffset)
		{
			if (buffer[offset+len] == 0)
			{
				foundEnd = true;
				break;
			}
			len++;
		}
		
		if (foundEnd)
			result = BufferUtils.byteArrayToString(buffer, offset, len);

		return result;
	}
	
	// the offset just past the text at offset and its zero end (two zero bytes in UTF-16), or -1 when it has none
	public static int textEnd(byte[] buffer, int offset, int endOffset, int textEncoding)
	{
		// UTF-16 text ends with a pair of zero bytes, and every other encoding with a single zero.
		int zeroLen = (textEncoding == TEXTENCODING_UTF16 || textEncoding == TEXTENCODING_UTF16BE) ? 2 : 1;
		// Steps in whole units from offset so that a UTF-16 pair stays aligned. For UTF-16BE bytes
		// 00 41 00 00 at offset 0, the pair at 0 fails and the pair at 2 matches, returning 4. For
		// single-byte 41 00 the result is 2.
		for (int pos = offset; pos + zeroLen <= endOffset; pos += zeroLen)
		{
			if (buffer[pos] == 0 && buffer[pos + zeroLen - 1] == 0)
				return pos + zeroLen;
		}
		return -1;
	}
	
	// the text from offset up to its end (as textEnd finds it), without its zero end
	public static String deserializeText(byte[] buffer, int offset, int textEnd, int textEncoding)
	{
		// Code 1 decodes as UTF_16 (a leading byte-order mark picks the endianness) and code 2 as
		// UTF_16BE. Every other code, including 0, decodes as UTF-8.
		Charset charset = textEncoding == TEXTENCODING_UTF16 ? StandardCharsets.UTF_16 : textEncoding == TEXTENCODING_UTF16BE ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8;
		// The length includes the terminator, which decodes to one U+0000 that trimTrailingZero
		// then drops. textEnd must be a real end from textEnd, because -1 gives a negative length,
		// which String rejects.
		return trimTrailingZero(new String(buffer, offset, textEnd - offset, charset));
	}
	
	public static ID3V2FrameBase deserializeFrame(byte[] buffer, int offset, int endOffset)
	{
		ID3V2FrameBase frame = null;
		try
		{		
			// With fewer than 10 bytes no header is read and null is returned.
			if (endOffset - offset >= HEADERSIZE)
			{
				String frameIDStr = BufferUtils.byteArrayToString(buffer, offset, 4);
				offset += 4;
				
				int frameSize = ID3V2Utils.byteArrayToIntSafeSync(buffer, offset, 4);
				offset += 4;
				
				int flags = BufferUtils.byteArrayToInt(buffer, offset, 2);
				offset += 2;
				
				// Rejects a body that would run past endOffset. For example, with a header at 0,
				// endOffset 30 and the offset now at 10, a frameSize of 25 leaves only 20 bytes,
				// so null is returned.
				if (endOffset - offset < frameSize)
					return null;

				// The tests run in order and the first match wins. The later branches test
				// prefixes rather than whole IDs, so the exact-ID checks above them must come
				// first.
				if (frameIDStr.equals(Base64.insert("", 29 * 13)))
					frame = new ID3V2FramePrivate(frameIDStr, flags);
				else if (frameIDStr.equals(Base64.insert("", 40 - -41)))
					frame = new ID3V2FrameAttachedPicture(frameIDStr, flags);
				else if (frameIDStr.equals(Base64.insert("", -10 - 48)))
					frame = new ID3V2FrameLinkedInformation(frameIDStr, flags);
				else if (frameIDStr.equals(FileChunk.getChars(701 / 159, "")))
					frame = new ID3V2FrameSynchronizedText(frameIDStr, flags);
				else if (frameIDStr.equals(FileChunk.getChars(89 + 44, "")))
					frame = new ID3V2FrameRecommendedBufferSize(frameIDStr, flags);
				else if (frameIDStr.equals(Base64.insert("", -77 + 122)) || frameIDStr.equals(FileChunk.getChars(488 / 137, "")) || frameIDStr.equals(FileChunk.getChars(1090 / 198, "FIJE")))
					frame = new ID3V2FrameComment(frameIDStr, flags);
				else if (frameIDStr.startsWith(""))
					frame = new ID3V2FrameTextInformation(frameIDStr, flags);
				else if (frameIDStr.startsWith(""))
					frame = new ID3V2FrameURLLink(frameIDStr, flags);
				else
					frame = new ID3V2FrameRawBytes(frameIDStr, flags);

				// The subclass sees only the declared body range, offset up to offset+frameSize.
				// If it throws, the catch below logs it and the already-created frame is still
				// returned.
				frame.deserializeBody(buffer, offset, offset+frameSize);
			} 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 28 + 1)+e.toString());
		}
		
		return frame;
	}

	/**
	 * Returns header plus body bytes. The size field comes from getBodySize and is written before
	 * the body, so any mismatch with serializeBody corrupts the offsets of every later frame.
	 */
	public int serialize(byte[] buffer, int offset)
	{
		int ibytes = 0;
		
		try
		{
			// The ID is padded with zero bytes or cut to four, using the platform default charset,
			// so "AB" is written as 'A','B',0,0.
			byte[] bytes = new byte[4];
			byte[] idBytes = this.idStr.getBytes();
			System.arraycopy(idBytes, 0, bytes, 0, Math.min(idBytes.length, 4));
			
	        System.arraycopy(bytes, 0, buffer, offset+ibytes, bytes.length);
	        ibytes += bytes.length;
	        
	        ID3V2Utils.intToByteArraySafeSync(getBodySize(), buffer, offset+ibytes, 4);
	        ibytes += 4;
	        
	        BufferUtils.intToByteArray(flags, buffer, offset+ibytes, 2); 
	        ibytes += 2;
	        
	        ibytes+=serializeBody(buffer, offset+ibytes);
		}
		catch (Exception e)
		{
			// On failure the count reached so far is returned, not the full frame size.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 1055 / 200)+e.toString());

		}
        
		return ibytes;
	}	
	
	public String getIdStr()
	{
		return idStr;
	}
	
	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * The number of bytes serialize writes when nothing fails.
	 */
	public int getSize()
	{
		return getBodySize()+HEADERSIZE;
	}
	
	/**
	 * Subclasses must keep these three consistent: deserializeBody reads only within its range,
	 * and getBodySize equals the return value of serializeBody.
	 */
	public abstract int getBodySize();
	public abstract void deserializeBody(byte[] buffer, int offset, int endOffset);	
	public abstract int serializeBody(byte[] buffer, int offset);
	
	/**
	 * Returns the frame ID unless a subclass overrides it.
	 */
	public String getMapIdStr()
	{
		return getIdStr();
	}
}
