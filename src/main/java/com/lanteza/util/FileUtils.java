/*
 * Static file helpers: reading a whole file into memory, turning stream names into file names,
 * copying, recursive deletion, renaming to the first free numbered name, and a depth-first walk
 * with a callback. fileToByteArray, copyFile, versionFile and traverseDirectory log errors instead
 * of throwing. copyFile2 passes IOException on to its caller.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils
{

	public static byte[] fileToByteArray(File f)
	{
		byte[] dat = null;
		RandomAccessFile raf = null;
		try
		{
			if(f != null)
			{
				// Files over Integer.MAX_VALUE bytes cannot fit in one array, so they give null,
				// as missing files do.
				if(f.exists() && f.length() <= Integer.MAX_VALUE)
				{
					raf = new RandomAccessFile(f,"");
					dat = new byte[(int)f.length()];
					raf.read(dat);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.insert("", 233/48)+f+Base64.insert("", 901)+e.toString());
		}

		// Closing sits in its own try, so the file is released even when reading failed.
		try
		{
			if(raf != null)
				raf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.getChars(404/76, "")+f+FileChunk.getChars(60-41, "")+e.toString());
		}
		// Null when f is null, missing or too large, or when the file could not be opened.
		return dat;
	}

	/**
	 * Only the part after the last separator is cleaned; the prefix, including that separator, is
	 * kept as is.
	 */
	public static String streamNameToValidFilename(String streamName)
  {
	  String path = "";
	  String filename = streamName;
	  int index = streamName.lastIndexOf("");
	  if (index >= 0)
	  {
	    path = streamName.substring(0, index+1);
	    filename = streamName.substring(index+1);
	  }
  	return path + toValidFilename(filename);
  }
  
  public static String toValidFilename(String fileName)
  {
  	// Eight literal substitutions run in order, so each one also sees text produced by the ones
  	// before it.
  	return fileName.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
  }
	
	public static void copyFile(File src,File dest)
	{
		FileInputStream in = null;
		FileOutputStream out = null;
    try
		{
	    in = new FileInputStream(src);
	    // Output channel
	    out = new FileOutputStream(dest);
	    java.nio.channels.FileChannel fcin = in.getChannel();
	    java.nio.channels.FileChannel fcout = out.getChannel();
	    // totalBytesRead holds the bytes still to copy, and each transfer starts where the copied
	    // part ends. Example: size 1000 and a first transfer of 600 mean the next starts at 600
	    // with 400 left.
	    long totalBytesRead = fcin.size();
	    while (true)
		  {
	    	long bytesRead = fcin.transferTo(fcin.size() - totalBytesRead, totalBytesRead, fcout);
	    	// A transfer of zero bytes ends the loop, so it cannot spin.
	    	if (bytesRead == 0)
	    		break;
	    	totalBytesRead -= bytesRead;
	    	if (totalBytesRead <= 0)
	    		break;
		  }
	    // force(true) writes content and metadata to the storage device before the streams close.
	    fcout.force(true);
		}
    catch (Exception e)
		{
    	WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.getChars(385/107, "")+e.toString());
		}
    finally
		{
    	// Close errors are ignored, so closing both streams is always attempted.
    	try{if (in != null) in.close();}catch(Exception e){}
    	try{if (out != null) out.close();}catch(Exception e){}
		}
	}
	
  public static void copyFile2(File sourceFile, File destFile) throws IOException
  {
    // The source opens before the try, so a failure here leaves nothing open; after that, finally
    // closes both channels.
    FileChannel source = new FileInputStream(sourceFile).getChannel();
    FileChannel destination = null;
    try
    {
      destination = new FileOutputStream(destFile).getChannel();
      long size = source.size();              
      // count grows by what each transferFrom moved, so the copy resumes at the first byte not yet
      // written.
      for(long count = 0; count < size; count += destination.transferFrom(source, count, size-count));
    }
    catch(IOException e)
    {
    	// Rethrown unchanged; the finally block only adds the closing.
    	throw e;
    }
    finally
    {
    	if(source != null)
    		source.close();
    	if(destination != null)
    		destination.close();
    }
  }	

	
	public static boolean deleteDirectory(File path)
	{
		// Children go first because a directory must be empty to delete; for a plain file,
		// listFiles gives null and only the file itself is deleted.
		if( path.exists() )
		{

			File[] files = path.listFiles();
			if(files != null)
			{
				for(int i=0; i<files.length; i++)
				{
					if(files[i].isDirectory())
					{
						deleteDirectory(files[i]);
					}
					else
					{
						files[i].delete();
					}
				}
			}
		}
		// The result reflects only this final delete, which is false if the path did not exist or
		// still has contents.
		return( path.delete() );
	}
	
	public static File versionFile(File dest)
	{
		File df = null;
		try
		{
			int versionNum = 0;
			String filepath = dest.getParent();
			String filename = dest.getName();
			String fileext = "";
			// The extension is split off at its last separator, so the counter goes between the
			// name and the extension.
			int fepos = filename.lastIndexOf("");
			if(fepos >= 0)
			{
				fileext = filename.substring(fepos);
				filename = filename.substring(0,fepos);
			}
			
			// Counts up from 0 until a name is free, renames dest to it and returns that File; df
			// stays null only if an exception is thrown.
			while(true)
			{
				String fname = filepath+""+filename+""+versionNum+fileext;
				File candidate = new File(fname);
				if(candidate.exists() == true)
					versionNum++;
				else
				{
					df = candidate;
					dest.renameTo(df);
					break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.insert("", 65)+e.toString());
		}
		return df;
	}
	
	public static void traverseDirectory(File path, IFileProcess process)
	{
		
		try
		{
			// Pre-order: the callback sees a directory before its contents, and its exception is
			// logged so the walk goes on.
			process.onFile(path);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.insert("", -62)+e.toString());
		}

		if ((path.isDirectory()))
		{
    	String[] files = path.list();
      for (int i=0;i<files.length;i++)
      {
    		try
    		{
        	// Each child is walked in its own try, so one failing subtree does not stop its
        	// siblings.
        	traverseDirectory(new File(path, files[i]), process);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.getChars(437/23, "")+e.toString());
    		}
       }
      }
   }

  	
}
