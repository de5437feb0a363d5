/*
 * A process-wide registry that hands out one AuthenticationPasswordFile per File and creates it on
 * the first request.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// One AuthenticationPasswordFile per password file, shared by all who read it.
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<File, AuthenticationPasswordFile> passwordFiles = new HashMap<File, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	/**
	 * Synchronized so that concurrent first requests for one File create a single instance. Keys
	 * compare by File.equals, which matches pathnames, so two different paths to the same file get
	 * separate entries.
	 */
	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		AuthenticationPasswordFile passwordFile = passwordFiles.get(file);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(file, passwordFile);
		}
		return passwordFile;
	}
}
