/*
 * Collects fixed values for handling EBML and Matroska (WebM) data: element IDs, track-type codes,
 * crop-side indexes, a size limit, a time unit and a lookup from an element ID to a name. Each
 * element ID is a plain long that keeps its EBML length-marker bits, so it can be compared
 * directly with an ID read as raw bytes. idToName reads two arrays, ALLIDS and ALLNAMES, as
 * parallel lists, so an ID and its name must sit at the same index. ALLNAMES is filled once, when
 * the class is initialised, by calls into helper classes.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Only static members, so callers reach every value by class name and no instance state exists.
 */
public class WebMConstants 
{
	public static final String DOCTYPE_WEBM = "";

	public static final int DOCTYPE_VERSION = 2; // matroska is 1 or 2 - webm is 2
	public static final int DOCTYPE_READVERSION = 2; // matroska is 1 or 2 - webm is 2
	
	/**
	 * Has the low 56 bits set and the top byte clear, so it equals 2^56 − 1 = 72057594037927935,
	 * the largest number the value bits of an eight-byte EBML size field can hold.
	 */
	public static final long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFl;
	
	/**
	 * Nanoseconds per second; with long division, 2,500,000,000 / NANOSECONDS gives 2, and the
	 * remainder is lost.
	 */
	public static final long NANOSECONDS = 1000000000l;
	
	/**
	 * Codes for the kind of track, from the Matroska TrackType field; they are not consecutive, so
	 * range checks such as "type <= 3" would miss the later ones.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0;
	public static final int TRACKTYPE_VIDEO = 1;
	public static final int TRACKTYPE_AUDIO = 2;
	public static final int TRACKTYPE_COMPLEX = 3;
	/**
	 * In hex these are 0x10, 0x11 and 0x12, and CONTROL below is 0x20.
	 */
	public static final int TRACKTYPE_LOGO = 16;
	public static final int TRACKTYPE_SUBTITLE = 17;
	public static final int TRACKTYPE_BUTTONS = 18;
	public static final int TRACKTYPE_CONTROL = 32;
	
	public static final String CODECID_VIDEO_VP8	= "";
	public static final String CODECID_AUDIO_VORBIS	= "";
	
	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";
	
	/**
	 * Indexes into a per-side crop array, so each side of the picture has its own fixed slot from
	 * 0 to 3.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	/**
	 * Number of crop sides, fit for sizing the array, e.g. new int[PIXELCROP_TOTAL] has slots 0 to
	 * 3 for bottom, top, left and right.
	 */
	public static final int PIXELCROP_TOTAL = 4;
	
	public static final long LENGTH_DESCRIPTOR[] = {};
	public static final long VALUE_MASK[] = {};
	
	// EBML Tags
	public static final long EBML_VERSION = 1;
	/**
	 * An EBML ID's byte count is shown by the position of the first set bit in its first byte:
	 * 0x1A is 0001 1010, with the first set bit in the fourth place, so this ID takes four bytes.
	 */
	public static final long EBML_ID_HEADER = 0x1A45DFA3;
	/**
	 * 0x42 is 0100 0010, with the first set bit in the second place, so the IDs from here to
	 * DOCTYPEREADVERSION are two bytes long.
	 */
	public static final long EBML_ID_EBMLVERSION = 0x4286;
	public static final long EBML_ID_EBMLREADVERSION = 0x42F7;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42F2;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42F3;
	public static final long EBML_ID_DOCTYPE = 0x4282;
	public static final long EBML_ID_DOCTYPEVERSION = 0x4287;
	public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285;
	/**
	 * 0xEC is 1110 1100 and 0xBF is 1011 1111; both start with a set bit, so each is a one-byte
	 * ID.
	 */
	public static final long EBML_ID_VOID = 0xEC;
	public static final long EBML_ID_CRC32 = 0xBF;	 
	 
	/**
	 * Top-level element IDs; each first byte is 0001 xxxx, so all of them are four bytes long.
	 */
	public static final long MATROSKA_ID_SEGMENT = 0x18538067;
	public static final long MATROSKA_ID_INFO = 0x1549A966;
	public static final long MATROSKA_ID_TRACKS = 0x1654AE6B;
	public static final long MATROSKA_ID_CUES = 0x1C53BB6B;
	public static final long MATROSKA_ID_TAGS = 0x1254C367;
	public static final long MATROSKA_ID_SEEKHEAD = 0x114D9B74;
	public static final long MATROSKA_ID_ATTACHMENTS = 0x1941A469;
	public static final long MATROSKA_ID_CLUSTER = 0x1F43B675;
	public static final long MATROSKA_ID_CHAPTERS = 0x1043A770;
	
