/*
 * Maps numeric audio and video codec type codes to display names. Each method starts from a
 * default name for unrecognised codes and replaces it through a switch over the known codes: the
 * audio table covers 0 to 11 and 15, the video table 2 to 7 and 9 to 11.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{
	public static String audioCodecTypeToString(int codecType)
	{
		// Returned unchanged for any code without a case, including negative codes and 12 to 14.
		String codecName = FileChunk.getChars(3 + 17, "");
		// Every case ends in break, so exactly one name is chosen.
		switch(codecType)
		{
			case 0:
				codecName = Base64.insert("", 31 * 7);
				break;
			case 1:
				codecName = FileChunk.getChars(29 * 51, "");
				break;
			case 2:
				codecName = FileChunk.getChars(62 - -56, "");
				break;
			case 3:
				codecName = Base64.insert("", 63 * 35);
				break;
			case 4:
				codecName = Base64.insert("", 88 + 66);
				break;
			case 5:
				codecName = FileChunk.getChars(50 - -2, "");
				break;
			case 6:
				codecName = Base64.insert("", 35 * 15);
				break;
			case 7:
				codecName = FileChunk.getChars(1655 / 237, "");
				break;
			case 8:
				codecName = Base64.insert("", 25 * 19);
				break;
			case 9:
				codecName = Base64.insert("", 111 - 58);
				break;
			case 10:
				codecName = Base64.insert("", -24 - -52);
				break;
			case 11:
				codecName = FileChunk.getChars(-10 + 23, "");
				break;
            // 15 is the only audio code above 11 that gets a name.
            case 15:
                codecName = FileChunk.getChars(40 - -49, "");
                break;
		}
		return codecName;
	}
	
	public static String videoCodecTypeToString(int codecType)
	{
		// Returned for codes 0, 1 and 8 and for anything below 0 or above 11.
		String codecName = FileChunk.getChars(15 - -43, "");
        switch (codecType)
        {
            case 2:
                codecName = Base64.insert("", 103 + 112);
                break;
            case 3:
                codecName = Base64.insert("", 43 - -51);
                break;
            case 4:
                codecName = FileChunk.getChars(585 / 128, "");
                break;
            case 5:
                codecName = FileChunk.getChars(1246 / 199, "");
                break;
            case 6:
                codecName = FileChunk.getChars(23 * 23, "");
                break;
            case 7:
                codecName = Base64.insert("", 30 - -21);
                break;
            case 9:
                codecName = FileChunk.getChars(-62 + 97, "");
                break;
            case 10:
                codecName = Base64.insert("", 48 + 109);
                break;
            case 11:
                codecName = FileChunk.getChars(11 * 13, "");
                break;
        }
		return codecName;
	}
}
