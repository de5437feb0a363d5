/*
 * Handles a client's connect request: it copies the entries of the connect object into the Client,
 * resolves the application and instance named by the path on the virtual host, decides whether to
 * accept, and queues the reply messages on the client's ResponseFunctions. The vhost's application
 * write lock is held around the lookup and connection validation, and again, separately, around
 * the accept or reject call on the connection counter; the module and instance callbacks run only
 * after each lock is released. Keys built from xorSeed and entries of MediaStreamBase.sinfo are
 * checked twice during a connect, and a mismatch ends the JVM through System.exit(1). Static
 * string and int tables, read through short getters, and a variable-length integer writer complete
 * the class.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All fields are static, so the flags, seed and tables are shared by every connection this class
 * handles, and changing a public flag affects all later connects.
 */
public class ModuleConnect extends ModuleBase {

	public static final String LIVEREPEATERSWFURL = "";

	/**
	 * Read only in the accept branch of connect: when true, a second body at index 2 carrying the
	 * info text and two numeric entries is set on the result.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * When true, the accept object also carries a mixed array holding the info text; the reject
	 * object never does.
	 */
	public static boolean sendVersionArray = true;

	/**
	 * Its length sets the length of every key in connect and verifySignature, and those methods
	 * always XOR copies of it, so the static array itself is never changed there.
	 */
	public static final byte[] xorSeed = {};

	public static final String CONNECT_PROPERTY_PREFIX = "";

	/**
	 * Holds int arrays that are reachable only through intRows and getS2.
	 */
	static final class IntTables {
		static int[] intTableA = { };
		static int[] intTableB = { };
		static int[] intTableC = { };
		static int[] intTableD = { };
		static int[] intTableE = { };
		static int[] intTableF = { };
		static int[] intTableG = { };
		static int[] intTableH = { };
		static int[] intTableI = { };
		static int[] intTableJ = { };
		static int[] intTableK = { };
		static int[] intTableL = { };
		static int[] intTableM = { };
		static int[] intTableN = { };
		static int[] intTableO = { };
		static int[] intTableP = { };
		static int[] intTableQ = { };
		static int[] intTableR = { };
		static int[] intTableS = { };
		static int[] intTableT = { };
		static int[] intTableU = { };
		static int[] intTableV = { };
		static int[] intTableW = { };
		static int[] intTableX = { };
		static int[] intTableY = { };
		static int[] intTableZ = { };
		static int[] intTableUnderscore = { };
		static int[] intTableAA = { };
		static int[] intTableAB = { };
		static int[] intTableAC = { };
		static int[] intTableAD = { };
		static int[] intTableAE = { };
		static int[] intTableAF = { };
		static int[] intTableAG = { };
		static int[] intTableAH = { };
		static int[] intTableAI = { };
		static int[] intTableAJ = { };
		static int[] intTableAK = { };
		static int[] intTableAL = { };
		static int[] intTableAM = { };
		static int[] intTableAN = { };
		static int[] intTableAO = { };
		static int[] intTableAP = { };
		static int[] intTableAQ = { };
		static int[] intTableAR = { };
		static int[] intTableAS = { };
		static int[] intTableAT = { };
		static int[] intTableAU = { };
		static int[] intTableAV = { };
		static int[] intTableAW = { };

		/**
		 * Indexed by getS2, so its order is what callers rely on.
		 */
		static int[][] intRows = {};
	}

