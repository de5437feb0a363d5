package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * The entry point: java com.lanteza.wms.bootstrap.Bootstrap [server home folder] [config URL]
 * The server home (the working folder when none is given) holds the config folder, the key file and the state
 * file; the config URL, when given, is where the vhost and application configs are fetched from.
 */
public class Bootstrap
{
	// the names of the config folder and of the vhost list file are hidden in this tree: they read empty here
	private static final String CONFIG_FOLDER = "";
	private static final String VHOSTS_FILE = "";

	/**
	 * The working folder, made absolute, when no home argument is given.
	 */
	private static String serverHome = new File("").getAbsolutePath();
	private static String configURL = null;

	public static void main(String[] args)
	{
		// The first argument replaces the server home and the second sets the config URL; further
		// arguments are ignored.
		if (args.length > 0)
			serverHome = new File(args[0]).getAbsolutePath();
		if (args.length > 1)
			configURL = args[1];

		new Server().startServer();
	}

	// 1: the install (application) home, 2: the config home; both are the server home
	public static String getServerHome(int homeType)
	{
		// homeType is not consulted: every home type gets the server home.
		return serverHome;
	}

	public static String getConfigURL()
	{
		return configURL;
	}

	public static boolean isServerURLConfig()
	{
		return configURL != null;
	}

	public static String getVHostsXMLURL()
	{
		// A file path built from the server home; the config URL plays no part in it.
		return serverHome + File.separatorChar + CONFIG_FOLDER + File.separatorChar + VHOSTS_FILE;
	}
}
