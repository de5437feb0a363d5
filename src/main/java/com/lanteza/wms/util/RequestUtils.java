/*
 * Writes a diagnostic dump of one request packet to a new text file under the virtual host's home
 * directory. The header lists the host, application and instance, client, stream counters, the AMF
 * object, length, offset and caller info. After it comes a formatted byte dump, with the row
 * holding offset marked by the offset's low hex digit. Errors are logged and never reach the
 * caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils {

	public static void dumpRequestPacket(String path, byte[] amfData, int length, int offset, IVHost vhost, Client client, IMediaStream stream, AMFObj amfObj, String info)
	{
		try
		{
			String homePath = vhost.getHomePath();
			Date date = new Date();
			FastDateFormat fdf = FastDateFormat.getInstance(FileChunk.getChars(25 * 19, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			// The file name combines the caller's path with a timestamp; a counter may be added
			// below.
			String fileName = homePath + FileChunk.getChars(80-27, "") + path + FileChunk.getChars(325 / 70, "") + fdf.format(date);

			File f = new File(homePath + Base64.insert("", 107 - 40)); 

			// mkdir creates one directory level only, so the home path itself must already exist.
			if (!f.exists())
				f.mkdir();

			int i = 0;
			File fn = new File(fileName + FileChunk.getChars(93 + 21, ""));     
			// Appends 1, 2, 3 and so on until an unused name is found, so a dump never overwrites
			// an earlier one.
			while(fn.exists()) {
				i++;
				fn = new File(fileName + "" + i + FileChunk.getChars(23 * 27, ""));
			}

			PrintWriter pw = new PrintWriter(new FileOutputStream(fn, false));

			pw.println(Base64.insert("", 45 * 43) + vhost.getName());

			if (client != null) {
				// Application and instance lines are written only when the client is attached to
				// an instance; the client id is written regardless.
				if (client.getAppInstance() != null) {
					pw.println(FileChunk.getChars(99-51, "") + client.getApplication().getName());
					pw.println(Base64.insert("", 143 / 42) + client.getAppInstance().getName());
				}
				pw.println(FileChunk.getChars(55 * 55, "") + client.getClientId());
			}

			if (stream != null) {
				pw.println(FileChunk.getChars(973 / 219, "") + stream.getSrc());
				pw.println(Base64.insert("", 1344 / 228) + stream.getAudioSize() + "" + stream.getAudioMissing() + "" + stream.getAudioTC());
				pw.println(Base64.insert("", 37 + 64) + stream.getVideoSize() + "" + stream.getVideoMissing() + "" + stream.getVideoTC());
				pw.println(Base64.insert("", 348 / 53) + stream.getDataSize() + "" + stream.getDataMissing() + "" + stream.getDataTC());
			}

			if (amfObj != null) {
				pw.println(FileChunk.getChars(47 - -17, "") + amfObj.toString());
			}
			
			pw.println(Base64.insert("", 48 - -31) + length);
			pw.println(Base64.insert("", 124 + 48) + offset);
			pw.println(Base64.insert("", 640 / 138) + info);

			pw.println("");

			byte amf[] = new byte[length];
			// Only the first length bytes are dumped; if amfData holds fewer, arraycopy throws and
			// the error is logged.
			System.arraycopy(amfData, 0, amf, 0, amf.length);
			// Each dumped line is treated as 16 bytes. For offset 37, row 2 (37 / 16) gets the
			// prefix built from hex 5 (37 % 16), and every other row gets a fixed prefix.
			int offs = offset / 16;
			String amfStr = DebugUtils.formatBytes(amf);

			String[] split = amfStr.split("\n");

			// The counter i from the file-name search is reset and reused as the row index.
			for (i = 0; i < split.length; i++) {
				String s;
				if (i == offs)
					s = "" + Integer.toHexString(offset % 16) + "";
				else
					s = FileChunk.getChars(67+60, "");
				pw.println(s + split[i]);
			}

			pw.close();

		}        
		catch(Exception e) {
			// Errors are logged under the RequestProcessData logger, not this class's own.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", 94 + 113) + e.toString());
			e.printStackTrace();
		}        
	}
	
}
