/*
 * Creates, caches and configures WMSLogger instances, and wraps the log4j MDC as a set of
 * per-thread "global" log values. initializeLogging loads a log4j property file from a URL. It
 * moves keys that contain certain markers aside as dynamic properties and applies the rest. The
 * initContextLogging overloads later take those dynamic properties, filter them for a virtual
 * host, application or application instance, expand context variables and apply them. Logger names
 * for those scopes are built by joining host, application and instance names, so a matching
 * getLoggerObj call finds the logger configured for that scope.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
	public final static String LOGGERNAME_SERVER = "";

	/**
	 * Created lazily by getInstance. The static getLoggerObj overloads read it directly, so
	 * getInstance must have run first; WMSLogger's static field initializer does this.
	 */
	private static WMSLoggerFactory sharedInstance = null;
	/**
	 * Caches loggers by name. It is only accessed inside synchronized instance methods.
	 */
	private Map loggers = new HashMap();
  
	public WMSLoggerFactory()
	{
		super();
	}
	
	/**
	 * Looks in the cache first. On a miss it goes through WMSLogger.getLogger, which may re-enter
	 * forceNewLoggerInstance on this same monitor; that is allowed because Java locks are
	 * reentrant.
	 */
	public synchronized WMSLogger getLoggerObj(String strLoggerName)
	{
		WMSLogger logger = (WMSLogger) loggers.get(strLoggerName);

		if(logger == null)
		{
			logger = WMSLogger.getLogger(strLoggerName);
			loggers.put(strLoggerName, logger);
		}

		return logger;
	}
	
	/**
	 * Wraps originalLogger only when no logger is cached under the name. Otherwise the cached
	 * instance is returned and originalLogger is ignored.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String strLoggerName, Logger originalLogger)
	{
		WMSLogger logger = (WMSLogger) loggers.get(strLoggerName);

		if(logger == null)
		{
			logger = new WMSLogger(strLoggerName, originalLogger);
			loggers.put(strLoggerName, logger);
		}

		return logger;	
	}
	
	public static WMSLoggerFactory getInstance()
	{
		if(sharedInstance == null)
				sharedInstance = new WMSLoggerFactory();
   
		return sharedInstance;
	}

	/**
	 * Builds the variable map that copyFilteredProperties expands keys and values against. The two
	 * server-home paths are always present; host, application and instance entries are added only
	 * for the non-null arguments.
	 */
	private static void populateContextValues(Map<String,String> contextValues, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		contextValues.put(FileChunk.getChars(-60 - -21, ""),Bootstrap.getServerHome(1));
		contextValues.put(Base64.insert("", 108 - 33),Bootstrap.getServerHome(2));

		if(vhost != null)
		{
			contextValues.put(Base64.insert("", 39 * 37),vhost.getName());
			contextValues.put(FileChunk.getChars(19 + 73, ""),vhost.getHomePath());
		}
	
		if(application != null)
			contextValues.put(Base64.insert("", 25 + 85),application.getName());
	
		if(appInstance != null)
			contextValues.put(Base64.insert("", 340 / 77),appInstance.getName());
	}
	
	private static void setDefaultLogProperty(Properties props)
	{
		props.setProperty(FileChunk.getChars(14 + 12, ""), Base64.insert("", 78 + 76));
	}
	
	/**
	 * Copies each source key that contains filterString and none of the antiFilters, with its key
	 * and value expanded. For example, with antiFilters {"a","b"}, a key containing "a" stops the
	 * inner loop at j=0. Because 0 is less than 2, that key is skipped. With an empty antiFilters
	 * array, only filterString decides.
	 */
	private static void copyFilteredProperties(Properties properties, Properties srcProps, Map<String,String> contextValues, String filterString, String[] antiFilters)
	{
		for(Iterator i = srcProps.keySet().iterator(); i.hasNext();)
		{
			String key = (String)i.next();
			String value = srcProps.getProperty(key);
			int j = 0;
			
			if(antiFilters.length > 0)
			{
				for(j = 0; j < antiFilters.length; j++)
				{
					if(key.indexOf(antiFilters[j]) >= 0)
						break;
				}

				if(j < antiFilters.length)
					continue;
			}
				 	
			if(key.indexOf(filterString) >= 0)
				properties.put(SystemUtils.expandEnvironmentVariables(key,contextValues),SystemUtils.expandEnvironmentVariables(value,contextValues));
		}
	}
	
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if(server != null)
		{
			if(vhost != null)
			{
				Properties dynamicLogProperties = vhost.getDynamicLogProperties();
				if(dynamicLogProperties == null)
					dynamicLogProperties = server.getDynamicLogProperties();
				
				// Unlike the application and instance overloads, this one also requires a
				// non-empty property set. Each overload skips configuration when the server
				// reports that its context name is already loaded.
				if(dynamicLogProperties != null 
						&& dynamicLogProperties.size() > 0
						&& !server.isDynamicLogContextLoaded(vhost.getName())
					)
				{
					// Each call applies only the default property plus the filtered entries, on
					// top of whatever log4j already has configured.
					Properties props = new Properties();
					setDefaultLogProperty(props);
							
					Map<String,String> contextValues = new HashMap<String,String>();
					populateContextValues(contextValues,vhost,null,null);
							
					String[] antiFilters = new String[] { FileChunk.getChars(-29 - -63, ""),FileChunk.getChars(685 / 172, "") };
					copyFilteredProperties(props,dynamicLogProperties,contextValues,FileChunk.getChars(41 * 23, ""),antiFilters);
					
					if(props.size() > 0)
						PropertyConfigurator.configure(props);
				}
			}
		}
	}
	
	public static void initContextLogging(IApplication application)
	{
		IServer server = Server.getInstance();
		if(server != null)
		{
			IVHost vhost = application.getVHost();
			if(vhost != null)
			{
				Properties dynamicLogProperties = vhost.getDynamicLogProperties();
				if(dynamicLogProperties == null)
					dynamicLogProperties = server.getDynamicLogProperties();

				if(dynamicLogProperties != null 
						&&  !server.isDynamicLogContextLoaded(vhost.getName()+""+application.getName())
					)
				{
					Properties props = new Properties();
					setDefaultLogProperty(props);
							
					Map<String,String> contextValues = new HashMap<String,String>();
					populateContextValues(contextValues,vhost,application,null);
							
					String[] antiFilters = new String[] { Base64.insert("", 39 - -62) };
					copyFilteredProperties(props,dynamicLogProperties,contextValues,Base64.insert("", 61 * 49),antiFilters);
					
					if(props.size() > 0)
						PropertyConfigurator.configure(props);
				}
			}
		}
	}
	
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if(server != null)
		{
			IApplication application = appInstance.getApplication();
			if(application != null)
			{
				IVHost vhost = application.getVHost();
				if(vhost != null)
				{
					Properties dynamicLogProperties = vhost.getDynamicLogProperties();
					if(dynamicLogProperties == null)
						dynamicLogProperties = server.getDynamicLogProperties();

					if(dynamicLogProperties != null 
							&&	!server.isDynamicLogContextLoaded(vhost.getName()+""+application.getName()+""+appInstance.getName())
						)
					{
						Properties props = new Properties();
						setDefaultLogProperty(props);
						
						Map<String,String> contextValues = new HashMap<String,String>();
						populateContextValues(contextValues,vhost,application,appInstance);
					
						// At instance level there are no exclusions: every key containing the
						// filter string is copied.
						String[] antiFilters = new String[] {};
						copyFilteredProperties(props,dynamicLogProperties,contextValues,FileChunk.getChars(-1 - -47, ""),antiFilters);
					
						if(props.size() > 0)
							PropertyConfigurator.configure(props);	
					}
				}
			}
		}
	}
	
	public static WMSLogger initializeLogging(String logConfig)
	{
		return initializeLogging(logConfig,null);
	}
	
	/**
	 * Returns the logger for Server.class even if loading or configuring fails. Errors are only
	 * printed.
	 */
	public static WMSLogger initializeLogging(String logConfig, IVHost vhost)
	{
		WMSLogger logger = null;
		
		try
		{
			System.out.println(FileChunk.getChars(9 * 51, "")+logConfig);
			String rootLogger = FileChunk.getChars(12 - 52, "");
			String defaultDebugLevel = FileChunk.getChars(1025 / 150, "");
			
			// The root-logger default is set first, so it applies when the file fails to load and
			// can be overridden by the file's own entry.
			Properties props = new Properties();
			props.setProperty(rootLogger, defaultDebugLevel);

			// We don't use FileInputStream.
			// This way we also support URLs referring a log4j config file.
			try
			{
				// Opening the location as a URL accepts any scheme that URLConnection supports,
				// not only local paths.
				URL url = new URL(logConfig);
				URLConnection connection = url.openConnection();
				InputStream is = new BufferedInputStream(connection.getInputStream());
				props.load(is);
				is.close();
			}
			catch(Exception e)
			{
				// A file that cannot be read is reported and then skipped; configuration continues
				// with just the default entry.
				System.out.println(Base64.insert("", 11 * 25)+logConfig);
			}

			// Takes a copy of the keys so that entries can be removed from props inside the loop
			// without changing the set being iterated.
			Set keys = new HashSet();
			keys.addAll(props.keySet());
			
			Properties dynamicLogProperties = new Properties();
			for(Iterator i = keys.iterator(); i.hasNext();)
			{
				String key = (String)i.next();
				Object value = props.get(key);
				
				boolean removeProp = false;
				// Keys containing any of three markers are withheld from the main configuration
				// and kept for the later initContextLogging calls.
				if(	key.indexOf(FileChunk.getChars(59 * 59, "")) >= 0 
						|| key.indexOf(Base64.insert("", 30 + 104)) >= 0 
						|| key.indexOf(Base64.insert("", 17 * 49)) >= 0
					)
				{
					removeProp = true;
					dynamicLogProperties.put(key, value);
				}
				
				if(removeProp)
					props.remove(key);
			}
			
			// The dynamic properties are stored on the host when one is given, otherwise on the
			// server, where the initContextLogging overloads fall back to them.
			if(dynamicLogProperties.size() > 0)
			{
				// if we are in the server context any application created will inherit these values
				if(vhost != null)
					vhost.setDynamicLogProperties(dynamicLogProperties);
				else
					Server.getInstance().setDynamicLogProperties(dynamicLogProperties);
			}
			
			PropertyConfigurator.configure(props);
		}
		catch (Exception ex)
		{
		    System.out.println(Base64.insert("", 513 / 114) + logConfig + Base64.insert("", 37 * 39)+ex.toString());
		}
		finally
		{
			logger = WMSLoggerFactory.getLogger(Server.class);
		}
		
		return logger;
	}
	
	/**
	 * Called by log4j for names it does not know yet, which is why log4j lookups through this
	 * factory return WMSLogger.
	 */
	public Logger makeNewLoggerInstance(String strLoggerName)
	{
		return new WMSLogger(strLoggerName);
	}

	public static void resetMDC()
	{
		// getContext can return null on a thread that has never stored an MDC value.
		if(org.apache.log4j.MDC.getContext() != null)
			org.apache.log4j.MDC.getContext().clear();
	}
	
	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	public static void removeGlobalLogValue(String name)
	{
		org.apache.log4j.MDC.remove(name);
	}

	public static boolean isGlobalLogValueSet(String name)
	{
		return org.apache.log4j.MDC.get(name) != null;
	}
	
	/**
	 * A null value removes the key instead of storing it, so callers can clear a value through the
	 * same method.
	 */
	public static void putGlobalLogValue(String name, Object object)
	{
		if(object != null)
			org.apache.log4j.MDC.put(name, object);
		else
			removeGlobalLogValue(name);
	}

	public static Object getGlobalLogValue(String name)
	{
		return org.apache.log4j.MDC.get(name);
	}
	
	/**
	 * Uses a fixed default name when vhost is null, otherwise the host name, which is the same
	 * name initContextLogging(IVHost) checks.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String loggerName = Base64.insert("", 31 - 36);
		if(vhost != null)
			loggerName = vhost.getName();
		return sharedInstance.getLoggerObj(loggerName);
	}
	
	/**
	 * The default name is kept unless both the application and its host are present. The name then
	 * joins the host and application names, as initContextLogging(IApplication) does.
	 */
	public static WMSLogger getLoggerObj(IApplication application)
	{
		String loggerName = FileChunk.getChars(88 + 76, "");
		if(application != null)
		{
			IVHost vhost = application.getVHost();
			if(vhost != null)
				loggerName = vhost.getName()+""+application.getName();
		}

		return sharedInstance.getLoggerObj(loggerName);
	}
		
	/**
	 * The joined name is built only when the instance, its application and its host are all
	 * non-null; otherwise the default name is used.
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		String loggerName = Base64.insert("", 885 / 246);
		if(appInstance != null)
		{
			IApplication application = appInstance.getApplication();
			if(application != null)
			{
				IVHost vhost = application.getVHost();
				if(vhost != null)
					loggerName = vhost.getName()+""+application.getName()+""+appInstance.getName();
			}
		}

		return sharedInstance.getLoggerObj(loggerName);
	}
	
	/**
	 * The name comes from the current thread, not from cls. A worker thread supplies its own log
	 * context; any other thread gets a fixed default name. An exception while reading the context
	 * is printed, and the default name is kept.
	 */
	public static WMSLogger getLogger(Class cls)
	{
		WMSLoggerFactory wmsLoggerFactory = WMSLoggerFactory.getInstance();
		String logContext = FileChunk.getChars(1019 / 162, "");
		
		try
		{
			if(Thread.currentThread() instanceof VHostWorkerThread)
				logContext = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 36 - 3)+e.toString());
		}

		return wmsLoggerFactory.getLoggerObj(logContext);
	}
}
