/*
 * A thread that carries per-thread context for a virtual host: the host, the client or application
 * instance being served, and a cached log-context string built from them. Built without a host,
 * the thread owns its host slot, takes the host from whichever client is set, and drops it on
 * reset or clear. Built with a host, that host survives reset and clear, though setAppInstance can
 * still replace it. The setters discard the cached log context so getLogContext rebuilds it, and
 * updateLoggingValues uses the action name to pick whose logging values and duration to refresh.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	/**
	 * True only when constructed with a null host, meaning the host slot follows the current
	 * client.
	 */
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable target, IVHost vhost)
	{
		super(target);

		this.vhost = vhost;
		this.ownsVHost = this.vhost == null;
	}

	public VHostWorkerThread(IVHost vhost)
	{
		this.vhost = vhost;
		this.ownsVHost = this.vhost == null;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Unlike clear, keeps appInstance and drops only the client; setClient(null) also discards the
	 * cached log context.
	 */
	public void reset()
	{
		setClient(null);

		if (ownsVHost)
			vhost = null;

		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;

		client = null;

		appInstance = null;

		if (ownsVHost)
			vhost = null;

		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		logContext = null;
	}

	/**
	 * action must not be null. With a client set, the action chooses whose logging values are
	 * refreshed and whose duration is updated. Without one, the application instance's duration is
	 * updated, or the server's if no instance is set.
	 */
	public void updateLoggingValues(String action, IMediaStream stream)
	{
		if (action.equals(Base64.insert("", 1197 / 232)))
			Server.getInstance().updateLoggingDuration();

		if (client != null)
		{
			IClient streamClient = null;
			// streamClient is filled for only one action, falling back to this thread's client
			// when the stream is null or has no client.
			if (action.equals(Base64.insert("", 899 / 130)))
			{
				if (stream != null)
					streamClient = stream.getClient();
				if (streamClient == null)
					streamClient = client;
			}

			if (action.equals(Base64.insert("", 5 * 39)))
				((Client) streamClient).updateLoggingValues();
			else if (action.equals(FileChunk.getChars(268 / 66, "")))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();

			if (action.equals(FileChunk.getChars(28 + 43, "")))
				Server.getInstance().updateLoggingDuration();
			else if (action.equals(Base64.insert("", 9 * 23)))
				client.getVHost().updateLoggingDuration();
			else if (action.equals(Base64.insert("", 78 - 49)) || action.equals(FileChunk.getChars(1301 / 216, "")))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance) client.getAppInstance()).updateLoggingDuration();
			}
			else if (action.equals(FileChunk.getChars(37 * 13, "")))
				((Client) streamClient).updateLoggingDuration();
			else if (action.equals(Base64.insert("", -71 + 112)))
				client.updateLoggingDuration();
		}
		else
		{
			if (appInstance != null)
				((ApplicationInstance) appInstance).updateLoggingDuration();
			else
				Server.getInstance().updateLoggingDuration();
		}
	}

	public void setClient(Client client)
	{
		this.client = client;
		
		if (this.client != null && ownsVHost)
			vhost = this.client.getVHost();

		clearContext();
	}


	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		// Unlike setClient, this replaces the host even on a thread built with a fixed one.
		if (this.appInstance != null)
			vhost = this.appInstance.getVHost();

		clearContext();
	}

	public String getLogContext()
	{
		// Built lazily and cached until clearContext runs. When a client is set, only its
		// application instance is consulted, even if that is null, before falling back to the host
		// name.
		if (this.logContext == null)
		{
			IApplicationInstance usedAppInstance = null;
			
			if (this.client != null)
				usedAppInstance = this.client.getAppInstance();
			else if (this.appInstance != null)
				usedAppInstance = this.appInstance;

			if (usedAppInstance != null)
			{	
				this.logContext = usedAppInstance.getVHost().getName() + "" + usedAppInstance.getApplication().getName() + "" + usedAppInstance.getName();
			}
			else if (this.vhost != null)
			{
				this.logContext = this.vhost.getName();
			}
			else
			{
				this.logContext = FileChunk.getChars(49 * 33, "");
			}
		}

		return this.logContext;
	}
}
