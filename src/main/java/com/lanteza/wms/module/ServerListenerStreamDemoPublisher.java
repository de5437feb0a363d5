/*
 * Starts looping demo streams when the server initializes, and closes them when shutdown begins.
 * onServerInit reads one server property holding several playlist definitions. It parses each
 * definition's key/value pairs into an application, a stream name, a stream list and a shuffle
 * flag. The stream list becomes either one entry or the lines of a manifest file. These entries,
 * shuffled if asked, are queued on a repeating publish Stream. Each Stream created is kept in
 * publishers, which onServerShutdownStart then closes and empties.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	private static final Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * streamName is assigned the whole playlist definition text, not the published stream's name.
	 */
	class DemoPublisher 
	{
		Stream stream = null;
		String streamName = null;
	}
	
	/**
	 * This list is filled by onServerInit and drained by onServerShutdownStart.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();
	
	public ServerListenerStreamDemoPublisher()
	{
	}
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{	
		try
		{
			// The vhost is looked up by a fixed name. If it is missing, no playlist is published.
			IVHost vhost = VHostSingleton.getInstance(Base64.insert("", -41 - 7));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 17 * 61));
				return;
			}
			
			// If this property is absent, the method warns and publishes nothing.
			String playListFiles = server.getProperties().getPropertyStr(FileChunk.getChars(76 - 16, ""), null);
			if (playListFiles == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(35 - -14, ""));
				return;
			}
			// Definitions are split out of the property, and blank ones are skipped.
			String[] playListFileList = playListFiles.split(FileChunk.getChars(1238 / 219, ""));
			for (int i = 0; i < playListFileList.length; i++)
			{
				String playListFile = playListFileList[i].trim();
				if (playListFile.length() <= 0)
					continue;

				String applicationName = null;
				String streamName = null;
				String streamList = null;
				// This default extension is handed to decodeStreamExtension when the stream list
				// names none.
				String streamExt = FileChunk.getChars(1 + 15, "");
				List<String> entryList = new ArrayList<String>();
				boolean shuffle = false;
				
				// Each definition is split into pairs. A pair without the separator (p < 0) is
				// skipped, and the key is the text before it, the value the text after. If a key
				// repeats, the later value overwrites the earlier one.
				String[] keyValuePairList = playListFile.split(FileChunk.getChars(99 + 126, ""));
				for (int prop = 0; prop < keyValuePairList.length; prop++)
				{
					String keyValuePair = keyValuePairList[prop].trim();
					if(keyValuePair.length() <= 0)
						continue;
					
					int p = keyValuePair.indexOf("");
					if(p < 0)
						continue;
					
					String key = keyValuePair.substring(0, p).trim();
					String value = keyValuePair.substring(p+1).trim();
					
					if(key.equalsIgnoreCase(FileChunk.getChars(588 / 189, "")))
					{
						applicationName = value;
					}
					else if(key.equalsIgnoreCase(Base64.insert("", 657 / 113)))
					{
						streamName = value;
					}
					else if(key.equalsIgnoreCase(FileChunk.getChars(33 * 45, "")))
					{
						streamList = value;
					}
					else if(key.equalsIgnoreCase(FileChunk.getChars(-15 - 26, "")))
					{
						shuffle = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
					}
					else
					{
						// Unknown keys are only logged, and parsing continues with the next pair.
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 17 * 53)+playListFile+FileChunk.getChars(927 / 248, "")+key);
					}
				}

				if(streamList != null)
				{
					// decodeStreamExtension returns the name at index 0 and the type at index 1.
					// The type decides whether the list is read as a manifest file or used as a
					// single entry.
					String[] streamDef = ModuleUtils.decodeStreamExtension(streamList, streamExt);
					streamList = streamDef[0];
					String streamListType = streamDef[1];
					
					// read manifest files
					if(streamListType.equalsIgnoreCase(Base64.insert("", 359 / 90)))
					{
						// If the application, its instance or the manifest file is missing, the
						// method warns, entryList stays empty and streamList stays non-null, so a
						// Stream is still created with nothing queued.
						IApplication application = vhost.getApplication(applicationName);
						if(application == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 282 / 65)+playListFile+FileChunk.getChars(43 - -57, "")+applicationName);
						}
						else
						{
							IApplicationInstance applicationInstance = application.getAppInstance(Base64.insert("", -58 - 41));
							if(applicationInstance == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 472 / 144)+playListFile+FileChunk.getChars(105 - 24, "")+applicationName);
							}
							else
							{
								String streamListPath = applicationInstance.getStreamStoragePath() + "" + streamList;
								File f = new File(streamListPath);
								if(!f.exists())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 1 - -39)+playListFile+FileChunk.getChars(24 + 10, "")+streamListPath);
								}
								else
								{
									String manifestEntries = "";
									try
									{

										// Each non-blank, trimmed line becomes an entry.
										// manifestEntries exists only for the log line below. If
										// reading fails partway, the lines read so far are kept.
										BufferedReader br = new BufferedReader(new FileReader(f));
										String line;
										while ((line = br.readLine()) != null)
										{
											line = line.trim();
											
											if(line.startsWith("") || line.length() == 0)
												continue;
											
											entryList.add(line);
											
											if(manifestEntries.length() > 0)
												manifestEntries += "";
											manifestEntries += line;
										}
									}
									catch (Exception e1)
									{
										WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 71 + 75)+playListFile+Base64.insert("", 723 / 153)+streamListPath+Base64.insert("", 27 * 35)+e1.toString());
									}
									
									WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(10 - 41, "") + manifestEntries);
								}
							}
						}
					}
					else
					{
						entryList.add(streamListType + "" + streamList);
					}
				}

				// This builds a random permutation by removing a random index from the shrinking
				// original list. With three entries it picks from 3, then 2, then 1. The seed is
				// the current time, so the order differs between starts.
				if(shuffle)
				{
					if(entryList.size() > 0)
					{
						Random r = new Random(System.currentTimeMillis());
						List<String> originalList = entryList;
						entryList = new ArrayList<String>();
						while(originalList.size() > 0)
							entryList.add(originalList.remove(r.nextInt(originalList.size())));
					}
				}
				
				// All three settings are required, and only the first missing one is reported.
				if(applicationName == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(61 + 56, "")+playListFile+FileChunk.getChars(8 - 23, ""));
				}
				else if(streamName == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(5 * 57, "")+playListFile+FileChunk.getChars(-43 - -12, ""));
				}
				else if(streamList == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 59 * 41)+playListFile+Base64.insert("", -30 + 102));
				}
				else
				{
					try
					{
						DemoPublisher demoPublisher = new DemoPublisher();
						demoPublisher.streamName = playListFile;
						demoPublisher.stream = Stream.createInstance(vhost, applicationName, streamName);
						// Repeat makes the queued entries loop. Only the first play call gets true
						// as its last argument: three entries pass true, false, false.
						demoPublisher.stream.setRepeat(true);
						int playListId = 0;
						for(String entry : entryList)
						{
							demoPublisher.stream.play(entry, 0, -1, playListId == 0);
							playListId++;
						}
						
						WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(-55 - 15, "")+applicationName+FileChunk.getChars(49 + 121, "")+streamList+Base64.insert("", 68 + 76)+streamName);
						
						publishers .add(demoPublisher);
					}
					catch (Exception e)
					{
						// A failure here skips only this playlist, and the loop continues with the
						// next.
						WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(568 / 167, "")+playListFile+Base64.insert("", 113 + 53)+e.toString());
					}
				}
			}
		} 
		catch (Exception e)
		{
			// An exception that reaches this point stops processing of all remaining definitions.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -62 - -29) + e.toString());
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		try
		{
			// Entries whose stream is already null are skipped. Close errors are swallowed so the
			// remaining streams still get closed, and the list is cleared afterwards.
			for(DemoPublisher publisher : publishers)
			{
				if(publisher.stream == null)
					continue;
				
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(23 + 17, "")+publisher.stream.getPublisher().getAppInstance().getContextStr()+""+publisher.stream.getName());
				try
				{
					publisher.stream.closeAndWait();
					publisher.stream = null;
				}
				catch(Exception e) {}
				
			}
			publishers.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(47 * 55, "")+e.toString());
		}
	}

	/**
	 * Nothing remains to do here because the streams were closed when shutdown started.
	 */
	public void onServerShutdownComplete(IServer server)
	{
		
		
	}
}
