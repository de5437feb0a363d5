/*
 * Receives a repeater stream's data in pieces and turns each complete video buffer into DVR
 * manifest and state updates. Audio and data pieces are only counted, never stored. Video pieces
 * are copied into one buffer until the byte count reaches the sender's bufferLen. The filled
 * buffer is then decoded as a DvrRepeaterHolder and passed to the stream's live packetizer when
 * that packetizer is a DVR stream manager. The packetizer is rebuilt before the first video piece
 * is handled and removed again in close, using the name and packetizer resolved in init.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	private boolean debugLogging = false; 
	private IMediaStream stream = null;
	/**
	 * Holds the message being assembled. It is allocated on the first piece of each message and
	 * set back to null once full, so every message gets a new array sized by its own bufferLen.
	 */
	private byte[] repeaterBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Makes the packetizer rebuild run only once per receiver, before the first video piece is
	 * handled.
	 */
	private boolean firstVideoData = true;
	/**
	 * Both decode-error logs share this flag, so once either error has been logged neither one is
	 * logged again by this receiver.
	 */
	private boolean encryptionErrorPending = true;
		
	public DvrLiveRepeaterReceiver()
	{
		super();
	}
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		// The debug flag comes from the application's DVR properties and keeps the current value,
		// false, when the property is absent.
		debugLogging = appInstance.getDvrProperties().getPropertyBoolean(FileChunk.getChars(-21 - -54, ""), debugLogging);
		
		streamName = this.stream.getName();
		// The type part is stripped from the name first. A name containing the marker string is
		// decoded as a URL-style live stream name, and the stripped name is kept when decoding
		// returns null.
		String streamNameNoType = MediaCasterItem.parseIdString(streamName).getName();
		if (streamNameNoType.indexOf(FileChunk.getChars(33 * 13, "")) >= 0)
		{
			String decodedName = LiveMediaStreamURL.decodeURLToStreamName(streamNameNoType);
			if(decodedName != null) streamName = decodedName;
		}
		else
			streamName = streamNameNoType;

		packetizerName = this.stream.getLiveStreamPacketizer();
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 85 - 71),FileChunk.getChars(125 + 64, ""),getContextStr(),streamName,packetizerName));				
	}
	
	@Override
	public void close()
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 40 - -39),FileChunk.getChars(53 * 13, ""),getContextStr()));
		super.close();
		// Removal runs after super.close and uses the same stream and packetizer names as
		// recreatePacketizer, so the packetizer built for this receiver is the one dropped.
		stream.getStreams().removeLiveStreamPacketizer(streamName,packetizerName);
	}

	private final void recreatePacketizer()
	{
		MediaStreamMap streams = stream.getStreams();

		if(debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(29 * 23, ""),FileChunk.getChars(114 + 55, ""),getContextStr(),streamName,packetizerName));	
		
		// Removal and re-creation happen under the map's packetizer lock, so other code holding
		// that lock never sees the step between them.
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Returns how far the audio counter is short of level; for example, level 100 and audioLevel
	 * 40 give 60.
	 */
	public int getAudioMissing(int level)
	{
		return level - super.audioLevel;
	}

	public int getDataMissing(int level)
	{
		return level - super.dataLevel;
	}

	public int getVideoMissing(int level)
	{
		return level - super.videoLevel;
	}

	public void addAudioData(byte[] data, int offset, int len, int bufferLen, long timecode)
	{
		// The counter wraps to zero once it reaches bufferLen. With bufferLen 100, pieces of 60
		// and then 40 move it to 60 and then back to 0.
		super.audioLevel += len;
		if (super.audioLevel >= bufferLen)
		{
			super.audioLevel = 0;
		}			
	}

	public void addDataData(byte[] data, int offset, int len, int bufferLen, long timecode)
	{
		super.dataLevel += len;
		if (super.dataLevel >= bufferLen)
		{
			super.dataLevel = 0;
		}
	}

	private final void allocateVideoBuffer(int bufferLen)
	{
		if (repeaterBuffer == null)
		{
			repeaterBuffer = new byte[bufferLen];
			super.videoLevel = 0;
		}			
	}
	
	/**
	 * Pieces arrive in order. With bufferLen 1000 and pieces of 600 and 400, the first is copied
	 * at 0 (level 600) and the second at 600 (level 1000), which triggers decoding and then the
	 * reset.
	 */
	public void addVideoData(byte[] data, int offset, int len, int bufferLen, long timecode)
	{
		if(firstVideoData)
		{
			recreatePacketizer();
			firstVideoData = false;
		}

		allocateVideoBuffer(bufferLen);
		
		try
		{
			System.arraycopy(data, offset, repeaterBuffer, super.videoLevel, len); 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(1013 / 244, ""),FileChunk.getChars(-23 - 51, ""),getContextStr(),e.toString()));
		}

		// The counter advances by len whether or not the copy succeeded, so a message is complete
		// as soon as the byte count says so.
		super.videoLevel += len;
		
		try
		{
			if (super.videoLevel >= bufferLen && repeaterBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				// The final true argument asks the map for a packetizer even if none is
				// registered; only a DvrStreamManagerBase gets the message.
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof DvrStreamManagerBase)
				{
					IDvrStreamManager dvrStreamManager = (DvrStreamManagerBase)liveStreamPacketizer;
					// The manager is touched with the current time for every complete message,
					// before it is decoded.
					dvrStreamManager.touch(System.currentTimeMillis());						
					String sharedKey = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					
					// A buffer that looks encrypted while no shared secret is set is not decoded
					// at all. Only the error is logged, and only once.
					if(DvrRepeaterHolder.sniffForEncryption(repeaterBuffer,0,repeaterBuffer.length) && StringUtils.isEmpty(sharedKey))
					{
						if(encryptionErrorPending)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(1240 / 184, ""),FileChunk.getChars(62 + 116, ""),getContextStr(),Base64.insert("", 6 + 99)));
							encryptionErrorPending = false;
						}
					}
					else
					{
						DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(repeaterBuffer, 0, repeaterBuffer.length, sharedKey);
						// A null holder is reported only when a secret was set, because the
						// unencrypted-without-secret case is already handled above.
						if(repeaterHolder == null)
						{
							if(encryptionErrorPending && !StringUtils.isEmpty(sharedKey))
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 51 * 53),FileChunk.getChars(5 * 61, ""),getContextStr(),FileChunk.getChars(35 * 23, "")));
								encryptionErrorPending = false;
							}							
						}
						else
						{
							String versionedStreamName = repeaterHolder.getVersionedStreamName();
							if(debugLogging)
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 348 / 56),getContextStr(),DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()),repeaterHolder));
							// Each message type goes to one manager call with the versioned stream
							// name. REPEATER_RESET uses no name, and an unknown type does nothing.
							switch(repeaterHolder.getRepeaterType())
							{
								case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
									dvrStreamManager.initialManifest(versionedStreamName, repeaterHolder.getManifest());
									break;
								case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
									dvrStreamManager.addManifestEntries(versionedStreamName, repeaterHolder.getManifestEntries());
									break;
								case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
									DvrManifestEntryRangeGroup entryRanges = repeaterHolder.getEntryRanges();
									if(debugLogging)
										WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -23 - -24),getContextStr(),DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()),entryRanges));
									dvrStreamManager.purgeManifestEntries(versionedStreamName, entryRanges);
									break;
								case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
									dvrStreamManager.initialManifestEnd(versionedStreamName);
									break;
								case DvrRepeaterHolder.REPEATER_STATE_INFO:
									dvrStreamManager.stateChange(versionedStreamName, repeaterHolder.getState());
									break;
								case DvrRepeaterHolder.REPEATER_RESET:
									dvrStreamManager.resetStream();
									break;
									
								case DvrRepeaterHolder.REPEATER_MSG:
								{
									String message = repeaterHolder.getRepeaterMessage();
									// One message value rebuilds the packetizer the same way
									// recreatePacketizer does, another records a heartbeat, and
									// any other message is ignored.
									if(message.equals(FileChunk.getChars(54 + 45, "")))
									{
										synchronized (streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName, packetizerName);
											liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
											liveStreamPacketizer.setRepeaterEdge(true);
											dvrStreamManager = (IDvrStreamManager)liveStreamPacketizer;			
										}
									}
									else
									if(message.equals(Base64.insert("", 549 / 106)))
									{
										dvrStreamManager.addRepeaterHeartBeatItem();
									}
									break;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Decode and dispatch failures are logged here, so the reset below still runs and the
			// next message starts clean.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 1464 / 225) + e.toString());
			e.printStackTrace();
		}

		// After a full message, the level and the buffer are cleared together, so the next piece
		// allocates a new buffer and copies from offset 0.
		if (super.videoLevel >= bufferLen)
		{
			super.videoLevel = 0;
			repeaterBuffer = null;
		}
	}
	
	public String getContextStr()
	{
		// Builds the log prefix from the application name, instance name and stream name. Without
		// an app instance it uses a fixed prefix plus the stream name.
		String ctx = "";
		if(appInstance != null)
			ctx = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		else
			ctx = FileChunk.getChars(58 + 21, "")+streamName;
		return ctx;
	}
}