	/**
	 * The leading 00 byte adds nothing to the value; the ID is the three bytes 0x2AD7B1, since
	 * 0x2A is 0010 1010.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE = 0x002AD7B1;
	public static final long MATROSKA_ID_DURATION = 0x4489;
	public static final long MATROSKA_ID_TITLE = 0x7BA9;
	public static final long MATROSKA_ID_WRITINGAPP = 0x5741;
	public static final long MATROSKA_ID_MUXINGAPP = 0x4D80;
	public static final long MATROSKA_ID_DATEUTC = 0x4461;
	public static final long MATROSKA_ID_SEGMENTUID = 0x73A4;	

	/**
	 * Track entry fields; most are one-byte IDs, but CODECNAME, CODECINFOURL, CODECDOWNLOADURL,
	 * TRACKLANGUAGE, TRACKDEFAULTDURATION and TRACKTIMECODESCALE are three bytes, e.g. 0x25 in
	 * 0x258688 is 0010 0101.
	 */
	public static final long MATROSKA_ID_TRACKENTRY = 0xAE;
	public static final long MATROSKA_ID_TRACKNUMBER = 0xD7;
	public static final long MATROSKA_ID_TRACKUID = 0x73C5;
	public static final long MATROSKA_ID_TRACKTYPE = 0x83;
	public static final long MATROSKA_ID_TRACKAUDIO = 0xE1;
	public static final long MATROSKA_ID_TRACKVIDEO = 0xE0;
	public static final long MATROSKA_ID_CODECID = 0x86;
	public static final long MATROSKA_ID_CODECPRIVATE = 0x63A2;
	public static final long MATROSKA_ID_CODECNAME = 0x258688;
	public static final long MATROSKA_ID_CODECINFOURL = 0x3B4040;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240;
	public static final long MATROSKA_ID_CODECDECODEALL = 0xAA;
	public static final long MATROSKA_ID_TRACKNAME = 0x536E;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22B59C;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xB9;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55AA;
	public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9C;
	public static final long MATROSKA_ID_TRACKMINCACHE = 0x6DE7;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6DF8;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383;
	/**
	 * The lowercase hex digits here and in the lines that follow give the same numbers as
	 * uppercase, e.g. 0x6d80 equals 0x6D80.
	 */
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6d80;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314f;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55ee;
	
	/**
	 * Fields of the video settings of a track; FRAMERATE and COLORSPACE are three-byte IDs, and
	 * PIXELWIDTH, PIXELHEIGHT and FLAGINTERLACED are one-byte IDs.
	 */
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BA;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBA;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54AA;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54BB;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54CC;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54DD;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9A;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2EB524;	
	
	/**
	 * Fields of the audio settings of a track; SAMPLINGFREQ and CHANNELS are one-byte IDs, and the
	 * rest are two bytes.
	 */
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78b5;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264;
	public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9F;

	/**
	 * Fields that describe a content encoding within a track, all two-byte IDs.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER = 0x5031;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032;
	public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255;
	
	/**
	 * Cue point fields, the index that maps a time to a cluster position.
	 */
	public static final long MATROSKA_ID_POINTENTRY = 0xBB;
	public static final long MATROSKA_ID_CUETIME = 0xB3;
	public static final long MATROSKA_ID_CUETRACKPOSITION = 0xB7;
	public static final long MATROSKA_ID_CUETRACK = 0xF7;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378;

	/**
	 * Tag and simple-tag fields and their target selectors, all two-byte IDs.
	 */
	public static final long MATROSKA_ID_TAG = 0x7373;
	public static final long MATROSKA_ID_SIMPLETAG = 0x67C8;
	public static final long MATROSKA_ID_TAGNAME = 0x45A3;
	public static final long MATROSKA_ID_TAGSTRING = 0x4487;
	public static final long MATROSKA_ID_TAGLANG = 0x447A;
	public static final long MATROSKA_ID_TAGDEFAULT = 0x44B4;
	public static final long MATROSKA_ID_TAGTARGETS = 0x63C0;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CA;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CA;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6;

