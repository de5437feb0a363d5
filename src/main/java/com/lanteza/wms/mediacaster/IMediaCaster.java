/*
 * Contract for a media caster. It is set up with its stream item, definition, application
 * instance, id and stream extension. It tracks the players that register and unregister, gets MINA
 * session open and close events, and can be shut down, force reset or checked by a watchdog.
 * Getters expose its vhost, stream, id, definition, type and idle timeout.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public void shutdown(boolean force);
	public void forceReset();
	public boolean doWatchdog();
	public IVHost getVHost();
	public IMediaStream getStream();
	public String getMediaCasterId();
	public MediaCasterItem getMediaCasterDef();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public int getMediaCasterType();
	public int getIdleTimeout();
}
