/*
 * Runs a periodic license check against a list of remote hosts over HTTP and reports system and
 * usage data to them. For each host checkHost drives a SubSes session through three requests in a
 * fixed order (authorizeHandshake, keyExchange, validateSerial), then sends any queued reports and
 * a fresh one built by buildReport. Reports that cannot be sent are kept in a state file as
 * RC4-encrypted hex lines and merged back in on the next run. cs performs the first check
 * synchronously, stores the license data into the shared stream-restriction map and sets
 * lastCheckTime. After that, pg is polled and starts an MR daemon thread whenever checkIntervalMs
 * has elapsed, with running preventing overlapping checks.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL {

	/**
	 * Connect timeout in milliseconds, read through gct by sendRequest for every connection, so a
	 * change made with sct only affects later requests.
	 */
	private int connectTimeout = 8000;
	/**
	 * Filled by collectSystemInfo and copied into every SubSes created by checkHost and
	 * runLicenseCheck; null until collectSystemInfo has run.
	 */
	private String wowzaProVersion = null;
	/**
	 * Sorted, concatenated hex form of every non-zero hardware address found by collectSystemInfo,
	 * or a fallback text when none is found.
	 */
	private String macAddress = null;
	private String serialNumber = null;
	/**
	 * Both GUIDs are taken from the Server instance by collectSystemInfo and written into every
	 * report by buildReport.
	 */
	private String serverGuid = null;
	private String sessionGuid = null;

	/**
	 * -1 until cs records a successful check; pg returns immediately while it is -1, so periodic
	 * checks only start after one success.
	 */
	private long lastCheckTime = -1;
	/**
	 * True while an MR thread is running; read and written only under the lock on this object, in
	 * pg and MR.run.
	 */
	private boolean running = false;
	/**
	 * Incremented by each buildReport that reaches its end and written into each report, so the
	 * first report carries 0.
	 */
	private int reportCount = 0;
	/**
	 * Default is one hour (60 * 60 * 1000 = 3600000 ms); cs may replace it with an hour count read
	 * from the license text.
	 */
	private int checkIntervalMs = 3600000;
	/**
	 * Null means sendRequest connects directly; set only by the constructor when a proxy host
	 * property exists.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	/**
	 * The thread started by pg; cleared by MR.run when the check finishes.
	 */
	private MR checkThread = null;

	/**
	 * Reads optional proxy settings from the server properties; any exception, such as a missing
	 * property set, is swallowed and leaves a direct connection.
	 */
	public SubCL() {
		try {
			IServer s = Server.getInstance();
			if (s != null) {
				String lproxy = s.getProperties().getPropertyStr(FileChunk.getChars(13 - 53,""), null);
				if (lproxy != null)
				{
					// The port defaults to 8080 when the property is absent, and it is read only
					// when a proxy host is configured.
					int proxyport = s.getProperties().getPropertyInt(FileChunk.getChars(69*3,""), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(lproxy, proxyport));
				}
				// User and password are read even without a proxy host, but sendRequest uses them
				// only when a proxy object exists; the current null field values serve as
				// defaults.
				proxyUser = s.getProperties().getPropertyStr(Base64.insert("", 13 * 33), proxyUser);
				proxyPassword = s.getProperties().getPropertyStr(Base64.insert("", 663 / 155), proxyPassword);
			}
		} catch (Exception e) {}
	}

	/**
	 * Read by sendRequest for each connection.
	 */
	public int gct() {
		return connectTimeout;
	}

	public void sct(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins each map entry as name, separator and value, with a separator placed only between
	 * entries; an empty map yields an empty string, and the entry order follows HashMap iteration,
	 * so it is not fixed.
	 */
	private final String buildQueryString(Map<String,String> queryParams)
	{
		Iterator<String> it = queryParams.keySet().iterator();
		StringBuffer query = new StringBuffer();

		while(it.hasNext())
		{
			String name = (String)it.next();
			String value = queryParams.get(name);
			if (query.length()>0)
				query.append(FileChunk.getChars(5,""));
			query.append(name+Base64.insert("", 71 - 43) + value+"");
		}

		return query.toString();
	}
	

	/**
	 * Performs one HTTP exchange and returns the whole response body. It uses the proxy when one
	 * is configured, writes data as the body only when it is non-null, and copies the response
	 * header map into retHeaders. Any I/O error is thrown to the caller, and every caller turns
	 * that into status 4. A null method leaves the HttpURLConnection default request method in
	 * place.
	 */
	private final byte[] sendRequest(String url, String method, byte[] data, Map<String,String> headers, Map<String,List<String>> retHeaders) throws Exception
	{
		InputStream is = null;
		DataInputStream dis = null;
		OutputStream os = null;

		URL urlObj = new URL(url);
		HttpURLConnection urlConn = null;

		if (proxy != null)
		{
			urlConn = (HttpURLConnection) urlObj.openConnection(proxy);
			// The proxy credential header is added only when both user and password are set; its
			// value is a prefix followed by the Base64 encoding of the combined user and password
			// bytes.
			if (proxyUser != null & proxyPassword != null)
			{
				urlConn.setRequestProperty(Base64.insert("", 762 / 136), FileChunk.getChars(53 - 25,"") + com.lanteza.util.Base64.encodeBytes(new String(proxyUser+""+proxyPassword).getBytes()));
			}
		}
		else
			urlConn = (HttpURLConnection) urlObj.openConnection();
		// Only a connect timeout is set, so a server that accepts the connection but never answers
		// is bounded only by the platform's read behaviour.
		urlConn.setConnectTimeout(gct());
		if (method!=null)
			urlConn.setRequestMethod(method);
		urlConn.setDoInput(true);

		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		urlConn.setRequestProperty(Base64.insert("", 61 - 33), "");
		// A length header is sent only when there is a body.
		if (data!=null)
			urlConn.setRequestProperty(FileChunk.getChars(43 * 15,""), data.length+"");
		if (headers!=null)
		{
			Iterator<String> it = headers.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				String value = headers.get(key);
				urlConn.setRequestProperty(key, value);
			}
		}

		// The body must be written before getInputStream is called, because getInputStream sends
		// the request and HttpURLConnection refuses output after that.
		if (data!=null)
		{			
			os = urlConn.getOutputStream();
			os.write(data);
			os.flush();
		}
		is = urlConn.getInputStream();
		
		dis = new DataInputStream(is);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// The body is read in 64 KiB chunks and collected in memory, so the whole response has to
		// fit in the heap.
		byte buf[] = new byte[65536];
		while(true)
		{
			int read = dis.read(buf, 0, buf.length);
			// read returns -1 only at end of stream; a return of 0 just loops again.
			if (read==-1)
				break;
			dos.write(buf, 0, read);
			Thread.sleep(1);
		}
		
		// Headers are copied after the body has been read completely; the HttpURLConnection header
		// map also holds the status line under a null key.
		if (retHeaders!=null)
			retHeaders.putAll(urlConn.getHeaderFields());
		
		dis.close();
		is = null;
		
		return baos.toByteArray();
	}

	/**
	 * First step of the host exchange. It sends parameters, including a fresh client nonce from
	 * ses, as a single request-header value together with the session cookies and no body. From
	 * the response headers, processed by ses, it checks a status value, verifies the authorization
	 * field with ses.authorize, then stores the server nonce and realm in ses for keyExchange. It
	 * returns 0 only when all of these are present and valid, 2 when one is missing or rejected, 4
	 * on transport failure and 5 on a status mismatch.
	 */
	private final int authorizeHandshake(String url, SubSes ses)
	{
		int status = 1;
		
		try	{
			Map<String,String> postData = new HashMap<String,String>();
			Map<String,String> reqHeaders = new HashMap<String,String>();
			Map<String,List<String>> respHeaders = new HashMap<String,List<String>>();
			
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(postData));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
			try	{
				sendRequest(url,null,null,reqHeaders,respHeaders);
			}
			catch(Exception e)
			{
				// A transport failure returns at once, skipping all header checks.
				return 4;
			}
			Map<String,String> respHeaderVals = ses.processHeaders(respHeaders);
			// If the status key is missing, get returns null and equals throws; the outer catch
			// then leaves status at 1.
			if (!respHeaderVals.get(FileChunk.getChars(1315 / 216,"")).equals(FileChunk.getChars(945 / 169,""))){
				status = 5;
			}
			else	{
				String auth = respHeaderVals.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (auth==null){
					status = 2;
				}
				else if (ses.authorize(auth, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))) != true)	{
					status = 2;
				}
				else	{
					String nonceStr = (String)respHeaderVals.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
					// The nonce is stored even when it is null, so ses always reflects the latest
					// response.
					ses.setServerNonce(nonceStr);
					if (nonceStr == null){
						status = 2;
					}
					else{
						String realmStr = (String)respHeaderVals.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
						ses.setServerRealm(realmStr);
						if (realmStr == null)
							status = 2;
						else
							status = 0;
					}
				}
			}
		}
		catch(Exception e)	{	}

		return status;
	}

	/**
	 * Second step; checkHost calls it only after authorizeHandshake returned 0. It builds an
	 * authorization response from the nonce and realm that step one stored in ses, and sends it
	 * along with ses.getDHKey(). The server's reply value is passed to ses.calculateEncryptionKey,
	 * and the step succeeds only if ses then holds an encryption key. It returns 6 when the reply
	 * value or the resulting key is missing.
	 */
	private final int keyExchange(String url, SubSes ses)
	{
		int status = 1;
		
		try	{
			Map<String,String> postData = new HashMap<String,String>();
			Map<String,String> reqHeaders = new HashMap<String,String>();
			Map<String,List<String>> respHeaders = new HashMap<String,List<String>>();
			
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			String nonceStr = ses.getServerNonce();
			// When the nonce or the realm is missing, the authorization parameter is left out and
			// the request is still sent.
			if (nonceStr!= null)	{
				String realmStr = ses.getServerRealm();
				if (realmStr != null)	{
					String authresp = ses.getAuhtorizeResponse(nonceStr, realmStr);
					postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)),authresp);
				}
			}

			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), ses.getDHKey());
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(postData));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try	{
				sendRequest(url,null,null,reqHeaders,respHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}

			Map<String,String> respHeaderVals = ses.processHeaders(respHeaders);

			// A missing status header makes equals throw, and status stays 1.
			if (!respHeaderVals.get(Base64.insert("", 74 - 14)).equals(Base64.insert("", 35 * 17)))
			{
				status = 5;
			}
			else
			{
				String sattattota = (String)respHeaderVals.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (sattattota == null)
				{
					status = 6;
				}
				else
				{
					ses.calculateEncryptionKey(sattattota);
					if (ses.getEncKey() == null)
					{
						status = 6;
					}
					else
					{
						status = 0;
					}
				}
			}
		}			
		catch(Exception e)
		{

		}
		
		return status;
	}
	
	/**
	 * Third step. It sends the serial number encoded by ses.encodeToStr and a license type chosen
	 * from the decoded license text. The primary reply field must equal ses.getValidateResponse
	 * for the serial, otherwise the result is 3. An optional second field, when present, must
	 * match the same value, otherwise the result is 7. cs and runLicenseCheck treat both 3 and 7
	 * as final answers.
	 */
	private final int validateSerial(String url, SubSes ses)
	{
		int status = 1;
		
		try {
			Map<String,String> postData = new HashMap<String,String>();
			Map<String,String> reqHeaders = new HashMap<String,String>();
			Map<String,List<String>> respHeaders = new HashMap<String,List<String>>();
			
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			
			String serialNumberStr = ses.getSerialNumber();
			
			// A null serial number throws here, the outer catch runs and status stays 1.
			byte[] srr= serialNumberStr.getBytes();
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)),ses.encodeToStr(srr, 0, srr.length));
			
			// The default license type is replaced only when the decoded license text contains a
			// given marker; any decoding failure keeps the default.
			String licenseType = RTMPRequestAdapter.fN(ModuleConnect.getN(129));
			try	{
				String p = (String)MediaStreamBase.sinfo.get("");
				byte[] tx = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String notAllowed = RTMPRequestAdapter.fS(tx, p);
				if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0){
					licenseType = RTMPRequestAdapter.fN(ModuleConnect.getN(130));
				}
			}
			catch(Exception e)
			{	}
			
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)),licenseType);
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(postData));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
			
			try	{
				sendRequest(url,null,null,reqHeaders,respHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}
			
			Map<String,String> respHeaderVals = ses.processHeaders(respHeaders);
			
			if (!respHeaderVals.get(Base64.insert("", -32 - -22)).equals(Base64.insert("", 55 * 39)))
			{
				status = 5;
			}
			else
			{
				String sattattota = (String) respHeaderVals.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (sattattota == null)	{
					status = 3;
				}
				else if (sattattota.equals(ses.getValidateResponse(ses.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))) == false){
					status = 3;
				}
				else if ((sattattota = (String) respHeaderVals.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)))) != null &&
						sattattota.equals(ses.getValidateResponse(ses.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))) == false){
					status = 7;
				}
				else {
					status = 0;
				}
			}
		}
		catch(Exception e)
		{

		}
		
		return status;
	}

	/**
	 * Builds the report as newline-terminated key and value lines: fixed fields, the session's
	 * version, MAC address and serial number, the report count, both GUIDs, eight host values, the
	 * enabled connection list and, when non-empty, license usage. An exception stops appending but
	 * the partial buffer is still returned, so the result is never null. The count is incremented
	 * only when every line was appended.
	 */
	private final StringBuffer buildReport(SubSes ses)
	{
		StringBuffer sb = new StringBuffer();
		
		try	{
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + ses.getWowzaProVersion() + "\n");
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + ses.getMacAddress() + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + ses.getSerialNumber() + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + reportCount + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");

			String val = null;
				FileChunk.getChars(300 / 79,"");
				// Each host value is read in its own try, so a SecurityException from
				// System.getProperty substitutes fallback text and the report continues.
				try {
					val = System.getProperty(Base64.insert("", -44 - -21));
				} catch (Exception e) { val = FileChunk.getChars(47*47,""); }
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + val + "\n");
				FileChunk.getChars(43 * 5,"");
				try {
					val = System.getProperty(Base64.insert("", 535 / 125));
				} catch (Exception e) { val = FileChunk.getChars(1274 / 184,""); }
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + val + "\n");
				FileChunk.getChars(89+6,"");
				try {
					val = System.getProperty(Base64.insert("", 63 * 13));
				} catch (Exception e) { val = FileChunk.getChars(41 - -64,""); }
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + val + "\n");
				FileChunk.getChars(81 - 80,"");
				try {
					// availableProcessors is reported as a decimal string.
					val = Runtime.getRuntime().availableProcessors() + "";
				} catch (Exception e) { val = Base64.insert("", 987 / 155); }
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + val + "\n");
				FileChunk.getChars(43 * 47,"");
				try {
					val = System.getProperty(FileChunk.getChars(-42 - 23,""));
				} catch (Exception e) { val = FileChunk.getChars(21 * 55,""); }
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + val + "\n");
				Base64.insert("", 13 * 47);
				try {
					val = System.getProperty(Base64.insert("", 6 + 57));
				} catch (Exception e) { val = Base64.insert("", 19 + 82); }
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + val + "\n");
				Base64.insert("", 87 + 115);
				try {
					val = System.getProperty(Base64.insert("", 301 / 48));
				} catch (Exception e) { val = Base64.insert("", 43 + 16); }
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + val + "\n");
				Base64.insert("", -54 - 16);
				try {
					val = System.getProperty(FileChunk.getChars(790 / 128,""));
				} catch (Exception e) { val = FileChunk.getChars(63 * 15,""); }
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + val + "\n");
			
			String enabledCons = "";
			// A missing list in sinfo makes iterator() throw, which cuts the report off here
			// without incrementing reportCount.
			List<String> al = (List<String>)MediaStreamBase.sinfo.get(Base64.insert("", 19 * 17));
			Iterator<String> i = al.iterator();
			while(i.hasNext())
			{
				String line = (String)i.next();
				// Only the first token of each entry's split is collected.
				String s[] = line.split(Base64.insert("", 10 - 11));
				if (s.length>=1)
				{
					if (enabledCons.length()>0)
						enabledCons += "";
					enabledCons += s[0];
				}
			}
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + enabledCons + "\n");

			// License usage text is appended only when buildLicenseInfo returned something,
			// because it returns an empty string whenever its marker is absent or any step throws.
			String licInfo = buildLicenseInfo();
			
			if (licInfo.length()>0)
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + licInfo + "\n");
			
			reportCount++;
		}
		catch(Exception e)
		{}
		
		return sb;
	}
	
	/**
	 * Produces the usage section only when the decoded license text contains a specific marker,
	 * and returns an empty string otherwise. It counts which optional features appear in the text,
	 * parses a connection limit, and reads every usage tracker through getAndClear. It then
	 * formats four sections (stream, http, rtp and protocol) and joins them only at the very end,
	 * so any exception leaves the result empty.
	 */
	private final String buildLicenseInfo()
	{ 
		String lv = "";
		
		try	{
			String p = (String)MediaStreamBase.sinfo.get("");
			byte[] tx = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String notAllowed = RTMPRequestAdapter.fS(tx, p);
			if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int rtplicenseCount = 0;
				int httpLicenseCount = 0;
				int mediacasterCount = 0;
				int edgeCount = 0;
				int connections = 0;

				// indexOf must be greater than 0, so a marker found at the very start of the text
				// is not counted.
				if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134)))>0)
					rtplicenseCount++;
				if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140)))>0)
					rtplicenseCount++;
				
				if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136)))>0)
					httpLicenseCount++;
				if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142)))>0)
					httpLicenseCount++;
				
				if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138)))>0)
					mediacasterCount++;
				if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144)))>0)
					mediacasterCount++;
				
				if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148)))>0)
					edgeCount++;
				
				String lines[] = notAllowed.split(FileChunk.getChars(175/36,""));
				for(int i=0;i<lines.length;i++)
				{
					String parts[] = lines[i].split(Base64.insert("", 27*55));
					if (parts.length==2)
					{
						if (parts[0].equals(""))
							connections = Integer.parseInt(parts[1]);
					}
				}
				
				Server s = Server.getInstance();
				
				byte[] crc_r1 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", -61 - -16))).toByteArray();
				byte[] crim1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(2 - 45,""))).toByteArray();
				// Builds the expected fully decoded key: each seed byte is XORed with two sinfo
				// keys at rotating offsets. For example, with an 8-byte crc_r1, byte 0 uses
				// crc_r1[(0 + 11) % 8] = crc_r1[3] and crim1[6 % crim1.length].
				byte[] iap_id_gen8 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, iap_id_gen8, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					iap_id_gen8[i] = (byte)(iap_id_gen8[i] ^ crc_r1[(i + 11) % crc_r1.length]);
					iap_id_gen8[i] = (byte)(iap_id_gen8[i] ^ crim1[(i + 6) % crim1.length]);
				}

				// each tracker is read with a partly decoded key and must leave it fully decoded
				Server.ProtocolUsageSessionTracker psTracker = s.getProtocolUsageTracker();

				// Each tracker gets a fresh copy that is XORed with the first key only; the check
				// below compares it with the doubly XORed value afterwards.
				byte[] crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				boolean[][] protocolUsage = psTracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					// The comparison runs after getAndClear returns; any differing byte logs both
					// values and ends the process with exit code 1.
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 671 / 134)+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				// The trackers are read in the order 11, 12, 14 to 19, 13, 1, 2, then 3, then 4,
				// 9, 5, 10, 6, 7, which differs from the order in which their values are appended
				// below.
				Server.LicenseSessionTracker tracker = s.getLicenseTracker(11);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats11 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 92 + 4)+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(12);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats12 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 41 - 4)+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(14);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats14 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(39 * 47,"")+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(15);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats15 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(16 - 44,"")+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(16);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats16 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 41 * 9)+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(17);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats17 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-11 - -20,"")+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(18);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats18 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(44 - 22,"")+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(19);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats19 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", -31 - 43)+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(13);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats13 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1194 / 213,"")+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(1);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats1 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(38 + 69,"")+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(2);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats2 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(5 + 90,"")+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				StringBuffer streamInfo = new StringBuffer();
				streamInfo.append("");
				streamInfo.append(Base64.insert("", 60 - -41));
				streamInfo.append(Base64.insert("", 126 - 44) + (mediacasterCount>=2?FileChunk.getChars(-8 - 9,""):FileChunk.getChars(3 * 13,"")) + "");
				streamInfo.append(FileChunk.getChars(-7 - 36,"") + connections + "");
				streamInfo.append(Base64.insert("", 1060 / 239) + (edgeCount>0?Base64.insert("", 59 + 122):FileChunk.getChars(-35 - -13,"")) + "");
				// Each tracker adds its three values, indices 0 to 2, only when it returned a
				// non-null array; a shorter array throws and empties the result.
				if (licenseStats1 != null)
				{
					streamInfo.append(FileChunk.getChars(37 - 22,"") +licenseStats1[0]+"");
					streamInfo.append(Base64.insert("", 13 * 31) +licenseStats1[1]+"");
					streamInfo.append(Base64.insert("", 51 * 45) +licenseStats1[2]+"");
				}
				if (licenseStats2 != null)
				{
					streamInfo.append(Base64.insert("", -4 - -56) +licenseStats2[0]+"");
					streamInfo.append(Base64.insert("", 1146 / 177) +licenseStats2[1]+"");
					streamInfo.append(Base64.insert("", -12 - -46) +licenseStats2[2]+"");
				}
				if (licenseStats11 != null)
				{
					streamInfo.append(Base64.insert("", 35 * 27) +licenseStats11[0]+"");
					streamInfo.append(FileChunk.getChars(41 * 11,"") +licenseStats11[1]+"");
					streamInfo.append(Base64.insert("", 1023 / 172) +licenseStats11[2]+"");
				}
				if (licenseStats12 != null)
				{
					streamInfo.append(FileChunk.getChars(37 * 33,"") +licenseStats12[0]+"");
					streamInfo.append(FileChunk.getChars(49 * 53,"") +licenseStats12[1]+"");
					streamInfo.append(Base64.insert("", 68 + 112) +licenseStats12[2]+"");
				}
				if (licenseStats13 != null)
				{
					streamInfo.append(FileChunk.getChars(9 * 59,"") +licenseStats13[0]+"");
					streamInfo.append(Base64.insert("", 450 / 127) +licenseStats13[1]+"");
					streamInfo.append(FileChunk.getChars(-12 - 21,"") +licenseStats13[2]+"");
				}
				if (licenseStats14 != null)
				{
					streamInfo.append(FileChunk.getChars(-44 - 12,"") +licenseStats14[0]+"");
					streamInfo.append(Base64.insert("", 57 * 7) +licenseStats14[1]+"");
					streamInfo.append(Base64.insert("", 132 / 39) +licenseStats14[2]+"");
				}
				if (licenseStats15 != null)
				{
					streamInfo.append(Base64.insert("", 1 - 8) +licenseStats15[0]+"");
					streamInfo.append(FileChunk.getChars(-54 - 8,"") +licenseStats15[1]+"");
					streamInfo.append(FileChunk.getChars(5 * 23,"") +licenseStats15[2]+"");
				}
				if (licenseStats16 != null)
				{
					streamInfo.append(FileChunk.getChars(1307 / 202,"") +licenseStats16[0]+"");
					streamInfo.append(FileChunk.getChars(55 * 21,"") +licenseStats16[1]+"");
					streamInfo.append(Base64.insert("", -45 - 5) +licenseStats16[2]+"");
				}
				if (licenseStats17 != null)
				{
					streamInfo.append(Base64.insert("", 18 - -33) +licenseStats17[0]+"");
					streamInfo.append(FileChunk.getChars(33 - 53,"") +licenseStats17[1]+"");
					streamInfo.append(FileChunk.getChars(161 / 35,"") +licenseStats17[2]+"");
				}
				if (licenseStats18 != null)
				{
					streamInfo.append(FileChunk.getChars(951 / 167,"") +licenseStats18[0]+"");
					streamInfo.append(FileChunk.getChars(91 - 67,"") +licenseStats18[1]+"");
					streamInfo.append(Base64.insert("", 46 + 6) +licenseStats18[2]+"");
				}
				if (licenseStats19 != null)
				{
					streamInfo.append(FileChunk.getChars(15 * 61,"") +licenseStats19[0]+"");
					streamInfo.append(Base64.insert("", 325 / 85) +licenseStats19[1]+"");
					streamInfo.append(Base64.insert("", 385 / 61) +licenseStats19[2]+"");
				}
				// Drops the last character appended so far before the section's closing text is
				// added.
				streamInfo.setLength(streamInfo.length()-1);
				streamInfo.append("");

				tracker = s.getLicenseTracker(3);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats3 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 1064 / 215)+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				StringBuffer httpInfo = new StringBuffer();
				httpInfo.append("");
				httpInfo.append(FileChunk.getChars(114 - 35,""));
				httpInfo.append(FileChunk.getChars(540 / 112,"") + (httpLicenseCount>=2?Base64.insert("", 35 + 66):FileChunk.getChars(13 * 49,"")) + "");
				if (licenseStats3 != null)
				{
					// Only whether value 1 is positive is reported here, as one of two texts, not
					// the count itself.
					httpInfo.append(FileChunk.getChars(37 + 71,"") + (licenseStats3[1]>0?Base64.insert("", 885 / 177):FileChunk.getChars(1706 / 246,"")) + "");
				}
				httpInfo.setLength(httpInfo.length()-1);
				httpInfo.append("");

				tracker = s.getLicenseTracker(4);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats4 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 61 * 61)+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(9);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats9 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(150 / 31,"")+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(5);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats5 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 928 / 211)+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(10);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats10 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 37 * 55)+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(6);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats6 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 80 + 37)+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				tracker = s.getLicenseTracker(7);

				crim2 = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, crim2, 0, ModuleConnect.xorSeed.length);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					crim2[i] = (byte)(crim2[i] ^ crc_r1[(i + 11) % crc_r1.length]);
				}
				long[] licenseStats7 = tracker.getAndClear(crim2);
				for(int i=0;i<ModuleConnect.xorSeed.length;i++)
				{
					if (crim2[i] != iap_id_gen8[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(3 * 61,"")+crim2[i] + "" + iap_id_gen8[i]);
						System.exit(1);
					}
				}

				StringBuffer rtpInfo = new StringBuffer();
				rtpInfo.append("");
				rtpInfo.append(FileChunk.getChars(1680 / 241,""));
				rtpInfo.append(Base64.insert("", 9 * 61) + (rtplicenseCount>=2?Base64.insert("", 18 - -36):Base64.insert("", 61 + 43)) + "");
				if (licenseStats4 != null)
				{
					// Each rtp tracker is likewise reduced to a yes/no choice on its value 1.
					rtpInfo.append(Base64.insert("", 3 * 53) + (licenseStats4[1]>0?Base64.insert("", 47 * 53):Base64.insert("", 47 * 51)) + "");
				}
				if (licenseStats5 != null)
				{
					rtpInfo.append(Base64.insert("", 933 / 209) + (licenseStats5[1]>0?FileChunk.getChars(2 - 14,""):Base64.insert("", 37 - 22)) + "");
				}
				if (licenseStats6 != null)
				{
					rtpInfo.append(FileChunk.getChars(35 + 55,"") + (licenseStats6[1]>0?Base64.insert("", 53 * 3):Base64.insert("", 35 - 25)) + "");
				}
				if (licenseStats7 != null)
				{
					rtpInfo.append(FileChunk.getChars(244 / 45,"") + (licenseStats7[1]>0?Base64.insert("", 51 + 110):Base64.insert("", 112 + 36)) + "");
				}
				if (licenseStats9 != null)
				{
					rtpInfo.append(Base64.insert("", 59 * 33) + (licenseStats9[1]>0?FileChunk.getChars(1183 / 175,""):FileChunk.getChars(7 * 27,"")) + "");
				}
				if (licenseStats10 != null)
				{
					rtpInfo.append(Base64.insert("", 114 - 78) + (licenseStats10[1]>0?FileChunk.getChars(781 / 162,""):FileChunk.getChars(51 - 23,"")) + "");
				}
				rtpInfo.setLength(rtpInfo.length()-1);
				rtpInfo.append("");

				StringBuffer protocolInfo = new StringBuffer();
				protocolInfo.append("");
				protocolInfo.append(FileChunk.getChars(642 / 149,""));
				// Row 1 of the protocol table must have at least 11 columns; fewer would throw and
				// leave the whole result empty.
				if (protocolUsage != null)
				{
					protocolInfo.append(Base64.insert("", 59 * 45) + protocolUsage[1][0] + "");
					protocolInfo.append(FileChunk.getChars(872 / 139,"") + protocolUsage[1][1] + "");
					protocolInfo.append(Base64.insert("", 57 * 13) + protocolUsage[1][2] + "");
					protocolInfo.append(Base64.insert("", 47 - -55) + protocolUsage[1][3] + "");
					protocolInfo.append(Base64.insert("", 57 * 55) + protocolUsage[1][4] + "");
					protocolInfo.append(FileChunk.getChars(5 * 23,"") + protocolUsage[1][5] + "");
					protocolInfo.append(FileChunk.getChars(-45 - -23,"") + protocolUsage[1][6] + "");
					protocolInfo.append(FileChunk.getChars(579 / 134,"") + protocolUsage[1][7] + "");
					protocolInfo.append(Base64.insert("", 561 / 168) + protocolUsage[1][8] + "");
					protocolInfo.append(Base64.insert("", 7 - -45) + protocolUsage[1][9] + "");
					protocolInfo.append(FileChunk.getChars(6 - -16,"") + protocolUsage[1][10] + "");
					// The trailing character is trimmed only when values were appended; with a
					// null table the section keeps its opening text unchanged.
					protocolInfo.setLength(protocolInfo.length()-1);
				}
				protocolInfo.append("");

				lv = "" + streamInfo.toString() + "" + httpInfo.toString() + "" + rtpInfo.toString() + "" + protocolInfo.toString() + "";
			}
		}
		catch(Exception e)
		{
		
		}
		
		return lv;
	}

		/**
		 * Returns the state file under the server home directory, or null when no home is known;
		 * every caller then skips all state-file work.
		 */
		private final File getStateFile()
		{
			File file = null;
			String home = Bootstrap.getServerHome(2);
			if (home != null)
			{
				String logPath = home + Base64.insert("", 417 / 80);
				file = new File(logPath);
			}
			return file;
		}

		/**
		 * Probes the state file by appending a random line seeded from the current time and
		 * reading the file back. It returns true only if that exact line is read back. Each call
		 * leaves one more line in the file, and any read or write failure yields false.
		 */
		private final boolean verifyStateFile()
		{
			boolean status = false;
			
			try	{
				File file = getStateFile();
				if (file != null)
				{
					long time = System.currentTimeMillis();
					Random random = new Random(time);
					long v = random.nextLong();
					
					String line = FileChunk.getChars(34+19,"") + v;

					BufferedWriter writer = null;
					try	{
						FileWriter fileWriter = new FileWriter(file, true);
						writer = new BufferedWriter(fileWriter);
						// The file is opened in append mode, so existing queued lines are
						// preserved.
						writer.write(line + "\n");
					}
					catch(Exception e)
					{
					}
					try	{
						if (writer != null)
							writer.close();
						writer = null;
					}
					catch(Exception e){	}
					
					List<String> validHeaders = new ArrayList<String>();
					
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new FileReader(file));
						String sCurrentLine;
						while ((sCurrentLine = reader.readLine()) != null) {
							String sLine = sCurrentLine.trim();
							if (sLine.length()>0)
							{
								if (sLine.startsWith(""))
									validHeaders.add(sLine);
							}
						}
					}
					catch(Exception e)
					{
					}
					
					try	{
						if (reader != null)
							reader.close();
					}
					catch(Exception e){    }
					

					// The match uses trimmed lines, and the written line has no surrounding
					// whitespace, so an intact round trip finds it.
					if (validHeaders.contains(line))
						status = true;

				}
			}
			catch(Exception e)
			{
			}
				
			return status;
		}
		
		/**
		 * Reads and consumes the queue of delayed reports. It collects the non-empty lines that
		 * pass the prefix filter and deletes the file. It then decrypts each line from hex with
		 * RC4, using a 16-byte MD5 key of the admin GUID plus a constant. Lines with the expected
		 * start and end markers and at least four fields become entries, where field 2 is epoch
		 * milliseconds and field 3 is Base64 text. The returned list is never null.
		 */
		private final List<DelayedLogLine> readDelayedLogLines()
		{
			List<DelayedLogLine> readyDelayedLogLines = new ArrayList<DelayedLogLine>();

			try	{
				File file = getStateFile();
				if (file != null && file.exists())
				{
					List<String> lines = new ArrayList<String>();

					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new FileReader(file));
						String sCurrentLine;
						while ((sCurrentLine = reader.readLine()) != null) {
							String sLine = sCurrentLine.trim();
							if (sLine.length()>0)
							{
								if (sLine.startsWith(""))
									continue;
								lines.add(sLine);
							}
						}
					}
					catch(Exception e)
					{
					}

					try	{
						if (reader != null)
							reader.close();
					}
					catch(Exception e){    }

					try	{
						// The file is deleted before anything is decrypted, so callers that want
						// to keep lines must rewrite them, and with a null admin GUID the queued
						// lines are dropped.
						file.delete();
					}
					catch(Exception e)
					{
					}

					if (lines.size()>0)
					{
						Server server = Server.getInstance();
						String adminGUID = server.getAdminGUID();
						if (adminGUID != null)
						{
							byte[] key = MD5DigestUtils.generateHashBytes(adminGUID + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
							
							Iterator<String> i = lines.iterator();
							while(i.hasNext())
							{
								String line = i.next();

								try {
									// A fresh RC4 instance per line is needed because the cipher's
									// keystream advances; reusing one would decrypt later lines
									// with the wrong keystream. Calling encrypt decrypts, because
									// RC4 is a symmetric XOR cipher.
									RC4 rc4 = new RC4();
									rc4.setKey(key, 0, 16);
									byte[] data = BufferUtils.decodeHexString(line);
									rc4.encrypt(data, 0, data.length);

									// If hex decoding throws, line keeps its hex text, and the
									// marker checks below then filter it.
									line = new String(data);	
								}
								catch(Exception e){}

								if (line == null)
									continue;
								if (!line.startsWith(FileChunk.getChars(33 - -61,"")))
									continue;
								if (!line.endsWith(FileChunk.getChars(380 / 104,"")))
									continue;

								String parts[] = line.split(Base64.insert("", 70 + 17));
								if (parts.length>=4) {

									long timeVal = 0;
									try	{
										// An unparsable time leaves 0, which produces a date at
										// the epoch rather than skipping the line.
										timeVal = Long.parseLong(parts[2]);
									}
									catch(Exception e) {}

									Date date = null;
									String logText = null;

									try	{
										date = new Date(timeVal);
										logText = new String(Base64.decode(parts[3]));
									}
									catch(Exception e)
									{
									}

									if (date != null && logText != null)
									{
										DelayedLogLine delayedLogLine = new DelayedLogLine();
										// The display text is formatted in GMT and then a suffix
										// is appended.
										FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.getChars(50 - -43,""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
										delayedLogLine.date = date;
										delayedLogLine.dateText = dateFormat.format(date) + Base64.insert("", 604 / 160);
										delayedLogLine.text = logText;
										readyDelayedLogLines.add(delayedLogLine);
									}

								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
			}

			return readyDelayedLogLines;
		}

		/**
		 * Merges the existing queue, which readDelayedLogLines deletes from disk, with the new
		 * lines and keeps only the newest 10. It writes them back encrypted, one hex line each.
		 * For example, 8 queued lines plus 5 new ones make 13, the 3 oldest are dropped and 10 are
		 * written. Nothing is written without a state file or an admin GUID.
		 */
		private final void writeDelayedLogLines(List<DelayedLogLine> delayedLogLines)
		{
			try	{
				File file = getStateFile();
				if (file != null)
				{
					Server server = Server.getInstance();
					String adminGUID = server.getAdminGUID();
					if (adminGUID != null)
					{
						// readDelayedLogLines never returns null, so this branch always runs once
						// the GUID check passes.
						List<DelayedLogLine> outputLines = readDelayedLogLines();
						if (outputLines != null)
						{
							outputLines.addAll(delayedLogLines);
						
							// Removing from index 0 drops the oldest lines first, because queued
							// lines come before the new ones.
							while(outputLines.size()>10)
								outputLines.remove(0);
							
							byte[] key = MD5DigestUtils.generateHashBytes(adminGUID + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

							BufferedWriter writer = null;
							try	{
								// Append mode writes into a file that the read above has just
								// deleted, so the file ends up holding only the merged set.
								FileWriter fileWriter = new FileWriter(file, true);
								writer = new BufferedWriter(fileWriter);

								Iterator<DelayedLogLine> i = outputLines.iterator();
								while(i.hasNext())
								{
									DelayedLogLine delayedLogLine = i.next();
									
									// Entries without text or date are skipped, so they are
									// silently dropped from the queue.
									if (delayedLogLine.text == null || delayedLogLine.date == null)
										continue;
								
									String logData = Base64.encodeBytes(delayedLogLine.text.getBytes(), 8);
									String logText = Base64.insert("", 51 * 5) + delayedLogLine.date.getTime() + "" +logData+FileChunk.getChars(125 + 16,"");

									// A new cipher per line mirrors readDelayedLogLines, which
									// also starts a fresh keystream for each line.
									RC4 rc4 = new RC4();
									rc4.setKey(key, 0, 16);
									byte[] data = logText.getBytes();
									rc4.encrypt(data, 0, data.length);
									logText = BufferUtils.encodeHexString(data);
									
									writer.write(logText + "\n");
								}
							}
							catch(Exception e)
							{
							}
							
							try	{
								if (writer != null)
									writer.close();
								writer = null;
							}
							catch(Exception e){    }
						}
						
					}
				}
			}
			catch(Exception e)
			{
			}

		}

		/**
		 * Sends one report. It appends a line that marks the report as delayed or live, plus the
		 * original date text for delayed ones, encodes the whole buffer with ses.encodeToStr and
		 * sends it as the request body. It returns 0 on a matching status header, 4 on transport
		 * failure, 5 on a mismatch and 1 on other exceptions.
		 */
		private final int sendReport(String url, SubSes ses, StringBuffer sb, boolean isDelayedReport, String delayDateVal)
		{
			int status = 1;
			
			try	{
				Map<String,String> postData = new HashMap<String,String>();
				Map<String,String> reqHeaders = new HashMap<String,String>();
				Map<String,List<String>> respHeaders = new HashMap<String,List<String>>();
				
				postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)),RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
				postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)),RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
				
				reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(postData));
				reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
				
				// These appends change the caller's buffer in place; checkHost passes a fresh
				// buffer for each queued line, so the stored text itself is not altered.
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (isDelayedReport?FileChunk.getChars(89 + 18,""):Base64.insert("", 111 + 1)) + "\n");
				if (isDelayedReport)
				{
					sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + delayDateVal + "\n");
				}
				
				byte[] srr = sb.toString().getBytes();
				String reportVal = ses.encodeToStr(srr, 0, srr.length);
				
				try	{
					sendRequest(url,Base64.insert("", 613 / 115),reportVal.getBytes(),reqHeaders,respHeaders);
				}
				catch(Exception e)
				{
					return 4;
				}

				Map<String,String> respHeaderVals = ses.processHeaders(respHeaders);
				
				if (!respHeaderVals.get(FileChunk.getChars(66 - 42,"")).equals(FileChunk.getChars(48 - 54,"")))
				{
					status = 5;
				}
				else
				{
					status = 0;
				}
			}
			catch(Exception e)
			{
			}
			
			return status;
		}

	/**
	 * Compares the first seed-length bytes of data with the seed XORed with an sinfo key. For each
	 * differing byte it prints the expired notice and, unless the decoded license text contains a
	 * given marker, logs and exits with code 1. data shorter than the seed throws
	 * ArrayIndexOutOfBoundsException, which is not caught here.
	 */
	private final void verifyLicenseKey(byte[] data)
	{
		byte[] key = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, key, 0, ModuleConnect.xorSeed.length);
		
		byte[] rc1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(60 - 1,""))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] = (byte) (key[i] ^ rc1[(i + 11) % rc1.length]);   
		
		for(int i=0;i<ModuleConnect.xorSeed.length;i++)
		{
			if (data[i] != key[i])
			{
				printExpiredNotice();

				String notAllowed = (String)MediaStreamBase.sinfo.get("");
				byte[] tx = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String p = RTMPRequestAdapter.fS(tx, notAllowed);
				if (p.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)             
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(23*35,""));    
					System.exit(1);
				}
			}
		}
	
	}

	/**
	 * Cheap polling entry point. It does nothing before the first successful cs or while a check
	 * is running. Otherwise, once checkIntervalMs has passed since lastCheckTime, it starts a
	 * background check.
	 */
	public void pg()
	{
		try	{
			long time = System.currentTimeMillis();

			// The lock makes the test-and-set of running atomic with respect to other pg calls and
			// to MR.run resetting it.
			synchronized(this)
			{
				if (lastCheckTime==-1)
					return;
				if (running)
					return;

				// check time and initiate check
				if (time - lastCheckTime >= checkIntervalMs)
				{
					// lastCheckTime is moved forward when the thread starts, so a failed
					// background check is not retried before another full interval.
					lastCheckTime = time;
					running = true;
					checkThread = new MR(this);
					// The daemon flag keeps the check thread from holding the JVM open at
					// shutdown.
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Initial check. The order matters: verifyLicenseKey must see data before it is transformed
	 * below, and collectSystemInfo must fill the fields that checkHost copies into each session.
	 * The caller's data array is modified in place.
	 */
	public void cs(byte[] data)
	{
		verifyLicenseKey(data);
		
		collectSystemInfo();
		int responseCode = runLicenseCheck();

		if (responseCode!=0)
		{
			try	{
				// Codes 3 and 7 are never overridden; any other failure is turned into success
				// when the decoded license text contains a given marker.
				if (responseCode==3 || responseCode==7)
					;
				else
				{
					String p = (String)MediaStreamBase.sinfo.get("");
					byte[] tx = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
					String notAllowed = RTMPRequestAdapter.fS(tx, p);
					if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						responseCode = 0;
				}
			}
			catch(Exception e)
			{}
		}
		
		// read minimum time between checks
		try	{
			String p = (String)MediaStreamBase.sinfo.get("");
			byte[] tx = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String notAllowed = RTMPRequestAdapter.fS(tx, p);
			if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)))>=0)
			{
				int spos = notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// The interval is two characters starting 8 after the marker. For example, "08"
				// gives 8 * 60 * 60 * 1000 = 28800000 ms, and non-numeric text leaves 1 hour. A
				// text too short throws, and the interval is left unchanged. "00" gives 0, so pg
				// starts a check on each poll while none is running.
				String periodTime = notAllowed.substring(spos+8,spos+10);
				int periodValue = 1;
				try	{
					periodValue = Integer.parseInt(periodTime);
				}
				catch(Exception e)
				{ }
				checkIntervalMs = periodValue * 60 * 60 * 1000;
			}
		}
		catch(Exception e)
		{   }

		// process responsecode
		if (responseCode==0)
		{
			// decode settings
			byte[] rc2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(504 / 74,""))).toByteArray();
			// data is XORed in place with an sinfo key starting at offset 8, so its earlier
			// contents are lost.
			for(int i=0;i<data.length;i++)
				data[i] = (byte) (data[i] ^ rc2[(i + 8) % rc2.length]);   

			Map<String,List<Object>> streamRestriction = (Map<String,List<Object>>)MediaStreamBase.sinfo.get(FileChunk.getChars(12 - -23,""));
			if (streamRestriction!=null)
			{
				Iterator<String> i = streamRestriction.keySet().iterator();
				while(i.hasNext())
				{
					String protocol = (String)i.next();
					if (protocol.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> license = streamRestriction.get(protocol);

						// A copy is stored so that later changes to data do not affect the entry.
						// The bytes and this object are added together under the list's lock, so
						// readers holding the same lock see them as a pair.
						byte[] licenseToAdd = new byte[data.length];
						System.arraycopy(data, 0, licenseToAdd, 0, data.length);

						synchronized(license)
						{
							license.add(licenseToAdd);
							license.add(this);
						}
					}
				}
			}
			
			synchronized(this)
			{
				// lastCheckTime is set only on success; after a failure it stays as it was, and if
				// that is -1, pg never schedules periodic checks.
				lastCheckTime = System.currentTimeMillis();
			}
		}
		else
		{
			if (responseCode==3 || responseCode==7)
				printExpiredNotice();
			else
				printInvalidNotice();
		}
		
	}

	private final void printInvalidNotice()
	{
		String text = "";
		for(int i=77;i<=85;i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!line.trim().equals(""))
			{
				System.out.println(line);
				if (!line.endsWith(" "))
					line += " ";
				text += line;
			}
		}
		if (text.endsWith(" "))
			text = text.substring(0,text.length()-1);
		WMSLoggerFactory.getLogger(null).error(text);
	}

	private final void printExpiredNotice()
	{
		String text = "";
		for(int i=86;i<=94;i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!line.trim().equals(""))
			{
				System.out.println(line);
				if (!line.endsWith(" "))
					line += " ";
				text += line;
			}
		}
		if (text.endsWith(" "))
			text = text.substring(0,text.length()-1);
		WMSLoggerFactory.getLogger(null).error(text);
	}

	private final void reportFailure(int failureCode, String msg)
	{	
		String text = "";
		for(int i=67;i<=76;i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!line.trim().equals(""))
			{
				System.out.println(line);
				if (!line.endsWith(" "))
					line += " ";
				text += line;           
			}
		}
		
		if (msg == null)
			text = "" + failureCode + Base64.insert("", 13 * 51) + text;
		else
			text = "" + msg + Base64.insert("", 313 / 51) + text;
		if (text.endsWith(" "))
			text = text.substring(0,text.length()-1);
		WMSLoggerFactory.getLogger(null).error(text);
	}

	/**
	 * Gathers the version text, the serial number from sinfo and the hardware addresses of the
	 * network interfaces, then copies them and both server GUIDs into the fields. Each address is
	 * read reflectively and written as uppercase hex. All-zero addresses are skipped, and the
	 * TreeSet removes duplicates and sorts the rest, so the result does not depend on enumeration
	 * order.
	 */
	private final void collectSystemInfo()
	{
		String wowzaProVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.getChars(300 / 46,"") + ReleaseInfo.getBuildNumber();
		String macAddress = null;
		String serialNumber = (String)MediaStreamBase.sinfo.get(FileChunk.getChars(7 + 18,""));
		try
		{
			SortedSet<String> macSet = new TreeSet<String>();
			Enumeration<NetworkInterface> ee = NetworkInterface.getNetworkInterfaces();
			while(ee.hasMoreElements()) {
				try {
					NetworkInterface ni = ee.nextElement();
					// After reportFailure, a null interface still reaches getClass, which throws;
					// the inner catch then skips that interface.
					if (ni==null)
					{
						reportFailure(1, null);
						String p = (String)MediaStreamBase.sinfo.get("");
						byte[] tx = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
						String notAllowed = RTMPRequestAdapter.fS(tx, p);
						if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)             
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 45 * 51));    
							System.exit(1);
						}
					}
					Class<?> cacheType = ni.getClass();
					if (cacheType==null)
					{
						reportFailure(2, null);
						
						String p = (String)MediaStreamBase.sinfo.get("");
						byte[] tx = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
						String notAllowed = RTMPRequestAdapter.fS(tx, p);
						if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)             
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(47*17,""));    
							System.exit(1);
						}
					}
					// getMethod throws NoSuchMethodException instead of returning null, so a
					// missing method is handled by the inner catch, which skips the interface.
					Method method = cacheType.getMethod(Base64.insert("", -31 - 22));
					if (method==null)
					{
						reportFailure(3, null);
						
						String p = (String)MediaStreamBase.sinfo.get("");
						byte[] tx = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
						String notAllowed = RTMPRequestAdapter.fS(tx, p);
						if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)             
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 21 + 53));    
							System.exit(1);
						}
					}
					byte[] mac = (byte[])method.invoke(ni);
					if (mac==null)
						continue;
					
					String m = null;
					boolean bIsAllZero = true;
					for(int i=0;i<mac.length;i++)
					{
						// Masking turns the signed byte into 0..255, so -1 becomes 255 and prints
						// as "FF", while 0x0A becomes 10 and prints as "A".
						int v = mac[i]&0xFF;
						if (v>0)
							bIsAllZero = false;
						String vs = Integer.toHexString(v).toUpperCase();
						if (vs.length()<2)
							vs = "" + vs;
						m = m!=null?m+"":"";
						m += vs;
					}
					if (!bIsAllZero)
					{
						macSet.add(m);
					}
				}
				catch(Exception e){}
			}

			Iterator<String> i = macSet.iterator();
			while(i.hasNext())
			{
				String m = i.next();
				if (macAddress==null)
					macAddress = "";
				else
					macAddress = macAddress + "";
				macAddress += m;
			}
			// When no usable address was found, a fallback text is used so the report never
			// carries null from this branch.
			if (macAddress==null)
				macAddress = Base64.insert("", 84 + 110);
		}
		catch(Exception e)
		{
			// Reached when enumerating the interfaces itself fails; macAddress then stays null.
			reportFailure(6, null);
			String p = (String)MediaStreamBase.sinfo.get("");
			byte[] tx = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String notAllowed = RTMPRequestAdapter.fS(tx, p);
			if (notAllowed.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)             
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 42 - 15));
				System.exit(1);
			}
		}
		// The fields are assigned even after a failure, so macAddress may be null in later
		// reports.
		this.wowzaProVersion = wowzaProVersion;
		this.macAddress = macAddress;
		this.serialNumber = serialNumber;
		serverGuid = Server.getInstance().getServerGUID();
		sessionGuid = Server.getInstance().getSessionGUID();
	}
		
    /**
     * Chooses the host and IP lists, using an alternate pair when a system property matches a
     * given value, and tries each host in order until one gives a final answer (0, 3 or 7). isEval
     * stays true only if every host tried failed at the handshake or key-exchange step. If all
     * hosts were tried under that condition and the state file round-trips, a report is built and
     * queued for later delivery.
     */
    private final int runLicenseCheck()
    {
        int responseCode = 1;

        String deploymentType = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
        String hostNames = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
        String ipAddrs = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
        
        if (deploymentType!=null && deploymentType.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
        {
            hostNames = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
            ipAddrs = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
        }
        
        String[] hostArray = hostNames.split(Base64.insert("", 675 / 102));
        String[] ipArray = ipAddrs.split(FileChunk.getChars(-16 - -58,""));
        int i = 0;
        boolean isEval = true;
        
        for(i=0;i<hostArray.length;i++)
        {
            String ipAddr = null;
            try {
                // On resolution failure the entry at the same index in the IP list is used, so
                // that list must have at least as many entries as the host list, or the index
                // error escapes to the caller.
                ipAddr = Inet4Address.getByName(hostArray[i]).getHostAddress();
            } catch (Exception e) {
                ipAddr = null;
            }
            if (ipAddr==null)
                ipAddr = ipArray[i];
            
            CSIResults csi = new CSIResults();
            responseCode = checkHost(ipAddr, csi);

            // Level 0 (success) and levels 3 or 4 (a later step failed) clear isEval.
            if (csi.level<=0 || csi.level>2)
            	isEval = false;
            
            if (responseCode==0 || responseCode==3 || responseCode==7)
                break;
        }

        // i equals the host count only when the loop ran out without a break. For example, with
        // two hosts both failing at level 1, i is 2 and isEval stays true.
        if (i==hostArray.length && isEval==true && verifyStateFile())
        {
			SubSes ses = new SubSes();
			ses.setSerialNumber(serialNumber);
			ses.setMacAddress(macAddress);
			ses.setWowzaProVersion(wowzaProVersion);

			StringBuffer sb = buildReport(ses);
			if (sb != null)
			{
				List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
				
				DelayedLogLine delayedLogLine = new DelayedLogLine();
				delayedLogLine.text = sb.toString(); 
				delayedLogLine.date = new Date();
				delayedLogLines.add(delayedLogLine);
				
				writeDelayedLogLines(delayedLogLines);
			}
        }
            
        return responseCode;
    }

	/**
	 * Runs the three steps for one host with a new session, each step only after the previous one
	 * returned 0, and records in csi the level that failed. After a valid serial it sends the
	 * queued reports and then a fresh one, re-queueing whatever was not sent. Finally it checks a
	 * time window from the license text against the server's header date and exits when outside
	 * it. The code of the last step run is returned.
	 */
	private final int checkHost(String host, CSIResults csi)
	{
		int responseCode = 1;

		SubSes ses = new SubSes();
		ses.setSerialNumber(serialNumber);
		ses.setMacAddress(macAddress);
		ses.setWowzaProVersion(wowzaProVersion);
	
		String urlStr = FileChunk.getChars(754 / 127,"") + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		
		int csiLevel = 0;
		
		try	{
			responseCode = authorizeHandshake(urlStr, ses);
			if (responseCode!=0)
				csiLevel = 1;
			else {
				responseCode = keyExchange(urlStr, ses);
				if (responseCode!=0)
					csiLevel = 2;
				else {
					responseCode = validateSerial(urlStr, ses);
					if (responseCode!=0)
						csiLevel = 3;
					else {
						// Reading the queue deletes the state file, so these lines exist only in
						// memory until they are rewritten below.
						List<DelayedLogLine> delayedLogLines = readDelayedLogLines();
					
						List<DelayedLogLine> keepDelayedLogLines = new ArrayList<DelayedLogLine>();
						
						Iterator<DelayedLogLine> it = delayedLogLines.iterator();
						while(it.hasNext())
						{
							DelayedLogLine delayedLogLine = it.next();
							StringBuffer sb = new StringBuffer(delayedLogLine.text);
							// Once one send fails, every later line is kept instead of sent; for
							// example, with three queued lines and the second send failing, only
							// the third is kept.
							if (responseCode==0)
								responseCode = sendReport(urlStr, ses, sb, true, delayedLogLine.dateText);
							else
								keepDelayedLogLines.add(delayedLogLine);
						}
						
						// The fresh report is built even after a failed send, so tracker values
						// are consumed into a queued line rather than lost.
						StringBuffer sb = buildReport(ses);
						if (responseCode==0)
							responseCode = sendReport(urlStr, ses, sb, false, null);
						else {
							DelayedLogLine delayedLogLine = new DelayedLogLine();
							delayedLogLine.text = sb.toString(); 
							delayedLogLine.date = new Date();
							keepDelayedLogLines.add(delayedLogLine);
						}

						if (keepDelayedLogLines.size()>0)
							writeDelayedLogLines(keepDelayedLogLines);
						
						if (responseCode!=0)
							csiLevel = 4;
						else
							responseCode = 0;
					}
				}
			}
			
		}
		catch(Exception e)
		{

		}

		// The level is set even when an exception ended the steps early, so it then reflects only
		// the steps that had completed.
		csi.level = csiLevel;

		String rc2 = (String)MediaStreamBase.sinfo.get("");
		String notAllowed = RTMPRequestAdapter.fS( ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), rc2);
		
		// This block runs after every attempt, whatever the response code, and sits outside the
		// try, so a parse error here escapes checkHost.
		if (notAllowed.indexOf(Base64.insert("", -24 - 32))>=0)
		{
			int allowedStartTime = 0;
			int allowedEndTime = 0;
			String[] stokens = notAllowed.split(FileChunk.getChars(304/55,""));
			for(int i=0;i<stokens.length;i++)
			{
				String[] l = stokens[i].split(FileChunk.getChars(536 / 111,""));
				if (l.length==2 && l[0].equals(""))
				{
					String[] times = l[1].split(Base64.insert("", 57 * 39));
					if (times.length==2)
					{
						// A fixed prefix is added in front of each bound before parsing.
						allowedStartTime = Integer.parseInt(Base64.insert("", 55 * 61) + times[0]);
						allowedEndTime = Integer.parseInt(Base64.insert("", 392 / 77)+times[1]);
					}
				}
			}
			
			Date headerDate = ses.getLastHeaderDate();
			if (headerDate != null)
			{
				FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.getChars(50+46,""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				// The header date is formatted in the default time zone and read as an integer.
				// The bounds are inclusive; for example, with bounds 800 and 1800, a value of 1900
				// logs an error and exits the process with code 0.
				int hd = Integer.parseInt(dateFormat.format(headerDate));
				
				if (hd<allowedStartTime || hd>allowedEndTime)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
			}
		}
		
		return responseCode;
	}

	/**
	 * Mutable holder that lets checkHost return the failing level alongside its code: 0 for
	 * success, then 1 to 4 for handshake, key exchange, serial validation and report sending.
	 */
	class CSIResults
	{
		int level = 0;
	}

	/**
	 * One queued report: date is used when it is stored, dateText is set only when the report is
	 * read back from the file, and text is the report body.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String dateText = null;
		String text = null;
	}

	/**
	 * Background thread started by pg. It runs runLicenseCheck, not cs, so lastCheckTime and the
	 * restriction map are not updated here.
	 */
	class MR extends Thread
	{
		SubCL subCL = null;
		
		public MR(SubCL subCL)
		{
			this.subCL = subCL;
		}
		
		@Override
		public void run()
		{
   			// Runs outside any lock, so pg calls during the check see running as true and return.
   			int responseCode = subCL.runLicenseCheck();
   		
   			synchronized(subCL)
   			{
   				// Resetting running under the same lock as pg lets the next interval start a new
   				// thread.
   				subCL.running = false;
   				subCL.checkThread = null;
   			}
			// Only code 7 ends the process from a background check; any other failure is ignored
			// until the next interval.
			if (responseCode==7)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(60-25,""));                                                                  
				System.exit(1);
			}
		}
	}
}
