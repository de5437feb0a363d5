/*
 * Publishes a server's components to JMX and can open a remote RMI connector so outside tools can
 * reach them. Each constructor stores an optional server and virtual-host list and then calls
 * registerMBeans. That method registers the server, its I/O and connection counters, its two
 * thread pools and a notifier with the MBeanServer held by the commons-modeler default registry,
 * and attaches virtual-host listeners. start(config) may then build a JMXConnectorServer and an
 * RMI registry, which stopConnector releases; shutdown undoes the registrations and stops the
 * connector. The static helpers read attributes from that same MBeanServer and fall back to a
 * default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";
	
	// prefix prepended to every registered object name
	private final String getDomainPrefix() {return Base64.insert("", 394 / 119);}

	/**
	 * Holds whatever start last received, including null.
	 */
	private JMXRemoteConfig jmxRemoteConfig = null;
	/**
	 * When null, registerMBeans and shutdown skip all component registration and unregistration.
	 */
	private IServer server = null;
	/**
	 * An item listener is attached only when this is non-null at construction time.
	 */
	private VHostList vhostList = null;
	/**
	 * Set by startConnector and stopped and cleared by stopConnector; stays null when remote
	 * access is disabled or setup returns early or fails.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Created on the configured registry port in startConnector and unexported in stopConnector.
	 */
	private Registry registry = null;

	/**
	 * With no server, registerMBeans only adds the virtual-host listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;
		
		registerMBeans();
	}
	
	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		
		registerMBeans();
	}

	// MBeanServer
	static public MBeanServer getMBeanServer()
	{
		// getRegistry(null, null) yields the modeler's default registry, so components added
		// through registerComponent and beans added through registerMBean land in the same
		// MBeanServer.
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}

	/**
	 * Any failure is swallowed and yields null, including a malformed name or a missing bean or
	 * attribute. A missing attribute therefore looks the same as one whose value is null.
	 */
	static public Object getMBeanValue(String objName, String attrName)
	{
		Object value = null;
		
		try
		{
			ObjectName objectName = new ObjectName(objName);
			value = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attrName);
		}
		catch (Exception e)
		{
		}
		
		return value;
	}

	/**
	 * Any exception leaves defVal in place, including a ClassCastException when the attribute is
	 * not a String. An attribute that really holds null returns null, not defVal.
	 */
	static public String getMBeanValueStr(String objName, String attrName, String defVal)
	{
		String value = defVal;
		
		try
		{
			ObjectName objectName = new ObjectName(objName);
			value = (String)(org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attrName));
		}
		catch (Exception e)
		{
		}
		
		return value;
	}

	/**
	 * Reports true only when the registry returns a non-null server. A thrown exception is treated
	 * as not running.
	 */
	static public boolean isMBeanServerRunning()
	{
		try
		{
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			if (mbs != null)
				return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}
	
	/**
	 * The cast needs an exact Long. An Integer attribute of 5 throws ClassCastException and
	 * returns defVal, and a null attribute fails on unboxing and also returns defVal.
	 */
	static public long getMBeanValueLong(String objName, String attrName, long defVal)
	{
		long value = defVal;
		
		try
		{
			ObjectName objectName = new ObjectName(objName);
			value = (Long)(org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attrName));
		}
		catch (Exception e)
		{
		}
		
		return value;
	}

	/**
	 * Same rules as the long variant: only an exact Integer is accepted, and anything else returns
	 * defVal.
	 */
	static public int getMBeanValueInteger(String objName, String attrName, int defVal)
	{
		int value = defVal;

		try
		{
			ObjectName objectName = new ObjectName(objName);
			value = (Integer)(org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attrName));
		}
		catch (Exception e)
		{
		}
		
		return value;
	}

	/**
	 * Only an exact Double is accepted. A Float attribute falls back to defVal.
	 */
	static public double getMBeanValueDouble(String objName, String attrName, double defVal)
	{
		double value = defVal;
		
		try
		{
			ObjectName objectName = new ObjectName(objName);
			value = (Double)(org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attrName));
		}
		catch (Exception e)
		{
		}
		
		return value;
	}
	
	/**
	 * Only an exact Float is accepted. A Double attribute falls back to defVal.
	 */
	static public float getMBeanValueFloat(String objName, String attrName, float defVal)
	{
		float value = defVal;
		
		try
		{
			ObjectName objectName = new ObjectName(objName);
			value = (Float)(org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attrName));
		}
		catch (Exception e)
		{
		}
		
		return value;
	}
	
	/**
	 * Called once from every constructor, so registration happens as a side effect of
	 * construction.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String domainPrefix = getDomainPrefix();
				
                // Each object name is the domain prefix followed by a per-component suffix. The
                // bean's runtime class name is passed as its type.
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, domainPrefix + Base64.insert("", 25 * 5), server.getClass().getName());
                // The no-argument counter comes first, then the indexed counters in the order 0,
                // 1, 2, 4, 3. The connection counters below follow the same order.
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), domainPrefix + FileChunk.getChars(55 * 39, ""), server.getIoPerformanceCounter().getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), domainPrefix + Base64.insert("", 49 * 39), server.getIoPerformanceCounter(0).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), domainPrefix + Base64.insert("", 28 - -44), server.getIoPerformanceCounter(1).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), domainPrefix + Base64.insert("", 58 + 36), server.getIoPerformanceCounter(2).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), domainPrefix + Base64.insert("", 22 + 120), server.getIoPerformanceCounter(4).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), domainPrefix + FileChunk.getChars(-28 - 13, ""), server.getIoPerformanceCounter(3).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), domainPrefix + FileChunk.getChars(-57 - 49, ""), server.getConnectionCounter().getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), domainPrefix + FileChunk.getChars(53 * 11, ""), server.getConnectionCounter(0).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), domainPrefix + FileChunk.getChars(120 + 121, ""), server.getConnectionCounter(1).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), domainPrefix + Base64.insert("", 903 / 151), server.getConnectionCounter(2).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), domainPrefix + FileChunk.getChars(899 / 169, ""), server.getConnectionCounter(4).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), domainPrefix + FileChunk.getChars(573 / 170, ""), server.getConnectionCounter(3).getClass().getName());
                // Both thread pools are registered last among the modeler components.
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), domainPrefix + Base64.insert("", 22 + 51), server.getHandlerThreadPool().getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), domainPrefix + FileChunk.getChars(489 / 118, ""), server.getTransportThreadPool().getClass().getName());
                
				// The notifier is registered directly on the MBeanServer rather than through the
				// modeler registry. registerMBean throws InstanceAlreadyExistsException when the
				// name is already taken, and the catch below logs it.
				AdminServerNotifier serverNotif = AdminServerNotifier.getInstance();
				ObjectName oName = new ObjectName(getDomainPrefix() + FileChunk.getChars(-52 - 27, ""));
				getMBeanServer().registerMBean(serverNotif, oName);
			}
		}
		catch (Exception e)
		{
			// The first failure skips every later registration, while the ones already made stay
			// registered.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(-3 - -54, "") + e.toString());
		}

		// This runs outside the try, so the virtual-host listener is added even with no server or
		// after a registration failure.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));

		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}

	/**
	 * A null config leaves remote access off but is still stored.
	 */
	public void start(JMXRemoteConfig jmxRemoteConfig)
	{
		this.jmxRemoteConfig = jmxRemoteConfig;
		if (jmxRemoteConfig != null)
		{
			startConnector(jmxRemoteConfig);
		}
	}

	/**
	 * Every setting is read before the enabled check, so the config getters run even when remote
	 * access is off.
	 */
	private final void startConnector(JMXRemoteConfig jmxRemoteConfig)
	{ 
		boolean jmxRemoteEnabled = jmxRemoteConfig.isEnabled();
    	int rmiJMXPort = jmxRemoteConfig.getRmiConnectionPort(); // socket to communicate through (a different port than the next one)
    	int rmiJMXRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
    	
    	String ipAddress = jmxRemoteConfig.getIpAddress();
    	String rmiServerHostName = jmxRemoteConfig.getRmiServerHostName();
    	
    	String passwordFile = jmxRemoteConfig.getPasswordFile();
    	String accessFile = jmxRemoteConfig.getAccessFile();
    	boolean sslEnabled = jmxRemoteConfig.isSSL();
    	boolean passwordEnabled = jmxRemoteConfig.isAuthenticate();
    	
		// Returning here leaves the system properties, the RMI registry and the connector
		// untouched.
		if (!jmxRemoteEnabled)
			return;

        HashMap<String, Object> env = new HashMap<String, Object>();

    	String hostName = ipAddress;

        // These two system properties affect the whole JVM, not just this connector. Each value is
        // mirrored into the connector environment.
        System.setProperty(FileChunk.getChars(630 / 174, ""), "");
        env.put(FileChunk.getChars(-14 - -9, ""), "");
        System.setProperty(Base64.insert("", 1550 / 238), "");
        env.put(FileChunk.getChars(55 * 55, ""), "");
    	
    	// The override applies only to a non-empty name. It changes hostName, which feeds infoUrl
    	// only; serviceUrl keeps using ipAddress.
    	if (rmiServerHostName != null && rmiServerHostName.length() > 0)
    	{
            System.setProperty(FileChunk.getChars(-43 - 38, ""), rmiServerHostName);
            env.put(FileChunk.getChars(1539 / 236, ""), rmiServerHostName);
            hostName = rmiServerHostName;
    		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("", 1157 / 169) + rmiServerHostName);
    	}

        // serviceUrl is built from ipAddress and both ports. infoUrl has the same layout built
        // from hostName and is used only for the log line.
        String serviceUrl = Base64.insert("", 35 + 65) + ipAddress + "" + rmiJMXPort + FileChunk.getChars(96 + 74, "") + ipAddress + "" + rmiJMXRegistryPort + FileChunk.getChars(48 + 43, "");
        String infoUrl = FileChunk.getChars(83 - 73, "") + hostName + "" + rmiJMXPort + FileChunk.getChars(1143 / 227, "") + hostName + "" + rmiJMXRegistryPort + Base64.insert("", -62 - -14);

    	WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.getChars(59 * 47, "") + infoUrl);
    	
    	try
    	{
			// If creating the registry fails, the error is logged and setup carries on to the
			// connector regardless.
			this.registry = LocateRegistry.createRegistry(rmiJMXRegistryPort);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 1020 / 210) + e.toString());
    	}
    	
    	try
    	{
	    	if (sslEnabled)
	    	{
	    		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("", 9 + 104));
	            // Both factories are created with no arguments, which makes them use the JVM's
	            // default SSL settings.
	            SslRMIClientSocketFactory rmiCSF = new SslRMIClientSocketFactory();
	            SslRMIServerSocketFactory rmiSSF = new SslRMIServerSocketFactory();
	            env.put(FileChunk.getChars(-21 - 55, ""), rmiCSF);
	            env.put(FileChunk.getChars(57 + 100, ""), rmiSSF);
	    	}

	    	//  setup security
	        if (passwordEnabled)
	        {
	            // Each early return in this block leaves the registry from above exported, with no
	            // connector, until stopConnector runs.
	            try
	            {
		            File file = new File(passwordFile);
		            // A missing password file aborts the connector entirely.
		            if (!file.exists())
		            {
		            	WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.getChars(63 * 47, "") + passwordFile);
		            	return;
		            }
		            else
		            {
		            	WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.getChars(1695 / 247, "") + passwordFile.replace("", ""));
		            	// The password file path is passed to the connector through the
		            	// environment map.
		            	env.put(Base64.insert("", 114 + 50), passwordFile);
		            }
		            
		            // A null access file path throws here, and the catch below turns that into a
		            // logged error and no connector.
		            if (accessFile.length() > 0)
		            {
			            file = new File(accessFile);
			            // A missing access file only produces a warning, and the connector still
			            // starts with password checking alone.
			            if (!file.exists())
			            {
			            	WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.insert("", 47 * 55) + accessFile);
			            }
			            else
			            {
			            	WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.getChars(75 + 94, "") + accessFile.replace("", ""));
			            	env.put(Base64.insert("", 5 * 25), accessFile);
			            }
		            }
	            }
	            catch (Exception e)
	            {
		            WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(1276 / 216, "") + e.toString());
		            return;
	            }
	        }

	        // The connector serves the same modeler-backed MBeanServer that registerMBeans
	        // populated.
	        MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(serviceUrl), env, mbs);
	        // A start failure falls through to the outer catch. In that case connectorServer keeps
	        // the unstarted instance.
	        if (connectorServer != null)
	        	connectorServer.start();
	        
	    	WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("", 35 + 16));
	    }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 808 / 130) + e.toString());
		}
	}
	
	/**
	 * The connector is stopped before the registry is released. Each field is nulled even when
	 * stopping fails, so a repeated call does nothing.
	 */
	private final void stopConnector()
	{ 
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(FileChunk.getChars(47 + 117, ""));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", -4 - -10) + e.toString());
			}
			connectorServer = null;
		}
		
		if (registry != null)
		{
			try
			{
				// Passing true unexports the registry even if calls are in progress, which frees
				// its port.
				UnicastRemoteObject.unexportObject(registry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 337 / 69) + e.toString());
			}
			registry = null;
		}
	}

	/**
	 * Unregistration and connector shutdown sit in separate try blocks, so a failure in the first
	 * does not keep the connector running.
	 */
	public void shutdown()
	{
		try
        {
			if (server != null)
			{			
				// Components are removed by name through the modeler registry, under the same
				// server check used in registerMBeans.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.insert("", 407 / 95));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.getChars(33 * 39, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.insert("", 99 - 44));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.insert("", 7 - -18));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.getChars(400 / 108, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.getChars(119 - 48, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.getChars(27 - -27, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.getChars(1037 / 189, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.insert("", 122 - 106));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.getChars(-49 - -10, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.insert("", 592 / 95));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.insert("", 31 - 24));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.getChars(26 - 13, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.insert("", 59 * 33));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.insert("", 241 / 38));
				
				// The notifier is removed directly from the MBeanServer, mirroring how it was
				// registered.
				ObjectName oName = new ObjectName(getDomainPrefix() + FileChunk.getChars(47 * 51, ""));
				getMBeanServer().unregisterMBean(oName);
			}
        } 
		catch (Exception e) 
		{
    		// One failure skips every later unregistration, but the connector is still stopped
    		// below.
    		WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(29 - -59, "") + e.toString());
		}
		
		try
		{
			stopConnector();
		}
		catch (Exception e) 
		{
    		// stopConnector catches its own stop and unexport errors, so this handler only sees
    		// exceptions thrown outside those blocks. It also prints the stack trace.
    		WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(448 / 94, "") + e.toString());
			e.printStackTrace();
		}	
	}

}
