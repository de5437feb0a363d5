/*
 * Names where a chunk's data is stored, as a container and artifact pair with a size, and getPath
 * joins the two with the DVR file system separator.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;
	
	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
	
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 125 + 98), container, artifact, size);
	}

}
