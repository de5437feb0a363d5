/*
 * Tracks virtual host lifecycles for the admin layer. onVHostCreate always attaches an idle worker
 * listener. When admin objects are enabled, onVHostInit registers the vhost, its watchdog thread,
 * IO scheduler, thread pools, performance and connection counters, properties and each stream type
 * as management beans, then always attaches application and acceptor listeners.
 * onVHostShutdownComplete unregisters those names and detaches all three listeners. The three
 * maps, keyed by vhost, hold each listener between attach and detach and are touched only inside
 * synchronized(this).
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	
	private AdminAgent agent = null;
	/**
	 * Raw HashMap from IVHost to its listener. An entry exists from the callback that adds it
	 * until onVHostShutdownComplete removes it.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	private boolean adminObjectsEnabled = true;

	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
		// Read once here. Listener attachment in onVHostCreate and onVHostInit does not depend on
		// this flag; only the registry steps do.
		adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList()
				.contains(FileChunk.getChars(1092/221, "").toLowerCase());
	}
	
	private final String buildObjectName(IVHost vhost)
	{
		// Every bean name for a vhost starts with this prefix plus the vhost name, and the callers
		// append a suffix for each object.
		return FileChunk.getChars(815/199, "")+vhost.getName();
	}
	
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			// The lock keeps this map update from interleaving with the removal in
			// onVHostShutdownComplete.
			synchronized(this) {
				// add an idle worker listener
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
				this.idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.insert("", 12+86)+e.toString());
		}
	}
	
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				String vhostObjectName = buildObjectName(vhost);
				
				// The vhost gets the first of 18 fixed bean names registered in this block;
				// onVHostShutdownComplete unregisters 18 names built on the same prefix.
				Registry.getRegistry(null,null).registerComponent(vhost,vhostObjectName+FileChunk.getChars(66+1,""),vhost.getClass().getName());

				// The cast needs the concrete VHost class. For any other IVHost it throws, the
				// catch logs it, and the application and acceptor listeners below are never
				// attached.
				Registry.getRegistry(null,null).registerComponent(((VHost)vhost).getWatchDogThread(),vhostObjectName+Base64.insert("",-65-19),((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIOScheduler(),vhostObjectName+FileChunk.getChars(1657/243,""),vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getHandlerThreadPool(),vhostObjectName+Base64.insert("",-3 - -37),vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getTransportThreadPool(),vhostObjectName+Base64.insert("",-4 - -17),vhost.getTransportThreadPool().getClass().getName());

				// The unindexed counter and the counters for indices 0, 1, 2, 4 and 3 become six
				// separate beans, each with its own suffix.
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(),vhostObjectName+FileChunk.getChars(361/95, ""),vhost.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(0),vhostObjectName+FileChunk.getChars(33*33, ""),vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(1),vhostObjectName+FileChunk.getChars(74-44, ""),vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(2),vhostObjectName+FileChunk.getChars(48 - -20, ""),vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(4),vhostObjectName+Base64.insert("",756/145),vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(3),vhostObjectName+Base64.insert("",59*9),vhost.getIoPerformanceCounter(3).getClass().getName());

				Registry.getRegistry(null,null).registerComponent(vhost.getProperties(),vhostObjectName+FileChunk.getChars(11*7, ""),vhost.getProperties().getClass().getName());

				// Connection counters follow the same six-bean pattern as the IO performance
				// counters above.
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(),vhostObjectName+Base64.insert("",174/38),vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(0),vhostObjectName+FileChunk.getChars(737/156, ""),vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(1),vhostObjectName+FileChunk.getChars(116-108, ""),vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(2),vhostObjectName+FileChunk.getChars(11*43, ""),vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(4),vhostObjectName+FileChunk.getChars(5*31, ""),vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(3),vhostObjectName+FileChunk.getChars(86+47, ""),vhost.getConnectionCounter(3).getClass().getName());
                
				StreamList streamList = vhost.getStreamTypes();
				// A null stream list only skips the stream beans; the vhost-level beans registered
				// above stay in place.
				if (streamList != null) {

					List streamTypes = streamList.getStreamTypeNames();

					for (@SuppressWarnings("rawtypes")
					Iterator it = streamTypes.iterator(); it.hasNext();) {
						String streamType = (String)it.next();
						StreamItem streamDef = streamList.getStreamDef(streamType);

						// Each stream type yields two beans, its StreamItem and that item's
						// properties, with the type name between a prefix and a suffix. For
						// example, three stream types add six beans.
						Registry.getRegistry(null,null).registerComponent(streamDef,vhostObjectName+FileChunk.getChars(178/52, "")+streamType+FileChunk.getChars(318/103, ""),streamDef.getClass().getName());
						Registry.getRegistry(null,null).registerComponent(streamDef.getProperties(),vhostObjectName+FileChunk.getChars(66+44, "")+streamType+FileChunk.getChars(11*45, ""),streamDef.getProperties().getClass().getName());
					}
				}

			}	

			// This block runs whether or not admin objects are enabled, but only if every
			// registration above succeeded, since any exception jumps straight to the catch.
			synchronized(this) {
				// add an application listener
				AdminApplicationListener applicationListener = new AdminApplicationListener(agent, vhost);
				// The listener is stored so onVHostShutdownComplete can find and detach this exact
				// instance.
				this.applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);

				// add an acceptor listener
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
				this.acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.getChars(43+30, "")+e.toString());
		}
	}

	/**
	 * Nothing is released when shutdown starts; beans and listeners stay until
	 * onVHostShutdownComplete.
	 */
	public void onVHostShutdownStart(IVHost vhost)
	{
	}
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				String vhostObjectName = buildObjectName(vhost);
				
				// These 18 removals mirror the 18 registrations in onVHostInit. An exception from
				// any of them skips the rest, the stream loop and the listener detaching below.
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+Base64.insert("",8-56));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+Base64.insert("",488/100));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+Base64.insert("",918/166));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+Base64.insert("",7+53));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+FileChunk.getChars(684/136, ""));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+Base64.insert("",712/124));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+Base64.insert("",53*13));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+Base64.insert("",38+27));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+FileChunk.getChars(35*47, ""));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+Base64.insert("",3*31));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+FileChunk.getChars(1024/153, ""));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+FileChunk.getChars(25 - -14, ""));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+Base64.insert("",298/58));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+Base64.insert("",3*51));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+FileChunk.getChars(121+62, ""));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+Base64.insert("",-27 - -15));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+Base64.insert("",1 - -64));
				Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+Base64.insert("",-14-48));
				
				// The stream list is read again here, so stream beans are removed only for the
				// types the vhost reports at shutdown.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList != null)
				{
					List streamTypes = streamList.getStreamTypeNames();
					for (@SuppressWarnings("rawtypes")
					Iterator it = streamTypes.iterator(); it.hasNext();)
					{
						String streamType = (String)it.next();
						
						Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+FileChunk.getChars(41*7, "")+streamType+Base64.insert("",33*59));
						Registry.getRegistry(null,null).unregisterComponent(vhostObjectName+FileChunk.getChars(105-41, "")+streamType+Base64.insert("",-38-25));
					}
				}
			}
			
			AdminApplicationListener applicationListener=null;
			AdminAcceptorListener acceptorListener=null;
			AdminVHostIdleWorkerListener idleWorkerListener=null;
			// Entries are taken out under the lock, but detaching happens after the lock is
			// released, so vhost listener calls are made without holding this object's monitor.
			synchronized(this) {
				applicationListener = (AdminApplicationListener) this.applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener) this.acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener) this.idleWorkerListeners.remove(vhost);
			}
			// A null means no listener was stored for this vhost, for example when onVHostInit
			// threw before attaching, so there is nothing to detach.
			if (applicationListener!=null)
				vhost.removeApplicationListener(applicationListener);
			if (acceptorListener!=null)
				vhost.removeAcceptorListener(acceptorListener);
			if (idleWorkerListener!=null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.getChars(126+5, "")+e.toString());
		}
	}

	/**
	 * Client connects are not tracked by the admin layer.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList parameterList)
	{
	}
}
