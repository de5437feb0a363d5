/*
 * Copies each file that a media writer finishes to a configured destination, and can also delete
 * the source afterwards. onAppStart registers the module as a media-writer listener and reads four
 * settings from the application properties into the fields. Because of this, it must run before
 * any write completes. onWriteComplete then builds the target path from those fields and from
 * values taken from the vhost, application and stream. It clears or versions any existing target,
 * copies the file, and deletes the source only once the copy has succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * When null, onWriteComplete does nothing, so the module only acts if this property is set.
	 */
	String destinationPath = null;
	String fileExtension = null;
	/**
	 * These defaults apply when the matching property is absent.
	 */
	boolean keepVersions = true;
	boolean deleteSource = false;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(FileChunk.getChars(59 + 76, "")+appInstance.getContextStr());
		
		WMSProperties props = appInstance.getProperties();
		destinationPath = props.getPropertyStr(FileChunk.getChars(5 * 53, ""), destinationPath);
		fileExtension = props.getPropertyStr(Base64.insert("", 117 + 97), fileExtension);
		keepVersions = props.getPropertyBoolean(Base64.insert("", 35 - 17), keepVersions);
		deleteSource = props.getPropertyBoolean(FileChunk.getChars(61 * 13, ""), deleteSource);
	}
	
	/**
	 * A configured extension always wins. Otherwise the stream's extension is lowercased and
	 * looked up among the vhost's media reader definitions, and that definition's extension is
	 * used.
	 */
	private final String resolveExtension(IMediaStream stream, String fileExtension) 
	{
		if(fileExtension == null)
		{
			String ext = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
		}
		return fileExtension;
	}
	
	public void onWriteComplete(IMediaStream stream, File destFile)
	{
		if(destinationPath == null)
			return;
		
		// The stream name becomes part of a file path, so it is first turned into a valid file
		// name.
		String streamName = FileUtils.toValidFilename(stream.getName());
		String ext = resolveExtension(stream, fileExtension);

		// These values are substituted into destinationPath by expandEnvironmentVariables: vhost
		// name, vhost home path, application name, instance name and stream name.
		Map<String, String> params = new HashMap<String, String>();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		IVHost vhost = appInstance.getVHost();
		params.put(FileChunk.getChars(1320 / 193, ""), vhost.getName());
		params.put(Base64.insert("", 589 / 152), vhost.getHomePath());
		params.put(Base64.insert("", 165 / 48), appInstance.getApplication().getName());
		params.put(Base64.insert("", 15 * 27), appInstance.getName());
		params.put(FileChunk.getChars(35 * 5, ""), streamName);

		String moveFilePath = SystemUtils.expandEnvironmentVariables(destinationPath, params);
		// When the configured path lacks this marker, the expanded path serves as a prefix and the
		// sanitized stream name and extension are appended.
		if(destinationPath.indexOf(Base64.insert("", 45 * 31)) < 0)
			moveFilePath = moveFilePath + ""+streamName + "" + ext;

		File moveFile = new File(moveFilePath);			
		
		getLogger().info(Base64.insert("", 2 + 9)+destFile+FileChunk.getChars(355 / 99, "") + moveFile);

		try
		{
			// A path without a parent makes getParentFile return null. That exception, like any
			// mkdirs failure, is only logged, and the copy step below reports the real outcome.
			moveFile.getParentFile().mkdirs();
		}
		catch (Exception e)
		{
			getLogger().warn(FileChunk.getChars(292 / 83, "")+moveFile+FileChunk.getChars(423 / 98, "")+e.toString());
		}
		
		try
		{
			// An existing target is either handed to versionFile or deleted, so the copy does not
			// silently overwrite it when versions are kept.
			if(moveFile.exists())
			{
				if(keepVersions)
					FileUtils.versionFile(moveFile);
				else
					moveFile.delete();
			}
		}
		catch (Exception e)
		{
			getLogger().warn(FileChunk.getChars(1018 / 152, "")+moveFile+Base64.insert("", -19 - 9)+e.toString());
		}

		try
		{
			// If the copy fails, the method returns here, so the source is never deleted without a
			// successful copy.
			FileUtils.copyFile2(destFile, moveFile);
		}
		catch (Exception e)
		{
			getLogger().warn(Base64.insert("", 69 + 120)+moveFile+Base64.insert("", 35 * 15)+e.toString());
			return;
		}

		try
		{
			// The source is removed only when the flag is set and the target exists after the
			// copy.
			if(deleteSource && moveFile.exists())
				destFile.delete();
		}
		catch (Exception e)
		{
			getLogger().warn(FileChunk.getChars(953 / 160, "")+moveFile+FileChunk.getChars(11 - 12, "")+e.toString());
		}
	}

	/**
	 * Metadata events are not used by this module.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata){}
}