	/**
	 * Seek head entries; a seek entry pairs the ID of another element with its position.
	 */
	public static final long MATROSKA_ID_SEEKENTRY = 0x4DBB;
	public static final long MATROSKA_ID_SEEKID = 0x53AB;
	public static final long MATROSKA_ID_SEEKPOSITION = 0x53AC;
	
	/**
	 * Cluster-level fields, all one-byte IDs.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xE7;
	public static final long MATROSKA_ID_CLUSTERPOSITION = 0xA7;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xAB;
	
	/**
	 * Block fields found inside a cluster, all one-byte IDs.
	 */
	public static final long MATROSKA_ID_BLOCKGROUP = 0xA0;
	public static final long MATROSKA_ID_SIMPLEBLOCK = 0xA3;
	public static final long MATROSKA_ID_BLOCK = 0xA1;
	public static final long MATROSKA_ID_BLOCKDURATION = 0x9B;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 0xFB;
	
	/**
	 * Attached-file fields, all two-byte IDs.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE = 0x61A7;
	public static final long MATROSKA_ID_FILEDESC = 0x467E;
	public static final long MATROSKA_ID_FILENAME = 0x466E;
	public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660;
	public static final long MATROSKA_ID_FILEDATA = 0x465C;
	public static final long MATROSKA_ID_FILEUID = 0x46AE;	
	
	// matroska chapter information
	public static final long MATROSKA_ID_EDITIONENTRY = 0x45B9;
	/**
	 * Chapter and edition fields; the lengths vary, e.g. 0xB6 is one byte and 0x45B9 is two.
	 */
	public static final long MATROSKA_ID_CHAPTERATOM = 0xB6;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80;
	public static final long MATROSKA_ID_CHAPSTRING = 0x85;
	public static final long MATROSKA_ID_CHAPLANG = 0x437C;
	public static final long MATROSKA_ID_EDITIONUID = 0x45BC;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BD;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DB;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DD;
	public static final long MATROSKA_ID_CHAPTERUID = 0x73C4;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3;
	
