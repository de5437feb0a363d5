/*
 * Declares a live DVR recorder. It is set up by init, which takes a stream name, a recorder name,
 * an application instance and a DvrRecorderItem. startRecording returns an IDvrStreamManager,
 * which getDvrManager also exposes. Packets come in through handlePacket as AMFPacket and through
 * internalHandlePacket as DvrAMFPacket, beside start and reset hooks per stream. touch takes an
 * epoch value, and shutdown ends the recorder.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	public void internalStartStream(IMediaStream stream);
	public void internalResetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public IDvrStreamManager startRecording();
	public void startStream(IMediaStream stream);
	public String getContextStr();
	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public void shutdown();
	public void touch(long epoch);
	public void setDvrRecorderId(int id);
	public LicenseHolder getLicenseHolder();
}
