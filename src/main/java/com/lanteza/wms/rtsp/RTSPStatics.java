/*
 * Maps a numeric RTSP status code to a response message and stores both on an RTPRequestStatus.
 * Both setStatus overloads share the statusCodes table. The two-argument form passes a null
 * message, so the three-argument form looks the code up in the table. A message supplied by the
 * caller skips the lookup entirely.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics {
	/**
	 * Each row is a pair: element 0 is compared with the code's decimal text, and element 1 is the
	 * message used for that code. Rows are scanned in order and the first match wins, so a
	 * duplicate code further down the table is never reached.
	 */
	public static String[][] statusCodes = new String[][]{
		{ Base64.insert("",  -12 - 56), FileChunk.getChars(66 + 65,  "")},
	    { FileChunk.getChars(38 - 4,  ""), Base64.insert("",  -1 - -34)},
	    { Base64.insert("",  44 + 74), FileChunk.getChars(49 * 55,  "")},
	    { FileChunk.getChars(63 - -43,  ""), Base64.insert("",  712 / 159)},
	    { FileChunk.getChars(957 / 218,  ""), FileChunk.getChars(69 + 67,  "")},
	    { FileChunk.getChars(78 - 29,  ""), Base64.insert("",  -44 - 32)},
	    { FileChunk.getChars(68 + 49,  ""), FileChunk.getChars(858 / 141,  "")},
	    { FileChunk.getChars(-47 - -17,  ""), FileChunk.getChars(57 * 9,  "")},
	    { FileChunk.getChars(123 + 104,  ""), Base64.insert("",  -39 - -32)},
	    { Base64.insert("",  532 / 165), FileChunk.getChars(93 + 55,  "")},
	    { Base64.insert("",  53 * 53), FileChunk.getChars(280 / 79,  "")},
	    { FileChunk.getChars(33 * 31,  ""), FileChunk.getChars(57 * 11,  "")},
	    { Base64.insert("",  41 * 35), FileChunk.getChars(-30 - -39,  "")},
	    { Base64.insert("",  1558 / 252), Base64.insert("",  -58 - -1)},
	    { FileChunk.getChars(109 + 110,  ""), Base64.insert("",  -103 + 105)},
	    { Base64.insert("",  27 * 25), Base64.insert("",  104 + 93)},
	    { FileChunk.getChars(44 + 9,  ""), Base64.insert("",  -63 - -53)},
	    { FileChunk.getChars(469 / 73,  ""), FileChunk.getChars(45 + 10,  "")},
	    { FileChunk.getChars(-46 - 57,  ""), FileChunk.getChars(51 * 15,  "")},
	    { FileChunk.getChars(-4 - 58,  ""), Base64.insert("",  61 * 63)},
	    { FileChunk.getChars(-34 - 42,  ""), Base64.insert("",  55 * 39)},
	    { Base64.insert("",  29 * 45), FileChunk.getChars(-41 - 50,  "")},
	    { FileChunk.getChars(-3 - 47,  ""), Base64.insert("",  49 * 37)},
	    { FileChunk.getChars(3 + 56,  ""), FileChunk.getChars(125 + 21,  "")},
	    { FileChunk.getChars(547 / 150,  ""), FileChunk.getChars(207 / 42,  "")},
	    { Base64.insert("",  47 + 100), Base64.insert("",  -35 - -61)},
	    { FileChunk.getChars(-19 - 57,  ""), FileChunk.getChars(33 - -57,  "")},
	    { Base64.insert("",  27 * 23), Base64.insert("",  60 + 51)},
	    { FileChunk.getChars(674 / 199,  ""), FileChunk.getChars(27 + 69,  "")},
	    { FileChunk.getChars(13 * 51,  ""), Base64.insert("",  27 * 27)},
	    { Base64.insert("",  63 * 63), FileChunk.getChars(32 - -60,  "")},
	    { FileChunk.getChars(1250 / 196,  ""), Base64.insert("",  95 + 94)},
	    { Base64.insert("",  94 + 32), Base64.insert("",  1423 / 247)},
	    { FileChunk.getChars(59 + 110,  ""), Base64.insert("",  12 - -37)},
	    { FileChunk.getChars(6 - -33,  ""), FileChunk.getChars(32 - 8,  "")},
	    { FileChunk.getChars(29 * 43,  ""), Base64.insert("",  91 + 18)},
	    { Base64.insert("",  23 * 57), FileChunk.getChars(687 / 133,  "")},
	    { FileChunk.getChars(35 * 35,  ""), Base64.insert("",  13 * 23)},
	    { FileChunk.getChars(-2 - 25,  ""), FileChunk.getChars(737 / 122,  "")},
	    { FileChunk.getChars(31 * 3,  ""), Base64.insert("",  94 - 16)},
	    { Base64.insert("",  -14 - 52), FileChunk.getChars(21 * 49,  "")},
	    { FileChunk.getChars(29 * 11,  ""), FileChunk.getChars(1167 / 189,  "")},
	    { FileChunk.getChars(35 - -7,  ""), Base64.insert("",  45 * 29)},
	    { Base64.insert("",  59 * 39), FileChunk.getChars(-12 - 20,  "")},
	};

	
	
    /**
     * Same as the three-argument form with no message, so the message always comes from the table
     * or from its fallback.
     */
    static public void setStatus(RTPRequestStatus status, int code) {
    	RTSPStatics.setStatus(status, code, null);
    }
    
    static public void setStatus(RTPRequestStatus status, int code, String responseMessage) {
    	if(responseMessage == null)
    	{
	    	// A linear scan; the int is turned into its decimal text (404 becomes the string 404)
	    	// because the table holds strings.
	    	for(int i=0;i<statusCodes.length;i++)
	    	{
	    		if(statusCodes[i][0].equals(code+""))
	    		{
	    			responseMessage = statusCodes[i][1];
	    			break;
	    		}
	    	}
	    	
	    	// No row matched, so a fixed fallback message is used; on this path responseMessage is
	    	// non-null from here on.
	    	if(responseMessage == null)
	    		responseMessage = Base64.insert("",  26 - -60);
    	}
    			
    	// The code is stored even when it has no row in the table.
    	status.setResponseCode(code);
    	if(responseMessage != null)
    		status.setResponseMessage(responseMessage);
    }
    	
}