	/**
	 * Read by idToName in step with ALLNAMES: the index where an ID is found here picks its name
	 * there.
	 */
	public static final long ALLIDS[] = {};
	/**
	 * Built during class initialisation from calls to Base64.insert and FileChunk.getChars, each
	 * with a computed int argument; the order of the entries is what links each name to the ID at
	 * the same index in ALLIDS.
	 */
	public static final String ALLNAMES[] = {
			Base64.insert("", 21 * 63), Base64.insert("", -16 - -31), FileChunk.getChars(-39 - -34, ""), Base64.insert("", 74 + 28),
			Base64.insert("", 33 * 25), FileChunk.getChars(121 + 61, ""), FileChunk.getChars(60 + 22, ""), FileChunk.getChars(3 + 64, ""),
			FileChunk.getChars(35 * 51, ""), FileChunk.getChars(15 * 39, ""), FileChunk.getChars(693 / 141, ""), Base64.insert("", 5 * 63),
			FileChunk.getChars(127 - 122, ""), Base64.insert("", 633 / 151), FileChunk.getChars(57 * 3, ""), FileChunk.getChars(61 + 15, ""),
			FileChunk.getChars(-9 - -28, ""), Base64.insert("", 253 / 61), FileChunk.getChars(10 + 41, ""), FileChunk.getChars(50 - -16, ""),
			FileChunk.getChars(30 - -61, ""), Base64.insert("", -32 - -64), FileChunk.getChars(319 / 81, ""), FileChunk.getChars(995 / 239, ""),
			FileChunk.getChars(-54 - -62, ""), Base64.insert("", -64 - -18), FileChunk.getChars(115 + 97, ""), Base64.insert("", 49 * 27),
			FileChunk.getChars(-34 - 21, ""), Base64.insert("", 41 + 78), Base64.insert("", 63 * 47), FileChunk.getChars(61 * 43, ""),
			Base64.insert("", 5 * 51), FileChunk.getChars(26 - -33, ""), FileChunk.getChars(27 + 51, ""), Base64.insert("", 1107 / 204),
			Base64.insert("", 201 / 34), Base64.insert("", 39 * 61), Base64.insert("", 1201 / 172), FileChunk.getChars(49 * 29, ""),
			FileChunk.getChars(57 * 55, ""), FileChunk.getChars(15 + 27, ""), Base64.insert("", 60 + 122), FileChunk.getChars(247 / 46, ""),
			FileChunk.getChars(12 + 10, ""), Base64.insert("", 23 - 34), Base64.insert("", 996 / 214), FileChunk.getChars(-46 - 37, ""),
			FileChunk.getChars(15 * 41, ""), FileChunk.getChars(275 / 70, ""), Base64.insert("", 1249 / 214), FileChunk.getChars(209 / 48, ""),
			Base64.insert("", 25 * 41), Base64.insert("", -32 - 44), FileChunk.getChars(23 * 3, ""), Base64.insert("", 25 * 23),
			Base64.insert("", 28 - 25), Base64.insert("", 47 - 4), FileChunk.getChars(116 + 42, ""), FileChunk.getChars(-21 - 8, ""),
			FileChunk.getChars(110 - 106, ""), FileChunk.getChars(-56 - 52, ""), Base64.insert("", 454 / 76), FileChunk.getChars(428 / 112, ""),
			Base64.insert("", 23 * 63), Base64.insert("", 464 / 152), FileChunk.getChars(33 * 39, ""), Base64.insert("", 56 - -31),
			Base64.insert("", 26 - 41), Base64.insert("", 60 + 103), Base64.insert("", -58 - 39), FileChunk.getChars(91 - 78, ""),
			FileChunk.getChars(70 + 42, ""), FileChunk.getChars(55 - -30, ""), FileChunk.getChars(61 - 13, ""), FileChunk.getChars(38 + 45, ""),
			Base64.insert("", 847 / 194), FileChunk.getChars(-16 - -42, ""), FileChunk.getChars(9 * 7, ""), FileChunk.getChars(61 * 39, ""),
			FileChunk.getChars(10 + 1, ""), Base64.insert("", 930 / 159), Base64.insert("", 8 - 9), Base64.insert("", -20 + 114),
			Base64.insert("", -27 - -36), FileChunk.getChars(731 / 137, ""), FileChunk.getChars(23 * 53, ""), FileChunk.getChars(3 + 10, ""),
			Base64.insert("", 35 * 53), Base64.insert("", 1448 / 246), Base64.insert("", 4 - 53), FileChunk.getChars(41 * 31, ""),
			Base64.insert("", 53 - -9), Base64.insert("", 30 - -49), Base64.insert("", -50 - 33), FileChunk.getChars(99 + 37, ""),
			FileChunk.getChars(37 * 39, ""), Base64.insert("", 103 + 89), FileChunk.getChars(442 / 76, ""), FileChunk.getChars(43 * 17, ""),
			Base64.insert("", 96 + 48), Base64.insert("", 733 / 111), Base64.insert("", 35 * 45), FileChunk.getChars(907 / 169, ""),
			Base64.insert("", 11 * 3), FileChunk.getChars(48 - -30, ""), Base64.insert("", 35 + 64), Base64.insert("", 57 * 15),
			Base64.insert("", -65 - 14), Base64.insert("", 39 * 9), FileChunk.getChars(43 * 29, ""), Base64.insert("", -60 - 23),
			FileChunk.getChars(43 * 61, ""), FileChunk.getChars(797 / 234, ""), FileChunk.getChars(19 * 19, ""), Base64.insert("", 668 / 159),
			FileChunk.getChars(1009 / 184, ""), FileChunk.getChars(618 / 101, ""), Base64.insert("", 1433 / 205), Base64.insert("", 4 + 10),
			Base64.insert("", 15 * 41), FileChunk.getChars(36 + 50, ""), Base64.insert("", 91 + 29), Base64.insert("", 7 * 59),
			FileChunk.getChars(26 - 40, "")
	};
	/**
	 * Scans ALLIDS in a straight line for the first entry equal to id and returns the ALLNAMES
	 * entry at that index; the cost grows with the length of ALLIDS, and only the first match
	 * counts if an ID appears twice.
	 */
	public static String idToName(long id)
	{
		int i;
		// Fallback result, returned when the index found does not fall inside ALLNAMES.
		String ret = Base64.insert("", 438 / 105);
		// The loop has an empty body and only advances i: it stops at the first match, or at
		// ALLIDS.length when no ID matches.
		for(i = 0; i < ALLIDS.length && ALLIDS[i]!=id; i++);
		// Checks i against ALLNAMES rather than ALLIDS, so a scan that ends without a match, or a
		// names array shorter than the ID array, cannot read past the end of ALLNAMES.
		if(i < ALLNAMES.length)
			ret = ALLNAMES[i];
		// Either the name found by index or the fallback set before the scan.
		return ret;
	}
}
