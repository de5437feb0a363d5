package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Writes a text artifact (a manifest) to a DVR file system. Loaded by configured class name (DvrTextWriterFactory).
 */
public interface IDvrTextWriter
{
	/**
	 * Takes the same init arguments as IDvrTextReader, naming the artifact on a file system.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
}