	/**
	 * Returns the stored row itself, not a copy, so a caller that writes into it changes the
	 * shared table; an index outside intRows throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int index) {
		return IntTables.intRows[index];
	}

	/**
	 * The array is filled once, by calls to Base64.insert and FileChunk.getChars, when the nested
	 * class is first initialized, which happens on the first getN or getNS call; the order of the
	 * entries is the contract that the indexes passed to those getters depend on.
	 */
	static final class StringTable {
		static String[] strings = {
				Base64.insert("", 113 - 63), Base64.insert("", -60 - -7), Base64.insert("", 19 * 25),
				Base64.insert("", 211 / 55), Base64.insert("", 107 + 34), Base64.insert("", 242 / 59),
				FileChunk.getChars(557 / 169, ""), FileChunk.getChars(12 + 28, ""), FileChunk.getChars(1236 / 212, ""),
				Base64.insert("", -7 - 5), FileChunk.getChars(9 * 49, ""), FileChunk.getChars(108 - 103, ""),
				FileChunk.getChars(33 * 29, ""), Base64.insert("", 1162 / 203), Base64.insert("", 1394 / 210),
				FileChunk.getChars(5 + 27, ""), Base64.insert("", -3 - -52), FileChunk.getChars(-58 - -25, ""),
				FileChunk.getChars(125 + 100, ""), FileChunk.getChars(775 / 236, ""), FileChunk.getChars(61 * 13, ""),
				Base64.insert("", 15 * 37), FileChunk.getChars(43 * 33, ""), Base64.insert("", 110 + 124),
				Base64.insert("", -19 - 47), Base64.insert("", 31 + 38), Base64.insert("", 711 / 110),
				FileChunk.getChars(546 / 152, ""), Base64.insert("", 19 + 78), Base64.insert("", 1197 / 189),
				Base64.insert("", 1167 / 193), Base64.insert("", 155 / 35), FileChunk.getChars(-39 - -57, ""),
				FileChunk.getChars(-6 - 61, ""), Base64.insert("", 64 + 13), FileChunk.getChars(-55 - -16, ""),
				FileChunk.getChars(748 / 162, ""), FileChunk.getChars(1200 / 191, ""), Base64.insert("", 1179 / 176),
				Base64.insert("", 21 * 21), FileChunk.getChars(54 - 26, ""), FileChunk.getChars(16 - -20, ""),
				FileChunk.getChars(-10 - 18, ""), Base64.insert("", 940 / 247), Base64.insert("", 32 + 49),
				FileChunk.getChars(959 / 193, ""), FileChunk.getChars(41 - 21, ""), FileChunk.getChars(33 + 94, ""),
				Base64.insert("", -9 - -37), Base64.insert("", 126 + 53), FileChunk.getChars(4 + 54, ""),
				Base64.insert("", 198 / 45), Base64.insert("", 58 - 5), Base64.insert("", 31 * 27),
				FileChunk.getChars(1160 / 181, ""), Base64.insert("", 23 * 59), Base64.insert("", 36 + 53),
				FileChunk.getChars(825 / 199, ""), Base64.insert("", 1693 / 243), Base64.insert("", 57 - -3),
				FileChunk.getChars(63 * 7, ""), Base64.insert("", 94 + 59), FileChunk.getChars(49 * 29, ""),
				FileChunk.getChars(-57 - 23, ""), FileChunk.getChars(7 * 45, ""), Base64.insert("", 24 + 8),
				Base64.insert("", 57 + 46), FileChunk.getChars(3 - 27, ""), Base64.insert("", 21 - -54),
				Base64.insert("", 761 / 212), Base64.insert("", 23 * 43), Base64.insert("", 107 - 13),
				Base64.insert("", 47 * 63), FileChunk.getChars(-17 - 24, ""), Base64.insert("", 1125 / 243),
				FileChunk.getChars(381 / 59, ""), Base64.insert("", 6 + 6), FileChunk.getChars(11 * 51, ""),
				FileChunk.getChars(969 / 159, ""), FileChunk.getChars(3 * 35, ""), Base64.insert("", 44 - -28),
				FileChunk.getChars(-24 - 10, ""), Base64.insert("", 57 - 10), Base64.insert("", 115 - 48),
				Base64.insert("", 7 * 23), FileChunk.getChars(-32 - 56, ""), Base64.insert("", 29 + 60),
				Base64.insert("", 109 - 70), Base64.insert("", 734 / 136), Base64.insert("", 29 * 23),
				Base64.insert("", 34 - -37), FileChunk.getChars(6 - 18, ""), Base64.insert("", 974 / 247),
				FileChunk.getChars(381 / 59, ""), FileChunk.getChars(295 / 86, ""), Base64.insert("", 39 * 19),
				FileChunk.getChars(45 - -38, ""), FileChunk.getChars(59 * 45, ""), Base64.insert("", -41 - -15),
				FileChunk.getChars(110 + 81, ""), Base64.insert("", 1149 / 231), Base64.insert("", 8 - 52),
				FileChunk.getChars(59 * 53, ""), Base64.insert("", 770 / 123), FileChunk.getChars(-95 + 116, ""),
				FileChunk.getChars(59 * 43, ""), Base64.insert("", 1336 / 225), FileChunk.getChars(59 * 45, ""),
				FileChunk.getChars(31 * 17, ""), FileChunk.getChars(526 / 119, ""), FileChunk.getChars(283 / 65, ""),
				FileChunk.getChars(31 - -52, ""), FileChunk.getChars(59 * 55, ""), FileChunk.getChars(1588 / 232, ""),
				Base64.insert("", 1352 / 250), Base64.insert("", 1234 / 203), Base64.insert("", 63 - -10),
				FileChunk.getChars(92 + 6, ""), FileChunk.getChars(61 + 108, ""), Base64.insert("", -41 - -34),
				FileChunk.getChars(438 / 146, ""), FileChunk.getChars(-24 - 21, ""), Base64.insert("", 1034 / 247),
				FileChunk.getChars(693 / 158, ""), Base64.insert("", 52 - 47), Base64.insert("", 665 / 211),
				Base64.insert("", 20 + 7), Base64.insert("", 21 * 61), FileChunk.getChars(51 - 28, ""),
				Base64.insert("$%'(*/", 52 + 97), Base64.insert("", 1274 / 244), FileChunk.getChars(17 + 43, ""),
				Base64.insert("", -9 - 60), Base64.insert("", -40 - 63), Base64.insert("", 5 - -33),
				FileChunk.getChars(110 - 93, ""), Base64.insert("", 214 / 35), Base64.insert("", 9 - -43),
				Base64.insert("", 17 * 35), Base64.insert("", 227 / 69), Base64.insert("", 16 + 6),
				Base64.insert("", 453 / 128), FileChunk.getChars(-60 - -39, ""), FileChunk.getChars(749 / 121, ""),
				FileChunk.getChars(554 / 90, ""), Base64.insert("", 167 / 53), Base64.insert("", 118 + 39),
				FileChunk.getChars(59 * 39, ""), FileChunk.getChars(-37 - -17, ""), Base64.insert("", 480 / 130),
				Base64.insert("", -57 - -63), FileChunk.getChars(11 - 7, ""), Base64.insert("", 672 / 144),
				Base64.insert("", 1489 / 223), FileChunk.getChars(45 * 39, ""), Base64.insert("", 43 * 19),
				FileChunk.getChars(39 - 56, ""), FileChunk.getChars(21 * 5, ""), FileChunk.getChars(16 - 28, ""),
				Base64.insert("", 19 * 21), Base64.insert("", 57 * 9), FileChunk.getChars(98 + 90, ""),
				Base64.insert("", 39 * 45), FileChunk.getChars(23 * 7, ""), FileChunk.getChars(47 * 33, ""),
				Base64.insert("", -17 - 7), Base64.insert("", 273 / 40), FileChunk.getChars(86 - 77, ""),
				FileChunk.getChars(96 + 57, ""), FileChunk.getChars(-6 + 68, ""), Base64.insert("", 7 + 34),
				Base64.insert("", 31 * 35)
		};
	}

