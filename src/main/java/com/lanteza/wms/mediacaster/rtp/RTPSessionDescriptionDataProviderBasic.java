/*
 * Supplies session description data for an RTP media caster. It resolves a stream name to a source
 * and gets the description in one of four ways: building it from the host, port and query of the
 * URI, fetching it through an RTSP worker, downloading it over HTTP, or reading a file under the
 * stream storage path. init reads timeouts and poll intervals from the caster properties.
 * getSessionDescriptionData records what an HTTP or file source looked like, and doIdle later
 * compares against those records under the shared lock, forcing a caster reset when the source
 * changes or disappears; sessionStop clears the worker and every record.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider {

	/**
	 * Upper bound in bytes passed to the HTTP download; 25600 is 25 × 1024. File sources use their
	 * own, larger limit.
	 */
	public static final long	MAXSDPFILESIZE				= 25600L;				// 25k

	private RTPSessionDescriptionDataProviderBasicRTSPWorker	rtspWorker				= null;
	/**
	 * Guards rtspWorker and every file and HTTP tracking field, which are touched both by request
	 * threads and by the thread-pool task in SDPHTTPCheck.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds getSessionDescriptionData keeps polling the RTSP worker for description data
	 * before giving up.
	 */
	private int sdpWaitTimeout = 8000;
	private int rtspConnectTimeout = 8000;
	
	/**
	 * Both intervals are in milliseconds; doIdle only checks when the value is above zero, so the
	 * default 0 turns polling off.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;
	
	/**
	 * -1 means no check time has been recorded; sessionStop puts it back to -1.
	 */
	private long lastHttpCheckTime = -1;
	private String httpSourceUrl = null;
	private Checksum httpChecksum = null;
	private boolean httpCheckRunning = false;
	private boolean httpContentChanged = false;
	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength =-1;
	
	private MediaCaster mediaCaster = null;
	
	public RTPSessionDescriptionDataProviderBasic()
	{
	}

	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		// Each property lookup falls back to the current field value, so a missing property keeps
		// the default above.
		sdpWaitTimeout = mediaCaster.getProperties().getPropertyInt(Base64.insert("",-45 -39),sdpWaitTimeout);
		rtspConnectTimeout = mediaCaster.getProperties().getPropertyInt(Base64.insert("",33 +46),rtspConnectTimeout);
		
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.insert("",26 + 95),fileCheckInterval);
		// The second lookup uses the result of the first as its default, so when both properties
		// are set the second one wins, and the first only applies when the second is absent. The
		// HTTP interval below follows the same rule.
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.insert("",-38 -34),fileCheckInterval);
		
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.insert("",(-42 - -40)),httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.insert("",(119 - 49)),httpCheckInterval);
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.insert("",(855/152))+sdpWaitTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.insert("",(902 / 254))+rtspConnectTimeout);
	}

	@SuppressWarnings("resource")
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int lastResult, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData sdData = new RTPSessionDescriptionData();
		String sdpContents = null;
		boolean isPortsNegotiated = false;
		boolean isSinglePort = false;
		
		byte[] sdpBuffer = null;

		// The alias resolution needs the concrete ApplicationInstance, so this cast fails for any
		// other IApplicationInstance implementation.
		String sourceURI = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName,mediaCaster);	

		if(sourceURI != null)
		{
			if(sourceURI.indexOf(Base64.insert("",-7 -53)) >= 0)
			{
				// This branch builds the description locally from the URI, so isSinglePort is
				// reported even if the host turns out to be missing.
				isSinglePort = true;
				
				// Log only when lastResult is zero, so repeated calls with a nonzero lastResult do
				// not repeat the message.
				if(lastResult == 0)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(357,"")+appInstance.getContextStr()+FileChunk.getChars(2257,"")+sourceURI);
				}
				
				String sourceIP = null;
				String query = null;
				int sourcePort = -1;
				
				try
				{
					// A URI that fails to parse is only logged; sourceIP stays null and the
					// warning branch below runs instead.
					URI uri = new URI(sourceURI);
					if(uri != null)
					{
						sourceIP = uri.getHost();
						sourcePort = uri.getPort();
						query = uri.getQuery();
					}
				}
				catch(Exception e){
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.insert("",-22 - -44)+e.toString());
				}
				
				if(sourceIP != null)
				{
					sdpContents = "";
					// Seeded from the clock; nextInt can return a negative value, and the same
					// number is written into both id fields of the line.
					Random rand = new Random(System.currentTimeMillis());
					int ntpSessionId = rand.nextInt();
					sdpContents += FileChunk.getChars(132,"");
					sdpContents += FileChunk.getChars(1030 / 208 ,"") + ntpSessionId + " " + ntpSessionId+ Base64.insert("",57*9) ;
					sdpContents += FileChunk.getChars(71-22,"");
					sdpContents += Base64.insert("",896/189);
					sdpContents += Base64.insert("",486/134);
					sdpContents += FileChunk.getChars(126-114,"")+sourceIP+"\n";
					sdpContents += Base64.insert("",599/100)+ sourcePort + Base64.insert("",93+33);
					sdpContents += FileChunk.getChars(915/ 153 ,"");
					sdpContents += FileChunk.getChars(118-100,"");
					
					//parse out query parameters from the stream name
					String payloadType = null;
					String clockRate = null;
					String mediaControl = null;
					String mediaType = null;
					int videoFrameWidth = -1;
					int videoFrameHeight = -1;
					
					// Every key is compared without regard to case, and a repeated key overwrites
					// the earlier one, so the last occurrence wins.
					if(query != null)
					{
						String[] params = query.split(FileChunk.getChars(12 - -19,""));
						for(int i=0;i<params.length;i++)
						{
							String param = params[i].trim();
							if(param.length() > 0)
							{
								String k = param;
								String v = null;
								int p = param.indexOf("");
								if(p >= 0 )
								{
									k = param.substring(0,p).trim();
									v = param.substring(p+1).trim();
								}
								if(k.equalsIgnoreCase(Base64.insert("",362/76)))
								{
									payloadType = v;
								}
								else if(k.equalsIgnoreCase(Base64.insert("",(-21 - -1))))
								{
									clockRate = v;
								}
								else if(k.equalsIgnoreCase(Base64.insert("",(-44 - -34))))
								{
									mediaControl = v;
								}
								else if(k.equalsIgnoreCase(Base64.insert("",45*33)))
								{
									mediaType = v;
								}
								else if(k.equalsIgnoreCase(FileChunk.getChars(838/155,"")))
								{
									// A width or height that does not parse stays -1 and, like
									// zero, is left out because only positive values are written.
									try{videoFrameWidth = Integer.parseInt(v);}catch(Exception e){}
								}
								else if(k.equalsIgnoreCase(FileChunk.getChars(12-38,"")))
								{
									try{videoFrameHeight = Integer.parseInt(v);}catch(Exception e){}
								}
							}
						}				
					}
					
					// Each optional attribute line is appended only when its parameter was
					// present, in the fixed order below, each ended by a newline.
					if(payloadType != null)
					{
						sdpContents+=Base64.insert("",(-61 -22))+payloadType+"\n";
					}
					if(clockRate != null)
					{
						sdpContents+=FileChunk.getChars(23-21,"")+clockRate+"\n";
					}
					if(mediaControl != null)
					{
						sdpContents+=Base64.insert("",(726/212))+mediaControl+"\n";
					}
					if(mediaType != null)
					{
						sdpContents+=FileChunk.getChars(27+57,"")+mediaType+"\n";
					}
					if(videoFrameWidth > 0)
					{
						sdpContents+=FileChunk.getChars(180/44,"")+videoFrameWidth+"\n";
					}
					if(videoFrameHeight > 0)
					{
						sdpContents+=Base64.insert("",(-57 - -59))+videoFrameHeight+"\n";
					}
				}
				else
				{
					if(lastResult == 0)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(2907,"")+sourceURI);
					}
				}
			}
			else if(sourceURI.indexOf(FileChunk.getChars(34 - 28,"")) >= 0)
			{
				// Ports for this source are negotiated by the worker, which the returned data
				// reports through setPortsNegotiated.
				isPortsNegotiated = true;
				
				String rtspURL = sourceURI;
				boolean rtspResult = false;
				
				// Any previous worker is closed before a new one is created, so at most one
				// connection exists at a time. The connect runs while holding the lock, so doIdle
				// and the session callbacks wait until it returns or times out.
				synchronized(lock)
				{
					if(rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this,appInstance);
					rtspResult = rtspWorker.doConnect(rtspURL,rtspConnectTimeout);
				}
				
				if(rtspResult)
				{
				
					// Polls every 250 ms until data arrives or sdpWaitTimeout passes; with the
					// default 8000 ms that is about 32 polls. On timeout sdpContents stays null
					// but the worker is kept.
					long startTime = System.currentTimeMillis();
					while(true)
					{
					
						String workerSDP = null;
						synchronized(lock)
						{
							workerSDP = rtspWorker.getSDPData();
						}
						
						if(workerSDP != null)
						{
							sdpContents = workerSDP;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("",21+118)+appInstance.getContextStr()+Base64.insert("",37*35));
							break;
						}
	
						if(System.currentTimeMillis() - startTime > sdpWaitTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("",(31*43)));
							break;
						}
						else
						{
							// An interrupted sleep ends the wait early and leaves sdpContents as
							// it is.
							try {
								Thread.currentThread();
								Thread.sleep(250);
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.insert("",34-4)+e.toString());
								break;
							}
						}
						
					}
				}
				else
				{	
					if(lastResult == 0)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("",92 -23)+sourceURI);
					}
					// A failed connect discards the worker so doIdle and sessionStart no longer
					// forward to it.
					synchronized(lock)
					{
						if(rtspWorker!= null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if(sourceURI.indexOf(Base64.insert("",(32-  -44))) >= 0)
			{
				String httpURL = sourceURI;
				
				if(lastResult == 0)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("",(11*23))+appInstance.getContextStr()+FileChunk.getChars(462/126,"")+sourceURI);
				}
				
				// The download is capped at MAXSDPFILESIZE bytes.
				sdpBuffer = HTTPUtils.HTTPRequestToByteArray(httpURL, FileChunk.getChars(315/67,""),null, null,null, MAXSDPFILESIZE);

					// The URL and a CRC32 of the body are stored only on success; when the fetch
					// returns null, httpSourceUrl stays null and doIdle does not poll this source.
					synchronized(lock)
					{
						httpSourceUrl = null;
						if(sdpBuffer != null)
						{
							httpSourceUrl = sourceURI;
							httpChecksum  = new CRC32();
							httpChecksum.update(sdpBuffer,0,sdpBuffer.length);
							lastHttpCheckTime = System.currentTimeMillis();
						}
					}
					
					if(sdpBuffer != null)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.getChars(49*25,"")+sdpBuffer.length);
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("",64+71));
					}
			}
			else
			{
				// file
				String sdpFilename = appInstance.getStreamStoragePath()+""+sourceURI;
				
				if(lastResult == 0)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(567,"")+appInstance.getContextStr()+FileChunk.getChars(-17 - -46,"")+sdpFilename.replace("", ""));
				}
				
				File sdpFile = new File(sdpFilename);
				if(sdpFile.exists())
				{
					int fileSize = (int)sdpFile.length();
					// Files up to 2097152 bytes (2 × 1024 × 1024) are read; larger ones only
					// produce a warning and no data.
					if(fileSize <=(1024*1024*2))
					{
						BufferedInputStream bis = null;
						try
						{
							ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
							DataOutputStream dataOut = new DataOutputStream(byteOut);
							
							int len = 0;
							int bufferLen = 4096;
							byte bytes[] = new byte[bufferLen];
							bis = new BufferedInputStream(new FileInputStream(sdpFile));
							while(true)
							{
								// read returns -1 at end of file; the loop also stops on 0 so it
								// cannot spin.
								len = bis.read(bytes, 0, bufferLen);
								if(len <= 0)
									break;
								dataOut.write(bytes, 0, len);
							}
							
							sdpBuffer = byteOut.toByteArray();
							
							// The modification time and length recorded here are the baseline
							// doIdle compares against to detect a changed file.
							synchronized(lock)
							{
								filePath = sdpFilename;
								fileLastModified = sdpFile.lastModified();
								fileLength = sdpFile.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
							
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.getChars(85,"")+sdpFilename+FileChunk.getChars(-47 - -36,"")+e.toString());
						}

						// Closing is kept apart from the read so the stream is closed even when
						// reading threw.
						try
						{
							if(bis != null)
								bis.close();
							bis = null;
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.getChars(980/ 240,"")+sdpFilename+FileChunk.getChars(597/146,"")+e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(39 - -33,"")+sdpFilename+Base64.insert("",(-54 - 2))+fileSize);
					}
				}
				else
				{
					if(lastResult == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(47 - -21,"")+sdpFilename.replace("", ""));
				}
			}
		}
		
		// HTTP and file sources leave raw bytes in sdpBuffer; they are decoded with the platform
		// default charset. The other two branches set sdpContents directly, and when nothing was
		// found it stays null and is passed on as null.
		if(sdpBuffer != null)
		{
			try {
				sdpContents = new String(sdpBuffer);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.getChars(-37 - -23,"")+sourceURI+FileChunk.getChars(859/153,"")+e.toString());
			}
		}
		
		sdpContents = filterSessionDescriptionData(sdpContents);
		sdData.setSessionDescriptionData(sdpContents);
		sdData.setPortsNegotiated(isPortsNegotiated);
		sdData.setSinglePort(isSinglePort);
			
		return sdData;
	}

	/**
	 * Runs under the lock and returns true when a watched source changed or disappeared, which
	 * also forces the caster to reset. After a change the matching path or URL is cleared, so each
	 * change triggers only one reset until a new description is loaded.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean changed = false;
		long curTime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			if(filePath != null)
			{
				// Example: with an interval of 5000, a last check at 10000 and curTime 15001,
				// 15001 − 10000 = 5001 > 5000, so the file is checked and lastFileCheckTime
				// becomes 15001.
				if(fileCheckInterval > 0 && (curTime - lastFileCheckTime) > fileCheckInterval)
				{
					try{
						File sdpFile = new File(filePath);
						if(sdpFile.exists())
						{
							long lastModified = sdpFile.lastModified();
							long length = sdpFile.length();
							
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.getChars(83,"")+sdpFile.getAbsolutePath()+Base64.insert("",386/73)+fileLastModified+""+lastModified+FileChunk.getChars(887/229,"")+fileLength+""+length);

							// Either a different modification time or a different length counts as
							// a change.
							if(fileLastModified != lastModified || fileLength != length)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(1009/146,"")+sdpFile.getAbsolutePath()+Base64.insert("",(6 +103))+fileLastModified+""+lastModified+(Base64.insert("",45*27))+fileLength+""+length);
								filePath = null;
								changed = true;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("",-37 - -15)+sdpFile.getAbsolutePath()+FileChunk.getChars(55 *63,""));
							filePath = null;
							changed = true;
						}
						
					}catch(Exception e) {}
					
					lastFileCheckTime = curTime;
				}
			}
			
			if(httpSourceUrl != null)
			{
				if(httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(72 - 43,"")+httpSourceUrl+Base64.insert("",56  -45));
					httpSourceUrl = null;
					changed = true;
				}
				else if(httpCheckInterval > 0 && (curTime-lastHttpCheckTime) > httpCheckInterval && !httpCheckRunning)
				{
					mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSourceUrl,httpChecksum));
					httpCheckRunning = true;
					lastHttpCheckTime = curTime;
				}
			}
			
			// The worker only gets its idle call when no reset is pending.
			if(changed == false && rtspWorker != null)
				rtspWorker.doIdle();
			
		}

		// forceReset is called after the lock is released.
		if(changed)
		{
			mediaCaster.forceReset();
		}
		
		return changed;
		
	}

	/**
	 * Hook for subclasses to rewrite the description before it is returned; the default returns
	 * the text unchanged, including null.
	 */
	protected String filterSessionDescriptionData(String sdpContents)
	{
		return sdpContents;
	}
	
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest req)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		// The debug check avoids building the request string when debug logging is off.
		if(logger.isDebugEnabled())
		{
			logger.debug(FileChunk.getChars(267/50,"") + req.toString());
		}
	}
		
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if(rtspWorker!= null)
				rtspWorker.sessionStart(rtpSession);
		}
	}
	
	/**
	 * Besides closing the worker, this clears all file and HTTP tracking, so doIdle stops watching
	 * until the next getSessionDescriptionData.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if(rtspWorker!= null)
				rtspWorker.close();
			rtspWorker = null;
			
			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			
			httpSourceUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpContentChanged = false;
		}
	}
	
	/**
	 * Background task that downloads the URL again and compares its CRC32 with the checksum taken
	 * at load time. It holds its own reference to that checksum, so clearing httpChecksum in
	 * sessionStop does not affect a run in progress.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;
		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}

		public void run()
		{
			boolean changed = false;
			try
			{
				// This request passes no size cap, unlike the initial download.
				byte[] sdpBuffer = HTTPUtils.HTTPRequestToByteArray(url, Base64.insert("",-66 - -12),null, null);
				if(sdpBuffer != null)
				{
					Checksum cs1  = new CRC32();
					cs1.update(sdpBuffer,0,sdpBuffer.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.insert("",9+53)+url+Base64.insert("",(550 /122))+cs1.getValue()+""+checksum.getValue());
					
					// check
					if(cs1.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("",1409/240)+url+FileChunk.getChars(49 *3,"")+cs1.getValue()+""+checksum.getValue());
						changed = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(11*19,"")+url+Base64.insert("",(16-55)));
					changed = true;
				}
			}
			catch(Exception e) {}
			
			// The running flag is always cleared, whatever the result, so doIdle can schedule the
			// next check; doIdle acts on httpContentChanged in its next call.
			synchronized(lock)
			{
				if(changed)
					httpContentChanged = true;
				httpCheckRunning = false;
			}
		}

		
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

}
