/*
 * Watches the stream storage folder of each configured application instance and keeps a
 * media-caster stream running for every matching file in it. onServerInit reads server properties
 * and resolves each listed entry to a vhost and application instance. It wraps each one in a
 * StartupStreamsAppInstance, whose init lets app-instance properties override the server-wide
 * settings, and starts one daemon StartupStreamsMonitorThread if any were found. That thread
 * periodically calls run on every wrapper, which walks the folder tree, starts streams for new
 * files and stops streams whose files are gone. The appInstances map is filled before the thread
 * starts and then read by it on each pass, and onServerShutdownStart asks the thread to stop.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor
	implements IServerNotify2
{
	/**
	 * Keyed by the name built from the vhost and the instance context in onServerInit; a later
	 * entry with the same name replaces the earlier one.
	 */
	private Map<String,StartupStreamsAppInstance> appInstances = new HashMap<String,StartupStreamsAppInstance>();
	/**
	 * Null until onServerInit registers at least one instance, and set back to null on shutdown.
	 */
	private StartupStreamsMonitorThread monitorThread = null;
	
	/**
	 * Holds one application instance's settings and the files it has already started streams for;
	 * its scanning runs on the monitor thread.
	 */
	class StartupStreamsAppInstance
	{
		String fullAppInstanceName = "";
		/**
		 * Maps each file's path relative to the storage folder to its tracking entry; a name is
		 * present exactly while its stream counts as started.
		 */
		Map<String,StartupStreamsFile> files = new HashMap<String,StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		String streamPrefix = FileChunk.getChars(-66 - 21, "");
		String mediaCasterType = FileChunk.getChars(-56 - 49, "");
		/**
		 * Stays empty until parseExtensionFilter runs; an empty array makes scanDirectory skip
		 * every file.
		 */
		String[] extensionFilter = new String[0];
		String extensionFilterText = FileChunk.getChars(165 / 37, "");
		
		public StartupStreamsAppInstance(String fullAppInstanceName,IApplicationInstance appInstance) 
		{
			this.fullAppInstanceName = fullAppInstanceName;
			this.appInstance = appInstance;
		}
		
		/**
		 * Called once, after the setters in onServerInit: a property set on the application
		 * instance overrides the server-wide value already in the field. The filter text is parsed
		 * only here, so setExtensionFilter(String) has no effect after this call.
		 */
		public void init()
		{
			WMSProperties appInstanceProps = appInstance.getProperties();
			streamPrefix = appInstanceProps.getPropertyStr(FileChunk.getChars(-62 - 44, ""), streamPrefix);
			mediaCasterType = appInstanceProps.getPropertyStr(Base64.insert("", 84 + 27), mediaCasterType);
			extensionFilterText = appInstanceProps.getPropertyStr(Base64.insert("", 57 * 11), extensionFilterText);
			parseExtensionFilter();
			String startupStreamPath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(40 - -1, "")+fullAppInstanceName+Base64.insert("", 52 + 82)+startupStreamPath);
		}

		/**
		 * Splits the text, trims each piece and drops blank ones, so text made only of separators
		 * and spaces leaves an empty filter, which matches no file.
		 */
		private final void parseExtensionFilter()
		{
			String[] extArray = extensionFilterText.split(Base64.insert("", -43 - 2));
			
			List<String> extList = new ArrayList<String>();
			for(int i=0;i<extArray.length;i++)
			{
				String ext = extArray[i].trim();
				if(ext.length() > 0)
					extList.add(ext);
			}
			if(extList.size() > 0)
			{
				this.extensionFilter = new String[extList.size()];
				int j=0;
				for(String ext : extList) {
					this.extensionFilter[j] = ext;
					j++;
				}
			}
			else
				this.extensionFilter = new String[0];
		}

		/**
		 * First step of a mark-and-sweep pass: every known file is marked unseen so that
		 * scanDirectory can mark the ones still on disk.
		 */
		private final void resetTouched()
		{
			for(StartupStreamsFile file : files.values())
			{
				file.setTouched(false);
			}
		}
		
		/**
		 * Runs after scanDirectory, so any entry still unmarked is a file that has left the folder
		 * since the last pass.
		 */
		private final List<String> collectUntouched()
		{
			List<String> deletedList = new ArrayList<String>();
			
			for(StartupStreamsFile file : files.values())
			{
				if(!file.isTouched())
					deletedList.add(file.getFileName());
			}
			
			return deletedList;
		}
		
		/**
		 * Walks the tree recursively, building each file's name from packagePath plus its own
		 * name. Known files are marked touched and new ones are appended to addedList. Errors are
		 * swallowed per call, so a failure in a subfolder ends only that subfolder's walk.
		 */
		private final void scanDirectory(File parentDir,String packagePath,List<String> addedList)
		{
			try
			{
				File[] fileList = null;
				try
				{
					fileList = parentDir.listFiles();
				}
				catch(Exception e)
				{
				}
				
				// listFiles gives null when the path is not a readable directory, and the folder
				// is then treated as empty.
				if(fileList == null)
					return;
					
				for(int i=0;i<fileList.length;i++)
				{
					File file = fileList[i];
					
					String fileName = file.getName();
					if(fileName.equals("") || fileName.equals(FileChunk.getChars(20 + 27, "")))
						continue;
						
					if(file.isDirectory())
					{
						String subPackage = packagePath;
						if(subPackage.length() > 0)
							subPackage += "";
						subPackage = subPackage+fileName;
						scanDirectory(file, subPackage, addedList);						
					}
					else if(file.isFile())
					{
						// The loop breaks on the first extension that the lower-cased name ends
						// with; with no match, extIndex reaches the array length. For example,
						// with one filter entry a match leaves extIndex at 0 and a miss leaves it
						// at 1, which is skipped.
						int extIndex = 0;
						for(extIndex=0;extIndex<extensionFilter.length;extIndex++)
						{
							String extension = extensionFilter[extIndex];
							if(fileName.toLowerCase().endsWith(extension.toLowerCase()))
								break;
						}
						
						if(extIndex == extensionFilter.length)
							continue;
						
						String targetName = fileName;
						if(packagePath.length() > 0)
							targetName = packagePath+""+fileName;

						StartupStreamsFile startupFile = files.get(targetName);
						if(startupFile == null)
						{
							addedList.add(targetName);
						}
						else
						{
							startupFile.setTouched(true);
						}
					}
				}
			}
			catch(Exception ex) {}
		}
		
		/**
		 * Each name is put in the map before its stream starts. A start that throws is only
		 * logged, and the file still counts as known, so it is not retried while it stays on disk.
		 */
		private final void startStreams(List<String> addedList)
		{
			for(String name : addedList) {
				StartupStreamsFile startupFile = new StartupStreamsFile(name);
				files.put(name, startupFile);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(-14 - 50, "")+fullAppInstanceName+FileChunk.getChars(324 / 57, "")+name);
				try {
					appInstance.startMediaCasterStream(name,streamPrefix,mediaCasterType);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.insert("", 39 * 39)+fullAppInstanceName+""+name+Base64.insert("", 552 / 149)+e.toString());
				}
			}
		}
		
		/**
		 * The entry is removed first, so a stop that throws is only logged; if the file reappears
		 * it is treated as new and started again.
		 */
		private final void stopStreams(List<String> deletedList)
		{
			for(String name : deletedList) {
				files.remove(name);
					
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(2 - -48, "")+fullAppInstanceName+FileChunk.getChars(3 * 47, "")+name);
				try {
					appInstance.stopMediaCasterStream(name);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(474 / 114, "")+fullAppInstanceName+""+name+FileChunk.getChars(61 - -5, "")+e.toString());
				}
			}
		}
		
		/**
		 * One mark-and-sweep pass. collectUntouched must run before startStreams, because the
		 * entries startStreams adds are unmarked and would otherwise be stopped at once. While the
		 * storage path is null or missing, nothing changes.
		 */
		public void run()
		{
			try
			{
				String startupStreamPath = appInstance.getStreamStoragePath();
				if(startupStreamPath == null)
					return;
		
				File startupStreamDir = new File(startupStreamPath);
				if(!startupStreamDir.exists())
					return;
				
				resetTouched();
				List<String> addedList = new ArrayList<String>();
				scanDirectory(startupStreamDir, "", addedList);
				List<String> deletedList = collectUntouched();
				
				startStreams(addedList);
				stopStreams(deletedList);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.insert("", 28 + 85)+fullAppInstanceName+Base64.insert("", 59 * 47)+ex.toString());
			}
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}

		/**
		 * Unlike the array overload, this only stores the text; it takes effect when init parses
		 * it.
		 */
		public void setExtensionFilter(String extensionFilterText)
		{
			this.extensionFilterText = extensionFilterText;
		}
	}

	/**
	 * Tracking entry for one file; touched is meaningful only between resetTouched and
	 * collectUntouched within a pass.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		
		public String getFileName()
		{
			return fileName;
		}
	}
	
	/**
	 * Polls every sleepInterval milliseconds and runs a pass over every registered instance once
	 * monitorFrequency milliseconds have passed since the previous pass ended.
	 */
	class StartupStreamsMonitorThread
		extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * The value -1 means no pass has run yet, which makes the first loop iteration run one at
		 * once.
		 */
		long lastRunTime = -1;
		/**
		 * Read and written under this thread object's lock, so the change made by stopRunning from
		 * another thread is seen by the loop.
		 */
		boolean running = true;
		
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}
		
		public void setMonitorFrequency(int frequency) {
			monitorFrequency = frequency;
		}
		
		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 15 * 41));
			
			// This local copy shadows the field and is refreshed under the lock before a pass and
			// again before sleeping.
			boolean running = true;
			while(running)
			{
				synchronized(this)
				{
					running = this.running;
				}
				if(!running)
					break;
				
				long timeElapsed = System.currentTimeMillis()-lastRunTime;
				// With the defaults 1000 and 250: after a pass ends at t, the checks at about
				// t+250, t+500 and t+750 are skipped, and the next pass starts at about t+1000, or
				// later if sleeping overshoots.
				if(lastRunTime < 0 || timeElapsed >= monitorFrequency)
				{
					for(StartupStreamsAppInstance appInstance : appInstances.values())
					{
						appInstance.run();
					}
					
					// Taken after the pass, so the interval runs from the end of one pass to the
					// start of the next.
					lastRunTime = System.currentTimeMillis();
				}
				
				try
				{
					synchronized(this)
					{
						running = this.running;
					}
					if(!running)
						break;

					Thread.sleep(sleepInterval);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(52 + 110, "")+e.toString());
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 49 * 35));
		}
	}
	
	public void onServerCreate(IServer server)
	{
	}
	
	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Reads the instance list and shared settings from server properties, registers each instance
	 * it can resolve, and starts the monitor thread if any were registered.
	 */
	public void onServerInit(IServer server)
	{ 
		WMSProperties props = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(7 * 37, ""));
		
		// load the default or get from Server.properties
		String appInstanceNameListDefault = "";
		int monitorFrequencyDefault = 1000;
		String streamPrefixDefault = FileChunk.getChars(68 + 62, "");
		String mediaCasterTypeDefault = Base64.insert("", 63 * 27);
		String extensionFilterDefault = Base64.insert("", 49 + 101);

		String appInstanceNameList = props.getPropertyStr(FileChunk.getChars(197 / 64, ""), appInstanceNameListDefault);
		int monitorFrequency = props.getPropertyInt(FileChunk.getChars(7 * 53, ""), monitorFrequencyDefault);
		String streamPrefix = props.getPropertyStr(Base64.insert("", 31 * 49),streamPrefixDefault);
		String mediaCasterType = props.getPropertyStr(Base64.insert("", -33 + 77),mediaCasterTypeDefault);
		String extensionFilterText = props.getPropertyStr(FileChunk.getChars(-36 - 22, ""),extensionFilterDefault);

		
		// A missing list becomes empty, and an empty list returns before any thread is created.
		if(appInstanceNameList == null)
			appInstanceNameList = "";
		// if nothing is there, then return quick
		if (appInstanceNameList.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(47 - -64, ""));
			return;
		}

		String[] startupNameList = appInstanceNameList.trim().split(Base64.insert("", 103 + 88));
		for(int i=0;i<startupNameList.length;i++)
		{
			String startupName = startupNameList[i].trim();
			if(startupName.length() <= 0)
				continue;
			
			String vhostName = Base64.insert("", 26 + 94);
			String appName = startupName;
			String appInstanceName = FileChunk.getChars(603 / 118, "");
			IApplicationInstance appInstance = null;
			
			int colPos = startupName.indexOf("");
			if(colPos >= 0)
			{
				vhostName = startupName.substring(0, colPos);
				appName =  startupName.substring(colPos+1);
			}

			int slashPos = appName.indexOf("");
			if(slashPos >= 0)
			{
				appInstanceName = appName.substring(slashPos+1);
				appName =  appName.substring(0,slashPos);
			}

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null) {
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(1688 / 245, "") + vhostName);
			}
			else
			{
				// The vhost's application write lock is held during the application and instance
				// lookup, and the finally block releases it even if the lookup throws.
				WMSReadWriteLock appsLock = vhost.getApplicationLock();
				appsLock.writeLock().lock();
				try
				{
					IApplication appPlugin = vhost.getApplication(appName);
					if(appPlugin != null)
					{
						appInstance = appPlugin.getAppInstance(appInstanceName);
						if(appInstance != null)
							appInstance.setApplicationTimeout(0);
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.insert("", -7 - -18) + appName + Base64.insert("", 93 + 78));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(471 / 97, "") + e.toString());
				}
				finally
				{
					appsLock.writeLock().unlock();
				}
			}
			
			// appInstance is still null when the vhost or application is missing or the lookup
			// threw, so vhost is always non-null past this check.
			if(appInstance == null)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(72 + 91, "") + startupName+""+appInstanceName);
				continue;
			}
				
			String fullAppInstanceName = vhost.getName() + "" + appInstance.getContextStr();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(45 * 25, "") + fullAppInstanceName);
			
			// The server-wide values are set first so that init can replace them with per-instance
			// ones.
			StartupStreamsAppInstance startupStream = new StartupStreamsAppInstance(fullAppInstanceName, appInstance);
			startupStream.setMediaCasterType(mediaCasterType);
			startupStream.setStreamPrefix(streamPrefix);
			startupStream.setExtensionFilter(extensionFilterText);
			startupStream.init();
			
			appInstances.put(fullAppInstanceName, startupStream);
		}
		
		// The thread is marked daemon so it does not keep the JVM running. It starts only after
		// the map is complete, and Thread.start makes the filled map visible to it.
		if(appInstances.size() > 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 35 * 23));
			monitorThread = new StartupStreamsMonitorThread();
			monitorThread.setMonitorFrequency(monitorFrequency);
			monitorThread.setName(FileChunk.getChars(63 * 27, ""));
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}

	/**
	 * Only signals the thread, which leaves its loop at its next check of the flag, after any pass
	 * already in progress; the thread is not joined.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.insert("", 3 + 20));
		if(monitorThread != null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
