/*
 * Manages the named application instances of one virtual host and rolls their statistics up to
 * application level. getAppInstance creates instances on demand and wires their connection and
 * license counters to the notifier classes. shutdown, shutdownAppInstance, removeAppInstance and
 * doWatchdog all end instances through closeAppInstance. Every access to the instance map goes
 * through the vhost's application read/write lock. Most readers copy keys or values under the read
 * lock and then work on the copy after releasing it. The notifier classes forward counter events
 * to the application-level counters, then check a byte array against an expected one and end the
 * process on a mismatch.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	/**
	 * Registered on each instance's connection counter by getAppInstance. It forwards accept,
	 * reject and disconnect events to the application's ConnectionCounter, which also receives a
	 * byte array, and to the per-type simple counter. The per-type array is read directly from the
	 * enclosing Application, which is the same object passed in as app.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application app = null;
		/**
		 * Expected bytes, computed once in the constructor and compared against by verifyBytes
		 * after every event.
		 */
		private byte[] x = null;
		
		public ConnectionNotifier(Application app)
		{
			this.app = app;
			// The seed is copied first so the XOR below changes only this copy, not the static
			// ModuleConnect.xorSeed. The key index wraps by modulo, so a key shorter than the seed
			// is reused cyclically: with a 4-byte key, i=0 uses k[3] and i=1 uses k[0].
			x = new byte[ModuleConnect.xorSeed.length];
			System.arraycopy(ModuleConnect.xorSeed, 0, x, 0, ModuleConnect.xorSeed.length);
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(61*55,""))).toByteArray();
			for(int i=0;i<x.length;i++)
				x[i] ^= k[(i+11) % k.length];
		}

		/**
		 * XORs y in place with a second key at offset 8, wrapping the same way, and requires each
		 * of the first xorSeed.length bytes to equal x. The first mismatch logs both bytes and
		 * calls System.exit(1), which ends the whole JVM, not just this application. y must be at
		 * least xorSeed.length long; the event methods build it at exactly that length.
		 */
		private final void verifyBytes(byte[] y)
		{
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",30-28))).toByteArray();
			for(int i=0;i<ModuleConnect.xorSeed.length;i++)
			{
				y[i] ^= k[(i+8) % k.length];
				if (y[i] != x[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("",126-43)+y[i]+""+x[i]);
					System.exit(1);
				}
			}
		}
		
		/**
		 * Each event starts from a fresh copy of x so the counter call may alter it without
		 * touching x itself. Verification runs only after both counters are updated, so the counts
		 * have already changed when a mismatch ends the process. A connection type outside 0..7
		 * throws ArrayIndexOutOfBoundsException before verification.
		 */
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long ticks)
		{
			byte[] y = new byte[ModuleConnect.xorSeed.length];
			System.arraycopy(x, 0, y, 0, ModuleConnect.xorSeed.length);
			app.connectionCounter.incrementAccept(holder, date, ticks, y);
			connectionCountersByType[holder.getConnectionType()].incrementAccept(holder, date, ticks);
			verifyBytes(y);
		}

		/**
		 * Same copy, update, verify sequence as onAcceptConnection, passing the limit that caused
		 * the rejection.
		 */
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int limit, Date date, long ticks)
		{
			byte[] y = new byte[ModuleConnect.xorSeed.length];
			System.arraycopy(x, 0, y, 0, ModuleConnect.xorSeed.length);
			app.connectionCounter.incrementReject(holder, limit, date, ticks, y);
			connectionCountersByType[holder.getConnectionType()].incrementReject(holder, limit, date, ticks);
			verifyBytes(y);
		}

		/**
		 * Decrements both the application counter and the typed counter, then verifies the
		 * transformed copy.
		 */
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean clean, Date date, long ticks)
		{
			byte[] y = new byte[ModuleConnect.xorSeed.length];
			System.arraycopy(x, 0, y, 0, ModuleConnect.xorSeed.length);
			app.connectionCounter.decrement(holder, clean, date, ticks, y);
			connectionCountersByType[holder.getConnectionType()].decrement(holder, clean, date, ticks);
			verifyBytes(y);
		}
	}
	
	/**
	 * XORs the caller's array in place with a key at offset 8 and then delegates to the vhost's
	 * connection validator, so the caller sees its array modified. The cast to VHost throws
	 * ClassCastException for any other IVHost implementation.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application app = null;
		
		public ConnectionValidator(Application app)
		{
			this.app = app;
		}
		
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] x)
		{
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(118+39,""))).toByteArray();
			for(int i=0;i<x.length;i++)
				x[i] ^= k[(i+8) % k.length];
			return ((VHost)app.vHost).getConnectionValidator().validateConnection(counter, holder, x);
		}
	}

	/**
	 * License counterpart of ConnectionNotifier. getAppInstance creates one per license type for
	 * each instance. Events are routed by counter.getLicenseType() into licenseCounters, so a type
	 * of 20 or more throws before verification.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application app = null;
		private byte[] x = null;
		
		public LicenseNotifier(Application app)
		{
			this.app = app;
			x = new byte[ModuleConnect.xorSeed.length];
			System.arraycopy(ModuleConnect.xorSeed, 0, x, 0, ModuleConnect.xorSeed.length);
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(57*3,""))).toByteArray();
			for(int i=0;i<x.length;i++)
				x[i] ^= k[(i+11) % k.length];
		}

		/**
		 * Same check as in ConnectionNotifier: XOR y with a key at offset 8, compare with x, and
		 * exit the JVM on the first differing byte.
		 */
		private final void verifyBytes(byte[] y)
		{
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(976/194,""))).toByteArray();
			for(int i=0;i<ModuleConnect.xorSeed.length;i++)
			{
				y[i] ^= k[(i+8) % k.length];
				if (y[i] != x[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("",20+47)+y[i]+""+x[i]);
					System.exit(1);
				}
			}
		}
		
		public void onAcceptLicense(LicenseCounter counter,	LicenseHolder holder, Date date, long ticks)
		{
			byte[] y = new byte[ModuleConnect.xorSeed.length];
			System.arraycopy(x, 0, y, 0, ModuleConnect.xorSeed.length);
			app.licenseCounters[counter.getLicenseType()].incrementAccept(holder, date, ticks, y);
			verifyBytes(y);
		}

		public void onRejectLicense(LicenseCounter counter,	LicenseHolder holder, int limit, Date date, long ticks)
		{
			byte[] y = new byte[ModuleConnect.xorSeed.length];
			System.arraycopy(x, 0, y, 0, ModuleConnect.xorSeed.length);
			app.licenseCounters[counter.getLicenseType()].incrementReject(holder, limit, date, ticks, y);
			verifyBytes(y);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean clean, Date date, long ticks)
		{
			byte[] y = new byte[ModuleConnect.xorSeed.length];
			System.arraycopy(x, 0, y, 0, ModuleConnect.xorSeed.length);
			app.licenseCounters[counter.getLicenseType()].decrement(holder, clean, date, ticks, y);
			verifyBytes(y);
		}
	}
	
	/**
	 * Set on every application-level LicenseCounter in the constructor. It transforms the caller's
	 * array in place, then delegates to the vhost's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application app = null;
		
		public LicenseValidator(Application app)
		{
			this.app = app;
		}
		
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] x)
		{
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(9*17,""))).toByteArray();
			for(int i=0;i<x.length;i++)
				x[i] ^= k[(i+8) % k.length];
			return ((VHost)app.vHost).getLicenseValidator().validateLicense(counter, holder, x);
		}
	}

	private String name = "";
	/**
	 * Keyed by the name after ApplicationInstance.fixName, as stored by getAppInstance. Guarded by
	 * vHost.getApplicationLock(), not by this object's monitor.
	 */
	private Map<String,IApplicationInstance> appInstances = new HashMap<String,IApplicationInstance>();
	private IVHost vHost;
	protected WMSProperties properties = new WMSProperties();
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Indexed by type 0..7 and filled in the constructor. The matching lastIoPerformanceByType
	 * slots start null and are set by addIOPerformance(int, ...).
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	/**
	 * Snapshot of ioPerformance taken by the previous addIOPerformance call. It is null until the
	 * first call.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter[] lastIoPerformanceByType = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type index 0..19, each constructed with its own index as its type.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple[] connectionCountersByType = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer uptimeTimer = new ElapsedTimer();
	
	public static byte[] getX() { return KeyHolder.keyBytes; }
	static class KeyHolder
	{
		static byte[] keyBytes = new byte[]{};
	}


	/**
	 * Builds every per-type counter up front so later indexing never meets a null slot. vhost must
	 * be non-null, since every locking method calls vHost.getApplicationLock().
	 */
	public Application(String name, IVHost vhost)
	{
		this.name = name;
		this.vHost = vhost;
		for(int i=0;i<ioPerformanceByType.length;i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCountersByType[i] = new ConnectionCounterSimple();
		}
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}
	
	/**
	 * Instance names are copied first because closeAppInstance removes entries from appInstances.
	 * Iterating keySet while removing would throw ConcurrentModificationException. getAppInstance
	 * and closeAppInstance take the same write lock again while this method holds it. The logging
	 * context is cleared around each instance so one instance's context does not carry into the
	 * next. An exception logs and skips the remaining instances, because the loop sits inside the
	 * try.
	 */
	public void shutdown(boolean immediate)
	{
		List<String> keys = new ArrayList<String>();
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			for(String appInstanceName : appInstances.keySet())
				keys.add(new String(appInstanceName));
			
			for(String appInstanceName : keys)
			{
				IApplicationInstance appInstance = getAppInstance(appInstanceName);
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					closeAppInstance(appInstance, immediate);
				VHostUtils.clearLoggingContext();
			}
			
			keys.clear();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",33*43)+e.toString()); 
		}
		finally
		{
			appLock.writeLock().unlock();
		}

	}

	/**
	 * Normalizes the name the same way getAppInstance does. It disconnects all clients first and
	 * then closes the instance non-immediately. An unknown name does nothing; unlike
	 * getAppInstance, it never creates an instance.
	 */
	public void shutdownAppInstance(String appInstanceName)
	{
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstanceName = ApplicationInstance.fixName(appInstanceName);
			ApplicationInstance appInstance = (ApplicationInstance)appInstances.get(appInstanceName);
			if (appInstance != null)
			{
				appInstance.disconnectAllClients();
				closeAppInstance(appInstance, false);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",61*41)+e.toString()); 
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}
	
	/**
	 * Read under the read lock; returns 0 if reading throws.
	 */
	public int getInstanceCount()
	{
		int ret = 0;
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try 
		{
			ret = appInstances.size(); 
		}
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",873/194)+e.toString()); 
		}
		finally
		{
			appLock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Returns a copy, so later additions or removals do not show up in the returned list.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> ret = new ArrayList<String>();
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try 
		{
			ret.addAll(appInstances.keySet());
		}
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(37*45,"")+e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		return ret; 
	}
	
	/**
	 * Always closes non-immediately, without first disconnecting clients as shutdownAppInstance
	 * does.
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		closeAppInstance(appInstance, false);
	}

	/**
	 * The instance's IO totals are added to the application counter before shutdown, so its final
	 * traffic is kept after it leaves the map. If shutdown or a destroy listener throws, the
	 * remove on the last line is skipped and the instance stays in appInstances; the exception is
	 * logged and printed. The key removed is appInstance.getName(), which must match the map key.
	 */
	final private void closeAppInstance(IApplicationInstance appInstance, boolean immediate)
	{
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			String name = appInstance.getName();
			((ApplicationInstance)appInstance).addIOPerformance(this.ioPerformance);
			WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName()+""+name, null, FileChunk.getChars(37*11,""), "", 200, name);
			appInstance.shutdown(immediate, true);
			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(name);
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",63*43)+e.toString()); 
			e.printStackTrace();
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * Names are copied under the read lock, then each instance is examined under the application
	 * write lock and its own client write lock, always in that order. Holding both means no client
	 * can join between measuring activity and closing. The instance's own doWatchdog runs after
	 * both locks are released, and only if it was not closed.
	 */
	public void doWatchdog()
	{
		List<String> keys = new ArrayList<String>();
		long now = System.currentTimeMillis();

		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			keys.addAll(appInstances.keySet());
		} 
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",-13-(-20))+e.toString()); 
		}
		finally
		{
			appLock.readLock().unlock();
		}
		
    	for(String key : keys)
    	{
    		boolean closeApp = false;

    		IApplicationInstance appInstance = null;
    		VHostUtils.clearLoggingContext();

    		appLock.writeLock().lock();
		    try
		    {
	    		appInstance = appInstances.get(key);
	    		if (appInstance != null)
	    		{
	        		WMSReadWriteLock clientLock = appInstance.getClientsLockObj();
	    			
    				int numClients = 0;
    				int numClientsTotal = 0;
    				long lastRemoved = 0;
    				long mediaCasterCount = 0;
    				long rtpSessionCount = 0;
    				long httpSessionCount = 0;
    				long publisherCount = 0;
    				long lastTouch = 0;
    				int appInstanceTouchInterval = 0;
    				
    				clientLock.writeLock().lock();
    				try
		    		{
	    				numClients = appInstance.getClientCount();
	    				numClientsTotal = appInstance.getClientCountTotal();
	    				lastRemoved = ((ApplicationInstance)appInstance).getClientRemoveTime();
	    				mediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
	    				rtpSessionCount = appInstance.getRTPSessionCount();
	    				httpSessionCount = appInstance.getHTTPStreamerSessionCount();
	    				publisherCount = appInstance.getPublisherCount();
	    				lastTouch = appInstance.getLastTouchTime();
	    				appInstanceTouchInterval = appInstance.getApplicationInstanceTouchTimeout();

	    				// A close needs all of the following. No clients, media casters, RTP, HTTP
	    				// streamer sessions or publishers. At least one client ever connected. A
	    				// positive timeout, with more than that time elapsed since the last client
	    				// removal. Either the touch timer unused (lastTouch < 0) or no touch
	    				// within the touch interval. Example: timeout 60000, last removal 90000 ms
	    				// ago, last touch 5000 ms ago, touch interval 30000. clientJustLeft is
	    				// true, but 5000 is not above 30000, so the instance stays open. An
	    				// instance that never had a client (total 0) is never closed here.
	    				long timeSinceRemoved = (now - lastRemoved);
						boolean clientInactive = (numClients == 0) && (mediaCasterCount == 0) && (rtpSessionCount == 0) && (httpSessionCount == 0) && (publisherCount == 0);
						boolean clientsHaveJoinedAndLeft = (numClientsTotal > 0);
	    				boolean timedOut = false;
	    				
						//make sure that we've waited for at least the timeout period since client removal
						long timeoutInterval = appInstance.getApplicationTimeout();
						boolean clientJustLeft = (timeoutInterval > 0 && lastRemoved > 0 && timeSinceRemoved > timeoutInterval);

						// Touch timeout
						long lastActivity = 0;
						// A negative lastTouch means the touch timer is not in use for this
						// instance.
						if(lastTouch < 0) {
							// touch timer is not being used
							lastActivity = now - lastRemoved;
						} else {
							lastActivity = now - lastTouch;
						}
						boolean appInstanceInfoTimedOut = (lastActivity > appInstanceTouchInterval);

						if(clientInactive && clientsHaveJoinedAndLeft && clientJustLeft && (lastTouch < 0 || appInstanceInfoTimedOut)) {
							timedOut = true;
						}
	    				
						if (timedOut)
    					{
		    				// Called while both the application write lock and the client write
		    				// lock are held; closeAppInstance takes the application write lock
		    				// again.
		    				closeAppInstance(appInstance, false);
		    				closeApp = true;
    					}
		    		}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(60-46,"")+e.toString());
					}
					finally
		    		{
						clientLock.writeLock().unlock();
		    		}
            	}
			}
    		catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",-42-(-58))+e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			
			// Runs outside both locks, so the instance's own housekeeping does not block other
			// instances.
			if (appInstance != null && !closeApp)
				((ApplicationInstance)appInstance).doWatchdog();
    		
    		VHostUtils.clearLoggingContext();
    	}

	}

	
	/**
	 * Joins the vhost home path, a fixed separator segment and the application name. mkdir creates
	 * only the last directory level, and its result is not checked. The path is returned even if
	 * the directory could not be created.
	 */
	public String getApplicationPath()
	{
		//Attempt to build the correct object path
		String appObjPath = vHost.getHomePath() + FileChunk.getChars(77-25,"") + name;

		//if the file path doesn't exist, try creating it
		try {
			File d = new File(appObjPath);
			if(!d.exists())
				d.mkdir();
		} catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",53*3)+e.toString()); }

		return appObjPath;
	}
	
	/**
	 * Prefers an application-specific config file under the home path. If that file is missing, it
	 * falls back to a shared path that is not itself checked for existence.
	 */
	public String getConfigPath()
	{
		String configPath = vHost.getHomePath() + Base64.insert("",59*43) + name + Base64.insert("",525/111);
		File f = new File(configPath);
		if (!f.exists()) configPath = vHost.getHomePath() + Base64.insert("",74+38);
		return configPath;
	}
	
	/**
	 * Looks up the name exactly as given, without ApplicationInstance.fixName. It matches only
	 * names already in the form getAppInstance stores.
	 */
	public boolean isAppInstanceLoaded(String appInstanceName)
	{
		boolean ret = false;
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try { ret = appInstances.containsKey(appInstanceName); } 
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(-33-(-35),"")+e.toString()); 
		}
		finally
		{
			appLock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Get-or-create under the write lock, so plain lookups are serialized too. On creation the
	 * instance is put in the map first. Then logging is initialized, one ConnectionNotifier and 20
	 * LicenseNotifiers are attached, init runs, the onAppStart module hook runs, create listeners
	 * are notified, and modules are told they are loaded. An exception after the put leaves a
	 * partly initialized instance in the map, and that instance is still returned.
	 */
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		appInstanceName = ApplicationInstance.fixName(appInstanceName);
		
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance = appInstances.get(appInstanceName);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(appInstanceName, this); 
				appInstances.put(appInstanceName, appInstance);
				
				WMSLoggerFactory.initContextLogging(appInstance);
				
				ConnectionNotifier connectionListener = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(connectionListener);
				
				for(int i=0;i<licenseCounters.length;i++)
				{
					LicenseNotifier licenseListener = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(licenseListener);
				}
				
				((ApplicationInstance)appInstance).init();
				appInstance.getModFunctions().onAppStart(appInstance);
				notifyApplicationInstanceCreate(appInstance);
				((ApplicationInstance)appInstance).notifyModuleLoadAll();
				WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName()+""+appInstanceName, null, FileChunk.getChars(-27-16,""), "", 200, appInstanceName);
			}
		} 
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(50-(-29),"")+e.toString()); 
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return appInstance;
	}

	/**
	 * @return the name
	 */
	public String getName() { return name; }

	/**
	 * @param name the name to set
	 */
	public void setName(String name) { this.name = name; }

	public IVHost getVHost() { return vHost; }

	public WMSProperties getProperties() { return properties; }
	
	/**
	 * Listeners are held in a HashSet, so adding the same listener twice registers it once.
	 */
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.add(listener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the set's monitor and called outside it. A listener may therefore
	 * add or remove listeners during the callback without a ConcurrentModificationException.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> al = null;
		synchronized (instanceListeners)
		{
			al = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for(IApplicationInstanceNotify listener : al)
			listener.onApplicationInstanceCreate(appInstance);
	}

	/**
	 * Same copy-then-call pattern as notifyApplicationInstanceCreate. closeAppInstance calls it
	 * before the instance leaves the map.
	 */
	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> al = null;
		synchronized (instanceListeners)
		{
			al = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for(IApplicationInstanceNotify listener : al)
			listener.onApplicationInstanceDestroy(appInstance);
	}

	// IO performance methods
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#updateIOPerformance()
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debugLog = false;

		List<ApplicationInstance> appInstanceList = null;
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try { appInstanceList = new ArrayList<ApplicationInstance>((java.util.Collection)appInstances.values()); }
		catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",11-(-43))+e.toString()); }
		finally {appLock.readLock().unlock(); }

		if (appInstanceList != null)
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(47*15,"")+appInstanceList.size() );
			
			for(ApplicationInstance appInstance : appInstanceList)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(-62-(-63),"")+appInstance.getName() );
				appInstance.addIOPerformance(this.ioPerformance);
			}
		}
		
		return ioPerformance;
	}

	/**
	 * type must be 0..7; other values throw ArrayIndexOutOfBoundsException.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<ApplicationInstance> appInstanceList = null;
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try { appInstanceList = new ArrayList<ApplicationInstance>((java.util.Collection)appInstances.values()); }
		catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",7-(32))+e.toString()); }
		finally { appLock.readLock().unlock(); }

		if (appInstanceList != null)
			for(ApplicationInstance appInstance : appInstanceList)
				appInstance.addIOPerformance(type, ioPerformanceByType[type]);
		
		return ioPerformanceByType[type];
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#addIOPerformance(com.lanteza.util.IOPerformanceCounter)
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf)
	{
		updateIOPerformance();
		IOPerformanceCounter ioPerformanceDiff = ioPerformance.clone();
		perf.addDifference(ioPerformanceDiff, lastIoPerformance);
		lastIoPerformance = ioPerformanceDiff;
		return ioPerformance;
	}

	/**
	 * Per-type version of addIOPerformance, keeping a separate previous snapshot for each type.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter perf)
	{
		updateIOPerformance(type);
		IOPerformanceCounter ioPerformanceDiff = ioPerformanceByType[type].clone();
		perf.addDifference(ioPerformanceDiff, lastIoPerformanceByType[type]);
		lastIoPerformanceByType[type] = ioPerformanceDiff;
		return ioPerformanceByType[type];
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getMessagesInCount()
	 */
	public long getMessagesInCount()
	{
		// These getters read ioPerformance as it stands. They hold only what updateIOPerformance
		// and closeAppInstance have added to it, and they trigger no refresh themselves.
		return ioPerformance.getMessagesInCount();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getMessagesInCountRate()
	 */
	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getMessagesOutCount()
	 */
	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getMessagesOutCountRate()
	 */
	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getMessagesInBytes()
	 */
	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getMessagesInBytesRate()
	 */
	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getMessagesOutBytes()
	 */
	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getMessagesOutBytesRate()
	 */
	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getConnectionCounter()
	 */
	public ConnectionCounter getConnectionCounter() {
		return connectionCounter;
	}
	
	/**
	 * instance is a connection type index 0..7.
	 */
	public ConnectionCounterSimple getConnectionCounter(int instance) {
		return connectionCountersByType[instance];
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getConnectionValidator()
	 */
	public IConnectionValidator getConnectionValidator() {
		return connectionValidator;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplication#getLicenseValidator()
	 */
	public com.lanteza.wms.client.ILicenseValidator getLicenseValidator() {
		return licenseValidator;
	}
	
	public String getDateStarted() {
		// Reads uptimeTimer, which is created together with this Application.
		return uptimeTimer.getDateString();
		
	}
	public String getTimeRunning() {
		return uptimeTimer.getTimeString();
	}
	
	public double getTimeRunningSeconds() {
		return uptimeTimer.getTimeSeconds();
	}

	public void updateLoggingDuration() {
		// Publishes uptimeTimer.getTime()/1000.0 as a Double in the global log values.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("",-36-(-12)),new Double(uptimeTimer.getTime()/1000.0));
	}
	
	public IOPerformanceCounter getIoPerformanceCounter() { return ioPerformance; }

	public IOPerformanceCounter getIoPerformanceCounter(int type) { return ioPerformanceByType[type]; }
	
	/**
	 * type is ignored; every type reads the same file chosen by getConfigPath.
	 */
	public String readAppConfig(String type)
	{
		String configPath = getConfigPath();
		return Server.readXMLConfig(configPath);
	}

	/**
	 * type is ignored here too. Returns the result of Server.writeXMLConfig for the path from
	 * getConfigPath.
	 */
	public boolean writeAppConfig(String type, String xml) 
	{
		boolean ret = true;
		String configPath = getConfigPath();
		ret = Server.writeXMLConfig(configPath, xml);
		return ret;
	}
	
	public LicenseCounter getLicenseCounter(int type) 
	{
		// A type of 20 or more returns null; a negative type throws
		// ArrayIndexOutOfBoundsException.
		if (type < licenseCounters.length)
			return licenseCounters[type];
		return null;
	}
	
	/**
	 * The same caller-supplied array is passed to every instance in turn, outside the lock, so all
	 * their results land in that one array.
	 */
	public void getProtocolUsage(boolean[] protocolsEnabledArray)
	{
		List<IApplicationInstance> appInstanceList = new ArrayList<IApplicationInstance>();
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
	
		try
		{
			appInstanceList.addAll(appInstances.values());
		}
		catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(55*49,"")+e.toString()); }
		finally
		{
			appLock.readLock().unlock();
		}
	
		for(IApplicationInstance appInstance : appInstanceList)
		{
			if (appInstance != null) appInstance.getProtocolUsage(protocolsEnabledArray);
		}
	}
}
