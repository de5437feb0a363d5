/*
 * Declares the operations of a server application. It manages the application's named instances
 * and their listeners, and reports its name, paths, virtual host, properties and running time. It
 * also gives access to connection and license counters and validators, and to I/O performance
 * counters, either overall or selected by an int type argument.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean immediate);
	public void shutdownAppInstance(String appInstanceName);
	public int getInstanceCount();
	public List<String> getAppInstanceNames();
	public void doWatchdog();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String appInstanceName);
	public IApplicationInstance getAppInstance(String appInstanceName);
	public String getName();
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public IOPerformanceCounter updateIOPerformance();
	public IOPerformanceCounter updateIOPerformance(int type);
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf);
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter perf);
	public ConnectionCounter getConnectionCounter();
	/**
	 * Unlike the overload without arguments, this one returns the simpler counter type, selected
	 * by an int argument.
	 */
	public ConnectionCounterSimple getConnectionCounter(int instance);
	public IConnectionValidator getConnectionValidator();
	public ILicenseValidator getLicenseValidator();
	public double getTimeRunningSeconds();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int type);
	public LicenseCounter getLicenseCounter(int type);
	public void getProtocolUsage(boolean[] protocolsEnabledArray);
}
