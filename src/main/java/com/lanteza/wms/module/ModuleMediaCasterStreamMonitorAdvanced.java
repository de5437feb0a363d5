/*
 * Watches the streams fed by media casters and force-resets the casters whose streams go
 * unhealthy. onAppStart loads tuning values from the application properties into the fields and
 * registers this module as the application's media caster validator; onAppStop clears the monitors
 * and unregisters it. For each caster checked, onValidateMediaCaster lazily builds one
 * MediaStreamMonitor per stream, polls it, and adds casters in a bad health state to badStreams.
 * onValidateMediaCastersStop drains badStreams and resets each flagged caster, or, when name-group
 * reset is on, every caster whose stream name is reachable through the stream map's name groups.
 * The monitors map and badStreams are shared across these calls, and each is guarded by
 * synchronizing on the collection itself.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements IMediaCasterValidateMediaCaster so that the application calls back into it once it is
 * registered through setMediaCasterValidator.
 */
public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * These defaults are kept unless onAppStart finds a matching property, and they are copied
	 * into each monitor only when it is created, so a later change does not reach monitors that
	 * already exist.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	/**
	 * Per-track video and audio timeouts default to 0 and are passed unchanged to each monitor.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	/**
	 * Chooses between resetting just the flagged casters and resetting every caster that shares a
	 * name group with them.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Holds one monitor per stream; it is filled lazily by getOrCreateMonitor and emptied by
	 * onStreamDestroy and onAppStop.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy during the current validation pass; a Set so that a caster flagged
	 * twice is still reset only once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.insert("", 7 * 29)+appInstance.getContextStr()+"");

		// Each lookup passes the current field as its default, so a missing key keeps the value
		// declared above.
		WMSProperties props = appInstance.getProperties();
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.insert("", 3 * 29), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(FileChunk.getChars(14 - -54, ""), streamMonitorStreamTimeout);
		streamMonitorVideoStartTimeout = props.getPropertyInt(FileChunk.getChars(-47 - -22, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(FileChunk.getChars(106 - 16, ""), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(FileChunk.getChars(25 * 13, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(FileChunk.getChars(59 * 13, ""), streamMonitorAudioTimeout);
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(FileChunk.getChars(-49 + 101, ""), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.insert("", 1213 / 185), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.insert("", 501 / 157), streamMonitorVideoTCNegTolerance);
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(FileChunk.getChars(597 / 115, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(FileChunk.getChars(23 + 123, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.insert("", 518 / 149), streamMonitorAudioTCNegTolerance);
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.insert("", 70 - 53), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.insert("", 662 / 128), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.insert("", 50 - 28), streamMonitorDataTCNegTolerance);
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(FileChunk.getChars(19 - -29, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.insert("", 457 / 68), streamMonitorAVSyncTolerance);
		streamMonitorResetNameGroups = props.getPropertyBoolean(FileChunk.getChars(47 * 3, ""), streamMonitorResetNameGroups);
		streamMonitorDebug = props.getPropertyBoolean(Base64.insert("", 45 - 38), streamMonitorDebug);

		// Echoes the loaded settings, except the debug flag itself, only when debug is enabled.
		if (streamMonitorDebug)
		{
			getLogger().info(FileChunk.getChars(93 + 58, "") + streamMonitorStreamStartTimeout);
			getLogger().info(Base64.insert("", -45 - 36) + streamMonitorStreamTimeout);
			getLogger().info(FileChunk.getChars(175 / 33, "") + streamMonitorVideoStartTimeout);
			getLogger().info(FileChunk.getChars(-2 - 54, "") + streamMonitorVideoTimeout);
			getLogger().info(FileChunk.getChars(114 + 15, "") + streamMonitorAudioStartTimeout);
			getLogger().info(Base64.insert("", 71 + 119) + streamMonitorAudioTimeout);
			getLogger().info(Base64.insert("", 54 - -37) + streamMonitorVideoTCToleranceEnable);
			getLogger().info(FileChunk.getChars(602 / 179, "") + streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.insert("", 1441 / 240) + streamMonitorVideoTCNegTolerance);
			getLogger().info(FileChunk.getChars(103 + 125, "") + streamMonitorAudioTCToleranceEnable);
			getLogger().info(FileChunk.getChars(1046 / 154, "") + streamMonitorAudioTCPosTolerance);
			getLogger().info(FileChunk.getChars(56 - -1, "") + streamMonitorAudioTCNegTolerance);
			getLogger().info(FileChunk.getChars(216 / 36, "") + streamMonitorDataTCToleranceEnable);
			getLogger().info(FileChunk.getChars(41 - 21, "") + streamMonitorDataTCPosTolerance);
			getLogger().info(FileChunk.getChars(1 + 8, "") + streamMonitorDataTCNegTolerance);
			getLogger().info(Base64.insert("", 39 * 35) + streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.insert("", 15 - -50) + streamMonitorAVSyncTolerance);
			getLogger().info(Base64.insert("", 39 + 119) + streamMonitorResetNameGroups);
		}

		// Registration comes last, so the first validation call already sees the loaded settings.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		int mSize = 0;
		synchronized(monitors)
		{
			// The size is read inside the lock, so the logged count matches exactly what was
			// cleared.
			mSize = monitors.size();
			monitors.clear();
		}
		getLogger().info(Base64.insert("", 41 * 25)+appInstance.getContextStr()+Base64.insert("", 39 * 3)+mSize);
		// Unregistering stops further validation callbacks into this module after the app stops.
		appInstance.setMediaCasterValidator(null);
	}

	/**
	 * No monitor is made here; monitors are created on demand during validation.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		// Dropping the monitor means a stream that is recreated later gets a fresh monitor built
		// from the current settings.
		synchronized(monitors)
		{
			monitors.remove(stream);
		}
	}
	
	/**
	 * The lookup, creation and put all run under the monitors lock, so two validations of the same
	 * stream cannot build two monitors; init runs before the put, so a monitor is never stored
	 * uninitialised.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream) 
	{
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(Base64.insert("", 1011 / 153)+appInstance.getContextStr()+FileChunk.getChars(-20 - -58, "")+stream.getName());
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				
				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				// Debug logging is only ever switched on here, never switched off.
				if (streamMonitorDebug)
					monitor.debugLog = true;
				monitor.init(stream);
				monitors.put(stream, monitor);
			}
		}
		return monitor;
	}
	
	/**
	 * Builds the key as extension followed by name; a caster without a stream falls back to the
	 * two fixed strings. The same key is used for logging and for the name-group lookup.
	 */
	private final String getCasterKey(IMediaCaster caster)
	{
		String streamName = Base64.insert("", 39 * 59);
		String streamExt = Base64.insert("", -9 - 46);
		IMediaStream stream = caster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}
		return streamExt + ""+ streamName;
	}
	
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster caster)
	{
		// Stays true for casters of type 1 and for casters that have no stream.
		boolean validateConnect = true;
		if (caster.getMediaCasterType() != 1)
		{
			IMediaStream stream = caster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor monitor = getOrCreateMonitor(stream);
				monitor.monitor();
				// Any state other than 0 or 1 counts as unhealthy and queues the caster for reset.
				int healthState = monitor.getHealthState();
				if (healthState != 0 &&
					healthState != 1)
				{
					getLogger().info(Base64.insert("", 58 - 34)+appInstance.getContextStr()+Base64.insert("", 36 + 9)+MediaStreamMonitor.healthStateToName(healthState)+Base64.insert("", 49 + 80)+getCasterKey(caster));
					synchronized(badStreams)
					{
						badStreams.add(caster);
					}
				}
				// Set to false for every checked caster that has a stream, whatever its health
				// state.
				validateConnect = false;
			}
		}
		return validateConnect;
	}

	/**
	 * The reset sets are built and badStreams is cleared while its lock is held; the forceReset
	 * calls run only after the lock is released.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> resetStreams = null;
		Set<MediaStreamMapGroup> resetGroups = null;
		Set<String> resetNames = null;
		
		MediaStreamMap streamsMap = appInstance.getStreams();
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (streamMonitorResetNameGroups)
				{
					for(IMediaCaster caster : badStreams)
					{
						IMediaStream stream = caster.getStream();
						if (stream != null)
						{
							String streamKey = getCasterKey(caster);
							Set<MediaStreamMapGroup> groups = streamsMap.getNameGroups(streamKey);
							
							// A stream that belongs to no name group is reset on its own, as in
							// the non-group mode.
							if (groups == null)
							{
								if (resetStreams == null)
									resetStreams = new HashSet<IMediaCaster>();
								resetStreams.add(caster);
							}
							else
							{
								// Collects each group and all of its names; resetNames is created
								// together with resetGroups, so both are null or both are set.
								for(MediaStreamMapGroup group : groups)
								{
									if (resetGroups == null)
									{
										resetGroups = new HashSet<MediaStreamMapGroup>();
										resetNames = new HashSet<String>();
									}
									resetGroups.add(group);
									resetNames.addAll(group.getNames());
								}
							}
						}
					}
				}
				else
				{
					// A copy is taken so that clearing badStreams below does not empty the set
					// being reset.
					resetStreams = new HashSet<IMediaCaster>();
					resetStreams.addAll(badStreams);
				}
				badStreams.clear();
			}
		}
		
		if (resetNames != null)
		{
			// expand the names until no further group adds a new one
			int len = 0;
			do
			{
				len = resetNames.size();
				for(String name : new HashSet<String>(resetNames))
				{
					Set<MediaStreamMapGroup> groups = streamsMap.getNameGroups(name);
					if (groups != null)
					{
						for(MediaStreamMapGroup group : groups)
						{
							resetGroups.add(group);
							resetNames.addAll(group.getNames());
						}
					}
				}
			}while(resetNames.size() != len);
			
			// Each gathered name is turned back into a key for the media caster stream map.
			MediaCasterStreamMap mediaCasterStreamsMap = appInstance.getMediaCasterStreams();
			for(String nameStr: resetNames)
			{
				String streamName = nameStr;
				String delims = FileChunk.getChars(35 * 53, "");
				String streamExtension = "";

				// Element 0 holds the name with its extension, and element 1 holds the query
				// string.
				String[] streamNameAndQuerystringArray = ModuleUtils.decodeStreamExtension(streamName, delims);

                // decode the stream name, extension and query string
                String streamNameAndExt = streamNameAndQuerystringArray[0];
                String queryStr = streamNameAndQuerystringArray[1];
                String userAgent = "";
                
                // Checks for a fixed marker in the name part; when it is found, the name is not
                // trimmed below.
                boolean hasQueryStr = streamNameAndExt.indexOf(FileChunk.getChars(86 + 104, "")) >= 0 ? true : false;
                
                // strip the extension part from the name
                int extPos = streamNameAndExt.indexOf(streamExtension);               
                if (!hasQueryStr && extPos >= 0)
                {
                    String streamExt = streamNameAndExt.substring(extPos+1);
                    streamNameAndExt = streamNameAndExt.substring(0,extPos);
                }
                
				// Names with no matching item or caster in the map are skipped without logging.
				String streamKey = streamNameAndExt;
								
				MediaCasterStreamItem mediaCasterStream = mediaCasterStreamsMap.getMediaCaster(streamKey);
				if (mediaCasterStream != null)
				{
					IMediaCaster mediaCaster = mediaCasterStream.getMediaCaster();
					if (mediaCaster != null)
					{
						getLogger().info(Base64.insert("", 27 - 34)+appInstance.getContextStr()+FileChunk.getChars(520 / 123, "")+nameStr);
						// Each matching caster is reset once per name; a caster reached through
						// several names is reset each time.
						mediaCaster.forceReset();
					}
				}
			}
		}
		
		if (resetStreams != null)
		{
			// Direct resets, used for flagged casters in non-group mode or casters in no name
			// group.
			for(IMediaCaster caster: resetStreams)
			{
				getLogger().info(FileChunk.getChars(279 / 80, "")+appInstance.getContextStr()+Base64.insert("", 9 * 45)+getCasterKey(caster));
				caster.forceReset();
			}
		}
	}
	
	/**
	 * Returns true for every caster and records nothing.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster caster)
	{
		return true;
	}
}
