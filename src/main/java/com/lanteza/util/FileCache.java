/*
 * Caches URL contents as files under a base directory, naming each file by the hex form of a
 * digest of the URL text. One lazily created instance is shared. setBasePath must run first,
 * because every path is built from basePath. cacheURL downloads a missing file once, and getFile
 * then returns it, or null if it is absent.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public final class FileCache
{
	private static FileCache instance = null;

	private File basePath = null;
	
	public static FileCache getInstance()
	{
		if(instance == null)
			instance = new FileCache();
		return instance;
	}

	public void setBasePath(File path)
	{
		basePath = path;
		// mkdir creates only the last directory level, so the parent must already exist.
		if(!basePath.exists())
			basePath.mkdir();
	}
	
	public String getCacheName(URL url)
	{
	    String md5 = "";
		try
		{
			MessageDigest m = MessageDigest.getInstance(FileChunk.getChars(8, ""));
			m.update(url.toString().getBytes(FileChunk.getChars(475, "")));
			byte[] hash = m.digest();
			// Each digest byte becomes its hexadecimal text, appended in order.
			for (int h=0;h<hash.length;h++)
			{
	        int num = hash[h] & 0xff;
		      if(num < 0x10) md5 += "";
	        md5 += Integer.toHexString(num);		        
			}
		}
		catch(Exception e)
		{
			// On failure the error is logged and whatever text was built so far is returned.
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.insert("", 533)+e.toString());
		}
		return md5;
	}

	public String urlToPath(URL url)
	{
		String md5 = getCacheName(url);
    return basePath.toString() + File.separatorChar + md5;			
	}

	private final String getTempPath(URL url)
	{
		String md5 = getCacheName(url);
    return basePath.toString() + File.separatorChar + "" + md5;			
	}
	
	
	public File getFile(URL url)
	{
		File f = new File(urlToPath(url));
		if(f.exists())
			return f;
		return null;
	}
	
	public void cacheURL(URL url)
	{
		try
		{
    File f = new File(urlToPath(url));
    // A file already at the cache path is never downloaded again.
    if(!f.exists())
		  {
    	URLConnection uc = url.openConnection();
    	BufferedInputStream bis = new BufferedInputStream(uc.getInputStream());
    	File tmpfile = new File(getTempPath(url));
    	BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpfile));
			byte[] data = new byte[10240];
			int len;
			// Copies in 10 KiB blocks; a zero-length read just loops, and -1 ends the copy.
			while(true)
			{
				len = bis.read(data);
				if(len > 0)
					bos.write(data,0,len);
				if(len == -1)
					break;
				
			}
			bis.close();
			bos.flush();
			bos.close();
			WMSLoggerFactory.getLogger(FileCache.class).error(FileChunk.getChars(966/183, "")+getCacheName(url)+""+url.toString());
			tmpfile.renameTo(f);
			
		  }
		}
		catch(Exception e)
		{
			// Network and file errors are logged, not thrown; callers learn the outcome through
			// getFile.
			WMSLoggerFactory.getLogger(FileCache.class).error(Base64.insert("", 2009)+e.toString());
		}
		
	}
}
