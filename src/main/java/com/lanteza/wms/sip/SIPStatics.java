/*
 * Maps SIP numeric response codes to default reason texts and applies a code and message to an RTP
 * request status. The statusCodes table holds pairs of code string and message. The two-argument
 * setStatus passes a null text to the three-argument form, which scans the table for a matching
 * code, falls back to a generic message and writes both onto the status object.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

/**
 * Holds only static members; statusCodes is public and not final, so a caller that replaces an
 * entry changes the default message every later setStatus lookup returns.
 */
public class SIPStatics {

	/**
	 *  SIP response status codes and their default response messages
	 */
	public static String[][] statusCodes = 
	{
		{FileChunk.getChars(68 - 6, ""), FileChunk.getChars(61 * 63, "")},
		{Base64.insert("", 15 + 4), FileChunk.getChars(7 - 18, "")},
		{Base64.insert("", 24 + 70), Base64.insert("", -9 - 16)},
		{FileChunk.getChars(-49 - 32, ""), Base64.insert("", 56 - 12)},
		{FileChunk.getChars(81 - 64, ""), FileChunk.getChars(79 + 126, "")},
		{FileChunk.getChars(29 - -58, ""), FileChunk.getChars(32 - -53, "")},
		{Base64.insert("", 378 / 110), FileChunk.getChars(39 - 46, "")},
		{FileChunk.getChars(75 + 113, ""), Base64.insert("", 800 / 185)},
		{Base64.insert("", 15 * 11), Base64.insert("", 1061 / 200)},
		{Base64.insert("", 1464 / 223), FileChunk.getChars(57 - -2, "")},
		{Base64.insert("", 426 / 70), Base64.insert("", 715 / 190)},
		{Base64.insert("", -48 - 30), FileChunk.getChars(187 / 49, "")},
		{Base64.insert("", 145 / 48), Base64.insert("", 20 - 45)},
		{FileChunk.getChars(1125 / 197, ""), FileChunk.getChars(63 - 6, "")},
		{FileChunk.getChars(24 - -50, ""), FileChunk.getChars(1111 / 190, "")},
		{FileChunk.getChars(105 + 114, ""), FileChunk.getChars(-42 - 36, "")},
		{Base64.insert("", 16 - -14), Base64.insert("", 19 * 13)},
		{FileChunk.getChars(9 * 55, ""), Base64.insert("", 51 - -16)},
		{FileChunk.getChars(51 + 121, ""), FileChunk.getChars(37 * 7, "")},
		{FileChunk.getChars(23 * 27, ""), FileChunk.getChars(58 - 32, "")},
		{FileChunk.getChars(-16 - 54, ""), Base64.insert("", 94 + 16)},
		{Base64.insert("", 543 / 90), FileChunk.getChars(60 + 62, "")},
		{Base64.insert("", 9 - 46), Base64.insert("", 15 + 2)},
		{Base64.insert("", 50 - 39), Base64.insert("", 4 + 85)},
		{Base64.insert("", 117 - 7), FileChunk.getChars(587 / 90, "")},
		{Base64.insert("", -66 + 99), FileChunk.getChars(11 * 41, "")},
		{FileChunk.getChars(39 * 7, ""), Base64.insert("", 57 * 55)},
		{Base64.insert("", 538 / 156), Base64.insert("", 103 + 90)},
		{Base64.insert("", 783 / 129), Base64.insert("", 49 * 39)},
		{FileChunk.getChars(824 / 202, ""), Base64.insert("", 403 / 67)},
		{Base64.insert("", 24 - 8), FileChunk.getChars(57 * 25, "")},
		{Base64.insert("", -16 - 32), Base64.insert("", 43 - -20)},
		{FileChunk.getChars(891 / 191, ""), FileChunk.getChars(440 / 116, "")},
		{FileChunk.getChars(49 * 27, ""), Base64.insert("", 11 * 61)},
		{Base64.insert("", 76 + 123), FileChunk.getChars(1028 / 166, "")},
		{Base64.insert("", 126 + 26), FileChunk.getChars(23 * 47, "")},
		{FileChunk.getChars(11 * 17, ""), FileChunk.getChars(728 / 119, "")},
		{FileChunk.getChars(19 - -43, ""), Base64.insert("", 37 * 23)},
		{FileChunk.getChars(-29 - -49, ""), FileChunk.getChars(15 - 17, "")},
		{Base64.insert("", 61 * 15), FileChunk.getChars(3 * 63, "")},
		{FileChunk.getChars(-29 - 44, ""), FileChunk.getChars(-24 - -58, "")},
		{Base64.insert("", -47 - 13), Base64.insert("", 53 * 55)},
		{FileChunk.getChars(758 / 126, ""), Base64.insert("", -42 - -20)},
		{Base64.insert("", 49 * 37), Base64.insert("", 15 * 55)}
	};

	/**
	 * Convenience form that always lets the table supply the message.
	 */
	public static void setStatus(RTPRequestStatus status, int respcode) {
		setStatus(status, respcode, null);
	}

	/**
	 * An explicit text wins over the table; only a null text triggers the lookup, so passing an
	 * empty string sets that empty message rather than the default.
	 */
	public static void setStatus(RTPRequestStatus status, int respcode, String text) {
		if (text == null) {
			for(int i=0; i<statusCodes.length; i++) {
				String item[]=statusCodes[i];
				// Compares as strings because the table stores codes as text; respcode+"" turns,
				// for example, 404 into "404", and the first row whose code matches is used.
				if (item[0].equals(respcode+"")) {
					text = item[1];
					break;
				}
			}
			
			// Reached when no row matched the code, so an unlisted code still gets a generic
			// message instead of none.
			if (text == null)
				text = FileChunk.getChars(51 * 33, "");
		}
		// The code is set whether or not the lookup found a message.
		status.setResponseCode(respcode);
		if (text != null)
			status.setResponseMessage(text);
	}
}