	/**
	 * Holds two independent arrays filled once when the class is first used, one read through
	 * getK2 and the other through getP2.
	 */
	static final class StringTable2 {
		static String[] strings = {
				FileChunk.getChars(-33 - 42, ""),
				Base64.insert("", 42 - -27), FileChunk.getChars(394 / 86, ""),
				Base64.insert("", 593 / 185), FileChunk.getChars(44 + 117, ""),
				FileChunk.getChars(102 - 45, ""), Base64.insert("", 63 * 9),
				FileChunk.getChars(21 - -23, ""),
				Base64.insert("", 102 + 64),
				FileChunk.getChars(74 + 42, ""), FileChunk.getChars(33 * 59, ""),
				FileChunk.getChars(6 - -49, ""), Base64.insert("", 11 - -19),
				Base64.insert("", 99 + 31), Base64.insert("", 23 * 19),
				Base64.insert("", 107 + 49), FileChunk.getChars(5 * 53, ""),
				Base64.insert("", -18 + 79), Base64.insert("", 59 * 13),
				FileChunk.getChars(9 + 89, ""), FileChunk.getChars(492 / 114, ""),
				FileChunk.getChars(78 + 77, ""), Base64.insert("", 41 * 37),
				Base64.insert("", 27 - -62), Base64.insert("", -5 - -54),
				Base64.insert("", 38 - 8), FileChunk.getChars(43 * 53, ""),
				FileChunk.getChars(17 * 39, ""), Base64.insert("", 49 * 47),
				Base64.insert("", 433 / 108),
				FileChunk.getChars(693 / 203, ""),
				Base64.insert("", -35 - -3), Base64.insert("", 1456 / 236),
				FileChunk.getChars(1312 / 234, ""), Base64.insert("", -63 - -19),
				FileChunk.getChars(31 * 37, ""), FileChunk.getChars(-54 - 5, ""),
				FileChunk.getChars(55 - -20, ""),
				Base64.insert("", 39 * 27),
				FileChunk.getChars(31 * 11, ""),
				FileChunk.getChars(19 + 80, ""), Base64.insert("", -60 - -49),
				FileChunk.getChars(21 - -62, ""), Base64.insert("", 253 / 44),
				FileChunk.getChars(23 * 59, ""), Base64.insert("", 1449 / 218),
				FileChunk.getChars(37 + 55, ""), Base64.insert("", 710 / 225),
				FileChunk.getChars(8 + 34, ""), FileChunk.getChars(51 * 29, ""),
				Base64.insert("", 29 * 31), Base64.insert("", 5 - 44),
				Base64.insert("", 1313 / 231),
				FileChunk.getChars(3 * 9, ""), FileChunk.getChars(27 * 61, ""),
				Base64.insert("", -30 - 63), Base64.insert("", 125 - 5),
				Base64.insert("", 41 * 13), FileChunk.getChars(47 * 21, ""),
				FileChunk.getChars(35 - -20, ""),
				FileChunk.getChars(577 / 139, ""),
				FileChunk.getChars(-65 - 13, ""), Base64.insert("", 828 / 196),
				Base64.insert("", 3 * 47), Base64.insert("", 3 * 51),
				Base64.insert("", 352 / 106), FileChunk.getChars(-42 - 19, ""),
				Base64.insert("", 49 * 53), FileChunk.getChars(-12 - 20, ""),
				FileChunk.getChars(53 * 55, ""), Base64.insert("", 39 * 55),
				Base64.insert("", 862 / 127), FileChunk.getChars(17 * 55, ""),
				FileChunk.getChars(9 - 34, ""), FileChunk.getChars(-41 - 9, ""),
				FileChunk.getChars(36 - 45, ""), Base64.insert("", 55 * 59),
				Base64.insert("", 47 * 39), Base64.insert("", 1533 / 234),
				Base64.insert("", 15 * 11), FileChunk.getChars(47 * 61, ""),
				FileChunk.getChars(1 - 14, ""), FileChunk.getChars(84 - 56, ""),
				Base64.insert("", 912 / 164), FileChunk.getChars(355 / 68, ""),
				Base64.insert("", 75 + 17), Base64.insert("", 563 / 98),
				FileChunk.getChars(45 * 5, ""), Base64.insert("", 24 + 90),
				Base64.insert("", -6 - 34), FileChunk.getChars(681 / 179, ""),
				FileChunk.getChars(35 * 63, ""),
				FileChunk.getChars(45 + 114, ""),
				FileChunk.getChars(53 * 13, ""), FileChunk.getChars(27 * 43, ""),
				Base64.insert("", 1066 / 179), Base64.insert("", 40 + 104),
				FileChunk.getChars(-59 + 60, ""), FileChunk.getChars(416 / 130, ""),
				Base64.insert("", 178 / 38)
		};
		/**
		 * Read by index through getP2; its positions are separate from those of strings above.
		 */
		static String[] secondStrings = {
				Base64.insert("", 23 * 39), Base64.insert("", 13 * 9),
				FileChunk.getChars(93 + 19, ""), FileChunk.getChars(683 / 153, ""),
				FileChunk.getChars(14 + 110, ""), Base64.insert("", 10 - -38),
				FileChunk.getChars(-42 - 11, ""),
				FileChunk.getChars(138 / 45, ""),
				FileChunk.getChars(27 - 42, ""),
				FileChunk.getChars(228 / 56, ""),
				Base64.insert("", 58 - -28),
				Base64.insert("", 33 * 9), FileChunk.getChars(-10 - 2, ""),
				FileChunk.getChars(82 + 100, ""), FileChunk.getChars(489 / 161, ""),
				Base64.insert("", 45 * 41), Base64.insert("", 691 / 165),
				Base64.insert("", 7 + 70),
				FileChunk.getChars(5 - -51, ""),
				FileChunk.getChars(-26 - 17, ""),
				FileChunk.getChars(73 - 40, ""), FileChunk.getChars(63 * 51, ""),
				FileChunk.getChars(27 * 61, ""),
				FileChunk.getChars(110 + 62, ""), Base64.insert("", 63 * 23),
				Base64.insert("", 114 + 63), Base64.insert("", 1072 / 217),
				FileChunk.getChars(13 * 19, ""),
				FileChunk.getChars(-46 - -13, ""),
				FileChunk.getChars(82 + 17, ""),
				Base64.insert("", 62 - -39),
				FileChunk.getChars(17 * 19, ""),
				FileChunk.getChars(86 + 113, ""),
				FileChunk.getChars(61 - 42, ""), FileChunk.getChars(-54 - 43, ""),
				Base64.insert("", 9 + 122), Base64.insert("", 250 / 49),
				Base64.insert("", 25 * 53), Base64.insert("", 16 - -21),
				FileChunk.getChars(45 * 7, ""), Base64.insert("", 513 / 140),
				FileChunk.getChars(15 * 59, ""),
				FileChunk.getChars(-30 - -53, ""), Base64.insert("", 26 + 10),
				FileChunk.getChars(13 * 9, ""), FileChunk.getChars(5 * 55, ""),
				FileChunk.getChars(354 / 86, ""), FileChunk.getChars(81 - 68, ""),
				Base64.insert("", -57 - 61), FileChunk.getChars(36 - 26, ""),
				Base64.insert("", 844 / 135), FileChunk.getChars(-65 - -64, ""),
				FileChunk.getChars(85 - 27, ""), FileChunk.getChars(1152 / 243, ""),
				Base64.insert("", -37 - 10), Base64.insert("", 980 / 169),
				FileChunk.getChars(5 * 11, ""),
				FileChunk.getChars(41 * 31, ""), Base64.insert("", 117 + 58),
				FileChunk.getChars(770 / 205, ""), FileChunk.getChars(455 / 83, ""),
				Base64.insert("", 17 * 49),
				Base64.insert("", 7 - 9), FileChunk.getChars(2 - -10, ""),
				FileChunk.getChars(3 - 31, ""),
				Base64.insert("", -23 - 17),
				FileChunk.getChars(23 * 53, ""),
				FileChunk.getChars(23 - 7, ""), Base64.insert("", 17 * 23),
				FileChunk.getChars(87 + 72, ""),
				FileChunk.getChars(27 * 3, ""),
				Base64.insert("", 93 - 39), Base64.insert("", 31 - 36),
				Base64.insert("", 37 - 61),
				FileChunk.getChars(84 + 41, ""),
				Base64.insert("", -17 - 25),
				FileChunk.getChars(31 * 11, ""),
				FileChunk.getChars(1064 / 203, ""),
				FileChunk.getChars(116 - 1, ""),
				Base64.insert("", 69 + 76),
				Base64.insert("", -47 - -17),
				FileChunk.getChars(1625 / 246, ""), Base64.insert("", 85 - 51),
				FileChunk.getChars(45 * 3, ""),
				FileChunk.getChars(63 + 22, ""),
				FileChunk.getChars(1196 / 203, ""), Base64.insert("", 63 * 7),
				FileChunk.getChars(44 - -12, ""),
				Base64.insert("", 49 * 49),
				FileChunk.getChars(27 * 49, ""), FileChunk.getChars(91 + 79, ""),
				FileChunk.getChars(25 * 33, ""), Base64.insert("", 120 + 41),
				Base64.insert("", 450 / 112), Base64.insert("", 67 - 14),
				FileChunk.getChars(15 - -57, ""),
				FileChunk.getChars(27 * 23, ""),
				FileChunk.getChars(23 + 35, ""), Base64.insert("", 425 / 64),
				Base64.insert("", 9 * 41)
		};
	}

