/*
 * Rebuilds an in-memory DVR manifest from storage. loadManifestFromFileSystem first reads the
 * primary manifest; if there is none, it returns false and leaves an empty manifest. Otherwise it
 * parses each listed container's manifest, turns each DvrEntryHolder into a typed entry chosen by
 * its type code, and adds each container's entries as one batch. It can then purge entries around
 * a split offset taken from the primary manifest. The getters expose the result of the most recent
 * load.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;
    private IDvrFileSystem fileSystem;
    private IApplicationInstance appInstance;
    /**
     * Replaced on every load, so a reference obtained from getManifest before a reload keeps the
     * old entries.
     */
    private IDvrManifest manifest = new DvrInternalManifest();
    private DvrManifestHolder mainManifest = null;
    /**
     * When true, chunk and metadata entries are built without checking the file system for their
     * artifact.
     */
    private boolean artifactDoesntNeedToExist = false;
    
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifest;
	}
	
	public void setArtifactDoesntNeedToExistToLoad(boolean artifactDoesntNeedToExist)
	{
		this.artifactDoesntNeedToExist = artifactDoesntNeedToExist;
	}

	public boolean loadManifestFromFileSystem()
	{
		boolean result = false;
		
		// Resetting both first keeps a new load from mixing with data from an earlier one.
		manifest = new DvrInternalManifest();
		mainManifest = null;
		
		try
		{
			DvrPrimaryManifestParser mparser = new DvrPrimaryManifestParser(appInstance, fileSystem);
			mainManifest = mparser.retrieveManifest();
			
			// no manifest, empty stream
			if (mainManifest != null)
			{
	        	DvrManifestContainerParser parser = new DvrManifestContainerParser(appInstance, fileSystem);
	        	String[] containers = fileSystem.listContainers();
	        	if (containers != null && containers.length > 0)
	        	{
		        	for(int i=0; i<containers.length; i++)
		        	{
		        		String containerName = containers[i];
		        		MediaCodecInfoAudio audioCodec = null;
		        		MediaCodecInfoVideo videoCodec = null;
		        		
		        		List<DvrEntryHolder> entryHolders = parser.retrieveContainerManifest(containerName);
		        		// Null means this container's manifest could not be read; the container
		        		// adds nothing, but the other containers still load.
		        		if (entryHolders != null)
		        		{
		        			List<DvrManifestEntry> listEntries = new ArrayList<DvrManifestEntry>();
		                	for (DvrEntryHolder holder : entryHolders)
		                	{
		                		DvrManifestEntry mentry = null;
		                		// Cleared for each entry so a codec decoded for one codec entry
		                		// never carries over to the next.
		                		audioCodec = null;
		                		videoCodec = null;
		                		
		                		switch (holder.type)
		                		{
		                			case 999:
						    			// An empty or null decode leaves that codec null, so a
						    			// codec entry can carry audio only, video only, or
						    			// neither.
						    			byte[] audioHeaderBytes = Base64.decode(holder.audioCodec);
						    			if (audioHeaderBytes != null && audioHeaderBytes.length > 0)
						    			{
						    				audioCodec = new MediaCodecInfoAudio();
						    				audioCodec.deserialize(audioHeaderBytes, 0, audioHeaderBytes.length);
							    			
							    		}
						    			byte[] videoHeaderBytes = Base64.decode(holder.videoCodec);
						    			if (videoHeaderBytes != null && videoHeaderBytes.length>0)
						    			{
						    				videoCodec = new MediaCodecInfoVideo();
						    				videoCodec.deserialize(videoHeaderBytes, 0, videoHeaderBytes.length);
						    			}
				                		mentry = new DvrManifestCodecEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, audioCodec, videoCodec);
				                		break;
				                		
									case 998:
										TimeMapRecord record = new TimeMapRecord(holder.dvrTime, holder.packetTime, holder.utcTime, holder.name);
										mentry = new DvrManifestTimeMapEntry(holder.index, holder.chunkIndex, holder.start, holder.packetTime, holder.utcTime, record);
										break;
										
									case 0:
										// A metadata entry is dropped when its artifact file is
										// absent, unless the existence check is turned off.
										if(artifactDoesntNeedToExist || doesArtifactExist(containerName, holder.path))
										{
											DvrChunkArtifact mediaArtifactOnDemand = new DvrChunkArtifact(containerName, holder.path, holder.size);
												
											byte[] metaBytes = Base64.decode(holder.metadata);
				                			mentry = new DvrManifestOnMetadataEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, mediaArtifactOnDemand, metaBytes);
										}
										break;
										
		                	            // media data
		                	            case 8:
		                	            case 9:
		                	            case 18:
		                	            	// Types 8, 9 and 18 take the same path; holder.type is
		                	            	// stored in the entry to tell them apart.
		                	            	if (artifactDoesntNeedToExist || doesArtifactExist(containerName, holder.path))
		                	            	{
		                	            		DvrChunkArtifact recordDataArtifact = new DvrChunkArtifact(containerName, holder.path, holder.size);
		                	            		mentry = new DvrManifestChunkEntry(holder.type, holder.index, holder.start, holder.stop, holder.packetTime, holder.utcTime, recordDataArtifact);
		                	            		// Encryption info is attached only when the entry
		                	            		// carried the encryption attribute.
		                	            		if (holder.encBase64 != null)
		                	            		{
		                	            			DvrEncryptionInfoHolder enc = new DvrEncryptionInfoHolder();
		                	            			enc.deserializeBase64(holder.encBase64);
		                	            			((DvrManifestChunkEntry)mentry).setEncryptions(enc);
		                	            		}
		                	            	}
		                	                break;
		                	                
		                			default:
		                        		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		                        		// An unknown type code is logged with the holder's
		                        		// toString and skipped.
		                        		logger.warn(FileChunk.getChars(8 + 78, "") + holder);
		                        		break;
		                		}
		                		// Entries skipped above leave mentry null and are not added.
		                		if (mentry != null)
		                			listEntries.add(mentry);
		                	}
		                	// The list is passed even when empty, for example when every chunk's
		                	// artifact was missing.
		                	manifest.addToManifest(listEntries);
		        		}
		        	}
	        	}

	        	// trim all the chunks before the split offset, if we split the streams
	        	long splitAtOffset = mainManifest.getPropertyLong(FileChunk.getChars(1078 / 169, ""), 0L);
	        	
	        	if (splitAtOffset > 0)
	        	{
	        		long startOffset = mainManifest.getPropertyLong(FileChunk.getChars(75 + 87, ""), 0L);
	        		// trim only if we skipped more than 10 seconds of the stream
	        		if (startOffset > 0 && Math.abs(startOffset - splitAtOffset) > 10000)
	        		{
		        		// Example: a split offset of 60000 and a start offset of 45000 differ by
		        		// 15000, which is over 10000, so the entries getEntriesToPurge selects for
		        		// 60000 are removed. A start of 55000 (difference 5000), or a start of 0,
		        		// purges nothing.
		        		DvrManifestEntryRangeGroup purgeGroups = manifest.getEntriesToPurge(splitAtOffset);
		        		manifest.purgeEntries(purgeGroups);
	        		}
	        	}

	        	// Reached only when the primary manifest exists and nothing above threw;
	        	// containers that could not be read do not make the result false.
	        	result = true;
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 295 / 90), FileChunk.getChars(-26 - -53, "")), e);
    		e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Without a file system every artifact counts as missing, so chunk and metadata entries are
	 * dropped unless the check is turned off.
	 */
	protected boolean doesArtifactExist(String containerName, String artifactName)
	{
		boolean exists = false;
		if (fileSystem != null)
		{
			exists = fileSystem.exists(containerName, artifactName);
		}
		
		return exists;
	}

	
}
