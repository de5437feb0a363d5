package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The storage of a DVR store: containers (chunk groups) holding artifacts, under a base path.
 * Implementations are loaded by configured class name (DvrFileSystemFactory); none is in the tree.
 */
public interface IDvrFileSystem
{
	/** Separates a container name from the artifact name in a path */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String root, String dvrFolderName);
	public String getBasePath();
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean doesStreamContainerExist(String containerName);
	public boolean createContainer(String containerName);
	/**
	 * Names of the containers under the base path.
	 */
	public String[] listContainers();
	public boolean exists(String path);
	/**
	 * Takes the two parts of a path that separator joins.
	 */
	public boolean exists(String containerName, String artifactName);
	public boolean delete(String path);
	public boolean rename(String fromPath, String toPath);
	public long getSize(String path);
}
