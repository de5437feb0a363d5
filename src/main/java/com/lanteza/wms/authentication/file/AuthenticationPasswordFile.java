/*
 * Keeps a name-to-password map in memory and refreshes it lazily. Each public lookup first
 * compares the stored modification time and length with the file's current values, and rereads the
 * whole file if either differs. Both lookups are synchronized, so the reload and the read that
 * follows it happen as one step.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads users and passwords from a text file and reloads it when the file's
 * modification time or length changes.
 */
public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase {

	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private Map<String, String> users = new HashMap<String, String>();

	public AuthenticationPasswordFile(File file) {
		this.file = file;
		loadFile();
	}

	private final void loadFile() {
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(Base64.insert("", -43 - -33)+file.getAbsolutePath());
		// The map is cleared before reading, so a read that fails part way leaves only the entries
		// parsed so far.
		users.clear();

		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
        	String line;
    		while ((line = br.readLine()) != null) {
    			line = line.trim();
    			if (line.startsWith("") || line.length() == 0)
    				continue;
    			String userName = null;
    			String userPass = null;
    			// The name ends at the first space, or at the first tab if there is no space. For
    			// "alice   secret" the name is "alice" and trimming the rest gives "secret". A
    			// line with neither gives a null password, and a repeated name keeps the last
    			// line's value.
    			int userPassIdx = line.indexOf(" ");
    			if (userPassIdx<0) {
    				userPassIdx = line.indexOf("\t");
    			}
    			if (userPassIdx >= 0) {
    				userName = line.substring(0, userPassIdx).trim();
    				userPass = line.substring(userPassIdx+1).trim();
    			}
    			else {
    				userName = line.trim();
    			}
    			users.put(userName, userPass);
    		}
    		br.close();
		} catch (Exception e) {
			// we log all errors which occur with loading the users
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.insert("", 1025 / 147)+e.toString());
		}

		// These are recorded even after a failed read, so a broken file is not reread until it
		// changes.
		lastModified = file.lastModified();
		fileLength = file.length();
	}

	private final void reloadIfModified() {
		// Checking the length as well catches edits that leave the modification time unchanged.
		if (lastModified != file.lastModified() || fileLength != file.length())
			loadFile();
	}

	public synchronized boolean userExists(String user) {
		reloadIfModified();
		return users.containsKey(user);
	}

	public synchronized String getPassword(String user) {
		reloadIfModified();
		return users.get(user);
	}

}