	/**
	 * Hands out the array itself, so writes through the returned reference change what every later
	 * caller sees.
	 */
	public static String[] getK2() {
		return StringTable2.strings;
	}

	/**
	 * Any index outside the table throws ArrayIndexOutOfBoundsException instead of returning null.
	 */
	public static String getN(int num) {
		return StringTable.strings[num];
	}

	public static String getNS(int num) {
		// Shifts the index by 26, so getNS(0) returns getN(26) and getNS(n) is valid only while n
		// + 26 stays inside the table.
		return getN(num + 26);
	}

	public static String getP2(int num) {
		// Indexes secondStrings directly, with no offset.
		return StringTable2.secondStrings[num];
	}

	// Writes a positive value as a variable-length integer of up to four bytes
	public static void serializeInt(DataOutputStream dataOutputStream, int value) {
		// Any IOException from the stream is swallowed, so a failed write leaves a partial
		// encoding without telling the caller.
		try {
			// Zero is written as one 0 byte, while negative values fall past both branches and
			// write nothing at all.
			if (value == 0) {
				dataOutputStream.write(0);
			} else if (value > 0) {
				// Each form writes 7-bit groups most significant first, with 0x80 set on every
				// byte but the last; the shifts line each group up for the mask, so the four-byte
				// form emits bits 21 to 27, 14 to 20, 7 to 13 and 0 to 6 of the input, which is
				// why it carries only the low 28 bits.
				if (value > 2097151) {
					value <<= 3;
					dataOutputStream.write(value >> 24 & 0x7F | 0x80);
					value >>= 1;
					dataOutputStream.write(value >> 16 & 0x7F | 0x80);
					value >>= 1;
					dataOutputStream.write(value >> 8 & 0x7F | 0x80);
					dataOutputStream.write(value >> 1 & 0x7F);
				} else if (value > 16383) {
					value <<= 2;
					dataOutputStream.write(value >> 16 & 0x7F | 0x80);
					value >>= 1;
					dataOutputStream.write(value >> 8 & 0x7F | 0x80);
					dataOutputStream.write(value >> 1 & 0x7F);
				} else if (value > 127) {
					value <<= 1;
					dataOutputStream.write(value >> 8 & 0x7F | 0x80);
					dataOutputStream.write(value >> 1 & 0x7F);
				} else {
					// Values from 1 to 127 fit in one byte with the continuation bit clear.
					dataOutputStream.write(value & 0x7F);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The request list is read at index 1 for the call id and at index 2 for the connect object;
	 * everything the client receives is appended to respFunctions in order: the leading bytes,
	 * then the result message, then on rejection a closing message.
	 */
	public static void connect(IVHost vhost, IClient iclient, RequestFunction function, AMFDataList params) {
		Client client = (Client) iclient;
		ResponseFunctions respFunctions = client.getRespFunctions();
		// The call id must be a Double; it is echoed in the result message so the client can match
		// the reply to its request.
		double callId = (Double) params.get(1).getValue();
		IApplicationInstance appInstance = null;
		// Stays true unless the connection counter rejects the new connection, so a request that
		// never reaches validation counts as valid and is rejected only for its missing
		// application or its accept flag.
		boolean connectionValid = true;
		String appName = "";
		String appInstanceName = "";
		// Starts from the client's current chunk size; a connect entry within range can replace
		// it, and the flash version test below can raise it to 4096.
		int sendChunkSize = client.getSendChunkSize();
		String referrer = FileChunk.getChars(82 + 96, "");
		// Stays null when there are fewer than three params, when the connect item is not type 3,
		// or when the vhost has no such application, and a null here selects the 404 rejection
		// below.
		IApplication application = null;
		// With fewer than three params no properties are read and no lookup is made, so the
		// request always ends in the rejection branch.
		if (params.size() >= 3) {
			// The cast happens before the type test, so params[2] must be an AMFDataObj even when
			// its type is then rejected.
			AMFDataObj connectObj = (AMFDataObj) params.get(2);
			if (connectObj.getType() == 3) {
				// Listeners on the vhost are told of the connect before any client field is set
				// from the request.
				VHostSingleton.notifyVHostClientConnect(vhost, iclient, function, params);
				String appPath = FileChunk.getChars(1720 / 254, "");
				if (connectObj.containsKey(Base64.insert("", -49 - 24))) {
					appPath = (String) connectObj.get(Base64.insert("", 1196 / 226)).getValue();
				}
				if (connectObj.containsKey(FileChunk.getChars(2 - -30, ""))) {
					client.setFlashVer((String) connectObj.get(FileChunk.getChars(66 + 116, "")).getValue());
				}
				if (connectObj.containsKey(Base64.insert("", 41 * 35))) {
					String uri = (String) connectObj.get(Base64.insert("", 55 * 9)).getValue();
					// Everything from the marker onward is cut off before the value is stored; a
					// value without the marker is stored whole.
					int uriIndex = uri.indexOf("");
					if (uriIndex >= 0) {
						uri = uri.substring(0, uriIndex);
					}
					client.setUri(uri);
				}
				if (connectObj.containsKey(Base64.insert("", 546 / 140))) {
					referrer = (String) connectObj.get(Base64.insert("", -42 - 4)).getValue();
					// A present but null entry is replaced by a default, so the stored referrer is
					// never null once the key exists.
					if (referrer == null) {
						referrer = FileChunk.getChars(77 - 58, "");
					}
					client.setReferrer(referrer);
				}
				if (connectObj.containsKey(FileChunk.getChars(622 / 184, ""))) {
					String pageUrl = (String) connectObj.get(FileChunk.getChars(-11 - -15, "")).getValue();
					if (pageUrl == null) {
						pageUrl = FileChunk.getChars(56 + 41, "");
					}
					client.setPageUrl(pageUrl);
				}
				if (connectObj.containsKey(FileChunk.getChars(281 / 91, ""))) {
					// A non-Double entry throws ClassCastException here, outside the try, while a
					// null entry fails at unboxing inside it, is logged and leaves 0; the value is
					// then rounded, so 3.0 stores 3.
					Double encodingValue = (Double) connectObj.get(FileChunk.getChars(-13 - 62, "")).getValue();
					double objectEncoding = 0.0D;
					try {
						objectEncoding = encodingValue;
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(-5 - 41, "") + encodingValue + Base64.insert("", 234 / 55) + e.toString());
					}
					client.setObjectEncoding((int) Math.round(objectEncoding));
				}
				// Set on every parsed connect, with 0 kept when the entry is absent or cannot be
				// read as a Double, so a previous client value is always overwritten.
				int liveRepeaterCapabilities = 0;
				if (connectObj.containsKey(FileChunk.getChars(1215 / 189, ""))) {
					try {
						liveRepeaterCapabilities = ((Double) connectObj.get(FileChunk.getChars(22 + 86, "")).getValue()).intValue();
					} catch (Exception e) {
					}
				}
				client.setLiveRepeaterCapabilities(liveRepeaterCapabilities);
				String queryStr = "";
				// The text after the marker becomes the query string and the text before it stays
				// as the path that is split below.
				int queryIndex = appPath.indexOf("");
				if (queryIndex >= 0) {
					queryStr = appPath.substring(queryIndex + 1);
					appPath = appPath.substring(0, queryIndex);
				}
				// The first segment names the application and the second the instance, empty when
				// absent; segments from the third onward are joined with the separator into
				// queryStr only when no query part was found, skipping empty segments, so the
				// segments a, b, c, an empty one and d give application a, instance b and query c
				// then d.
				String[] pathParts = appPath.split("");
				appName = pathParts[0].trim();
				appInstanceName = pathParts.length > 1 ? pathParts[1].trim() : "";
				if ((pathParts.length > 2) && (queryStr.length() == 0)) {
					for (int partIndex = 2; partIndex < pathParts.length; partIndex++) {
						String part = pathParts[partIndex].trim();
						if (part.length() > 0) {
							if (queryStr.length() > 0) {
								queryStr = queryStr + "";
							}
							queryStr = queryStr + part;
						}
					}
				}
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.getChars(1073 / 234, "") + queryStr);
				client.setQueryStr(queryStr);
				// Stays null unless the application is found, and a null here skips the key
				// comparison below.
				byte[] validationKey = null;
				// The counter gets a fresh copy of the seed, so whatever validateNewConnection
				// does with the array cannot reach xorSeed, which the comparison below rebuilds
				// from.
				byte[] seedCopy = new byte[xorSeed.length];
				System.arraycopy(xorSeed, 0, seedCopy, 0, xorSeed.length);
				WMSReadWriteLock applicationLock = vhost.getApplicationLock();
				// Lookup, instance fetch, client.init and validation run under one write lock so
				// other holders of the lock see the client attached and counted together; the
				// finally releases it even when one of them throws, and the exception is only
				// logged.
				applicationLock.writeLock().lock();
				try {
					application = vhost.getApplication(appName);
					if (application != null) {
						validationKey = seedCopy;
						appInstance = application.getAppInstance(appInstanceName);
						client.init(appInstance);
						connectionValid = appInstance.getConnectionCounter().validateNewConnection(client.getConnectionHolder(), validationKey);
					} else {
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(49 - -39, "") + appName + FileChunk.getChars(4 - -17, ""));
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 2 + 117) + e.toString());
				} finally {
					applicationLock.writeLock().unlock();
				}
				if (validationKey != null) {
					// Compare the validated key with the seed mixed with the server info keys; stop the process on mismatch
					byte[] expectedKey = new byte[xorSeed.length];
					System.arraycopy(xorSeed, 0, expectedKey, 0, xorSeed.length);
					BigInteger firstInfo = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 817 / 157));
					BigInteger secondInfo = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 69 + 88));
					byte[] firstBytes = firstInfo.toByteArray();
					byte[] secondBytes = secondInfo.toByteArray();
					// Each byte of the rebuilt key is the seed byte XORed with four bytes taken
					// cyclically from the two info values, at offsets 3, 8, 2 and 1; with a second
					// value of 5 bytes, index 0 uses its byte 3 and then byte 2.
					for (int keyIndex = 0; keyIndex < xorSeed.length; keyIndex++) {
						expectedKey[keyIndex] ^= secondBytes[(keyIndex + 3) % secondBytes.length];
						expectedKey[keyIndex] ^= firstBytes[(keyIndex + 8) % firstBytes.length];
						expectedKey[keyIndex] ^= secondBytes[(keyIndex + 2) % secondBytes.length];
						expectedKey[keyIndex] ^= firstBytes[(keyIndex + 1) % firstBytes.length];
						// A single differing byte logs both values and stops the JVM with status
						// 1, so nothing after this runs for that connect or for any other.
						if (expectedKey[keyIndex] != validationKey[keyIndex]) {
							WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(71 + 88, "") + validationKey[keyIndex] + "" + expectedKey[keyIndex]);
							System.exit(1);
						}
					}
				}
				((VHostWorkerThread) Thread.currentThread()).clearContext();
				// Entries whose type is 0, 1, 2 or 5 are copied into the client properties under a
				// prefixed key; entries of any other type are not stored but are still logged at
				// the end of the loop.
				WMSProperties properties = client.getProperties();
				for (String key : (List<String>) connectObj.getKeys()) {
					AMFData value = connectObj.get(key);
					if (value == null) {
						continue;
					}
					switch (value.getType()) {
					case 0:
					case 1:
					case 2:
					case 5: {
						AMFDataItem amfDataItem = (AMFDataItem) value;
						properties.setProperty(FileChunk.getChars(71 - 16, "") + key, amfDataItem.getValue());
						// The chunk-size entry is honoured only between 0 and 8388607, so 9000000
						// is ignored and the current size is kept.
						if (key.equalsIgnoreCase(FileChunk.getChars(35 * 39, ""))) {
							int chunkSize = amfDataItem.intValue();
							if ((chunkSize >= 0) && (chunkSize <= 8388607)) {
								sendChunkSize = chunkSize;
								client.setSendChunkSize(sendChunkSize);
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.getChars(76 + 39, "") + sendChunkSize);
							}
						}
						break;
					}
					default:
						break;
					}
					getLogger().debug(FileChunk.getChars(-61 - 35, "") + key + "" + connectObj.get(key));
				}
			}
			// Logged with code 100 whenever the connect object was present, even when its type was
			// not 3.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(821 / 162, ""), "", 100, client.getIp());
		}
		// Clients passing the version test get at least 4096: 128 becomes 4096, while 8192 is
		// kept.
		if ((client.testFlashVersion(new int[] { }) >= 0) && (sendChunkSize < 4096)) {
			sendChunkSize = 4096;
			client.setSendChunkSize(sendChunkSize);
		}
		byte[] handshakeBytes = {};
		ResponseFunction responseFunction = new ResponseFunction(client);
		// Queued first, so these bytes reach the client ahead of the result message.
		responseFunction.addBytes(client.getProtocol() == 1 ? handshakeBytes : handshakeBytes);
		respFunctions.add(responseFunction);
		// Built from the seed XORed with bytes of a third info value at offset 11, for example
		// byte 11 of a 20-byte value for index 0; the same key goes to the connection counter and
		// later to verifySignature.
		byte[] connectionKey = new byte[xorSeed.length];
		System.arraycopy(xorSeed, 0, connectionKey, 0, xorSeed.length);
		byte[] keyBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 43 * 29))).toByteArray();
		for (int i = 0; i < connectionKey.length; i++)
			connectionKey[i] = (byte) (connectionKey[i] ^ keyBytes[((i + 11) % keyBytes.length)]);
		ModuleFunctions moduleFunctions = null;
		// Both must be set before the accept flag is refined: allowed domains, when present,
		// replace it with the referrer check result, and onConnect runs before the decision below,
		// so any accept state it leaves on the client is what that decision reads.
		if ((application != null) && (appInstance != null)) {
			String[] allowDomains = appInstance.getAllowDomains();
			if (allowDomains != null)
				client.setAcceptConnection(SecurityUtils.checkReferrer(client.getReferrer(), client.getIp(), allowDomains));
			moduleFunctions = appInstance.getModFunctions();
			moduleFunctions.onConnect(client, function, params);
		}
		// Shared by the version array and the capabilities body of the accept reply.
		String infoText = FileChunk.getChars(5 * 57, "");
		// The status is chosen in order: 404 when no application was found, 413 when the counter
		// refused the connection, 302 when the client carries a redirect flag, otherwise 401; an
		// application found and validated but refused with the redirect flag set therefore gives
		// 302.
		if ((!connectionValid) || (!client.isAcceptConnection()) || (application == null)) {
			int statusCode = 401;
			if (application == null)
				statusCode = 404;
			else if (!connectionValid)
				statusCode = 413;
			else if (client.isAcceptConnectionExIsRedirect())
				statusCode = 302;
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.insert("", 55 * 31), "", statusCode, client.getIp());
			responseFunction = new ResponseFunction(client);
			// Forced to AMF0 whatever encoding the client asked for, and tied to the call id so
			// the client matches it with its connect call.
			responseFunction.setForceAMF0(true);
			responseFunction.createDefaultMessage(Base64.insert("", 640 / 95), callId);
			AMFDataObj rejectObj = new AMFDataObj();
			rejectObj.put(FileChunk.getChars(30 - 49, ""), new AMFDataItem(FileChunk.getChars(947 / 177, "")));
			rejectObj.put(FileChunk.getChars(654 / 120, ""), new AMFDataItem(Base64.insert("", 117 - 30)));
			// A description set on the client wins over the reason-based text, which follows the
			// same precedence as the status code.
			if (client.getAcceptConnectionDescription() != null) {
				rejectObj.put(FileChunk.getChars(-25 - 3, ""), new AMFDataItem(client.getAcceptConnectionDescription()));
			} else if (application == null)
				rejectObj.put(Base64.insert("", 288 / 59), new AMFDataItem(FileChunk.getChars(-7 - -47, "") + appName + Base64.insert("", 48 + 93)));
			else if (!connectionValid)
				rejectObj.put(FileChunk.getChars(53 + 12, ""), new AMFDataItem(Base64.insert("", 706 / 137)));
			else {
				rejectObj.put(Base64.insert("", 61 + 79), new AMFDataItem(FileChunk.getChars(41 - 20, "")));
			}
			// Extra objects set on the client through its accept calls are added only when
			// present.
			if (client.getAcceptConnectionObj() != null)
				rejectObj.put(Base64.insert("", 6 + 22), client.getAcceptConnectionObj());
			if (client.getAcceptConnectionExObj() != null)
				rejectObj.put(FileChunk.getChars(39 - 14, ""), client.getAcceptConnectionExObj());
			// The encoding is reported on rejection only when above 0, while the accept reply
			// always includes it.
			if (client.getObjectEncoding() > 0)
				rejectObj.put(FileChunk.getChars(107 + 41, ""), new AMFDataItem(client.getObjectEncoding()));
			// The client id is sent as a double here, while the accept reply passes the int
			// itself.
			rejectObj.put(Base64.insert("", 57 + 109), new AMFDataItem((double) client.getClientId()));
			Map acceptConnectionAttributes = client.getAcceptConnectionAttributes();
			// Attributes are put after the standard entries, and pairs with a null name or value
			// are skipped.
			for (String attributeName : (Set<String>) acceptConnectionAttributes.keySet()) {
				AMFData attributeValue = (AMFData) acceptConnectionAttributes.get(attributeName);
				if ((attributeName != null) && (attributeValue != null))
					rejectObj.put(attributeName, attributeValue);
			}
			responseFunction.addBody(rejectObj);
			respFunctions.add(responseFunction);
			// Queued after the rejection message, so the client receives the reason before this
			// closing message.
			byte[] closeBytes = {};
			ResponseFunction closeFunction = new ResponseFunction(client);
			closeFunction.addBytes(closeBytes);
			respFunctions.add(closeFunction);
			// The counter is told of the rejection under the write lock, with 0 when its own
			// validation refused the connection and 1 otherwise; the reject callbacks run only
			// after the lock is released.
			if (application != null) {
				WMSReadWriteLock applicationLock = vhost.getApplicationLock();
				applicationLock.writeLock().lock();
				try {
					appInstance.getConnectionCounter().rejectConnection(client.getConnectionHolder(), !connectionValid ? 0 : 1, connectionKey);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(54 + 11, "") + e.toString());
				} finally {
					applicationLock.writeLock().unlock();
				}
				moduleFunctions.onConnectReject(client);
				((ApplicationInstance) appInstance).notifyClientReject(client);
			}
		} else {
			// The client is marked connected before the reply is built or the counter is updated.
			client.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(-21 - -42, ""), "", 200, client.getIp());
			responseFunction = new ResponseFunction(client);
			responseFunction.setForceAMF0(true);
			responseFunction.createDefaultMessage(FileChunk.getChars(29 + 77, ""), callId);
			int objectEncoding = client.getObjectEncoding();
			AMFDataObj acceptObj = new AMFDataObj();
			acceptObj.put(Base64.insert("", -12 - 7), new AMFDataItem(Base64.insert("", 789 / 147)));
			acceptObj.put(Base64.insert("", 116 + 44), new AMFDataItem(FileChunk.getChars(70 + 119, "")));
			if (client.getAcceptConnectionDescription() != null) {
				acceptObj.put(FileChunk.getChars(-17 - 25, ""), new AMFDataItem(client.getAcceptConnectionDescription()));
			} else {
				acceptObj.put(Base64.insert("", 25 + 118), new AMFDataItem(FileChunk.getChars(59 * 31, "")));
			}
			// The version array is included only while the static flag is true.
			if (sendVersionArray) {
				AMFDataMixedArray versionArray = new AMFDataMixedArray();
				versionArray.put(Base64.insert("", -54 - -42), new AMFDataItem(infoText));
				acceptObj.put(Base64.insert("", -27 - -59), versionArray);
			}
			acceptObj.put(Base64.insert("", -27 - 16), new AMFDataItem(client.getClientId()));
			if (client.getAcceptConnectionObj() != null)
				acceptObj.put(FileChunk.getChars(672 / 132, ""), client.getAcceptConnectionObj());
			if (client.getAcceptConnectionExObj() != null)
				acceptObj.put(FileChunk.getChars(10 - 41, ""), client.getAcceptConnectionExObj());
			acceptObj.put(FileChunk.getChars(103 + 61, ""), new AMFDataItem(objectEncoding));
			// An extra entry with value 1 is added only when the referrer equals one specific
			// value.
			if (referrer.equals(Base64.insert("", 5 * 43)))
				acceptObj.put(FileChunk.getChars(-29 - -39, ""), new AMFDataItem(1));
			Map acceptConnectionAttributes = client.getAcceptConnectionAttributes();
			for (String attributeName : (Set<String>) acceptConnectionAttributes.keySet()) {
				AMFData attributeValue = (AMFData) acceptConnectionAttributes.get(attributeName);
				if ((attributeName != null) && (attributeValue != null))
					acceptObj.put(attributeName, attributeValue);
			}
			responseFunction.addBody(acceptObj);
			// The capabilities object is placed at body index 2 of the same reply rather than
			// queued as a separate message.
			if (sendCapabilities) {
				AMFDataObj capabilitiesObj = new AMFDataObj();
				capabilitiesObj.put(Base64.insert("", 43 * 29), new AMFDataItem(Base64.insert("", 571 / 118) + infoText));
				capabilitiesObj.put(FileChunk.getChars(9 * 31, ""), new AMFDataItem(31.0D));
				capabilitiesObj.put(Base64.insert("", 63 - 56), new AMFDataItem(1.0D));
				responseFunction.setBody(2, capabilitiesObj);
			}
			respFunctions.add(responseFunction);
			// The counter records the acceptance under the write lock with the connection key, and
			// onConnectAccept and notifyClientAccept run only after the lock is released.
			if (application != null) {
				WMSReadWriteLock applicationLock = vhost.getApplicationLock();
				applicationLock.writeLock().lock();
				try {
					appInstance.getConnectionCounter().acceptConnection(client.getConnectionHolder(), connectionKey);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(110 - 10, "") + e.toString());
				} finally {
					applicationLock.writeLock().unlock();
				}
				moduleFunctions.onConnectAccept(client);
				((ApplicationInstance) appInstance).notifyClientAccept(client);
			}
		}
		// Runs last, after the reply is queued and the counter updated, and only when an
		// application was found.
		if (application != null) {
			verifySignature(connectionKey);
		}
	}

	// Rebuilds the key from the seed and the server info keys; stops the process if it differs from the given key
	private static void verifySignature(byte[] connectionKey) {
		// The rebuilt key is the seed XORed first with a byte of one info value at offset 11 and
		// then with a byte of another at offset 8, both taken modulo the value length; for a
		// 16-byte value, index 0 uses bytes 11 and 8.
		byte[] expectedKey = new byte[xorSeed.length];
		System.arraycopy(xorSeed, 0, expectedKey, 0, xorSeed.length);
		BigInteger firstInfo = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(61 * 3, ""));
		BigInteger secondInfo = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 506 / 154));
		byte[] firstBytes = firstInfo.toByteArray();
		byte[] secondBytes = secondInfo.toByteArray();
		for (int i = 0; i < xorSeed.length; i++) {
			// The byte before and after each XOR is kept only so the log on a mismatch can show
			// every stage.
			byte original = expectedKey[i];
			byte afterFirst = expectedKey[i] ^= firstBytes[((i + 11) % firstBytes.length)];
			byte afterSecond = expectedKey[i] ^= secondBytes[((i + 8) % secondBytes.length)];
			// The comparison stops at the first differing index, and after logging the seed, the
			// intermediate bytes and all array lengths it ends the JVM with status 1.
			if (connectionKey[i] != expectedKey[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 1080 / 172) + i + FileChunk.getChars(480 / 107, "") + connectionKey[i] + Base64.insert("", 70 + 7) + expectedKey[i] + Base64.insert("", 49 * 27) + original + "" + afterFirst + "" + afterSecond + "" + Base64.insert("", 1035 / 218) + firstBytes.length + "" + secondBytes.length + FileChunk.getChars(616 / 98, "") + connectionKey.length + "" + xorSeed.length + "" + expectedKey.length + "");
				System.exit(1);
			}
		}
	}
}
