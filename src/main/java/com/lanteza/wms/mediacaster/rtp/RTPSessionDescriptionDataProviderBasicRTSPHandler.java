/*
 * Passes the network events of one MINA connection on to a worker object. Opening, closing,
 * incoming data and idle notices each go straight to the matching worker callback. Errors are
 * logged at debug level and the session is then closed. Session creation is ignored.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	/**
	 * Every event except creation and exceptions calls this worker, so a null worker would fail on
	 * the first such event.
	 */
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	
	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker=worker;
	}

    public void sessionCreated(IoSession session){}

    public void sessionOpened(IoSession session){worker.onOpen(session);}

    public void sessionClosed(IoSession session){worker.onClose(session);}

    /**
     * The cast requires the filter chain to deliver raw ByteBuffer messages; any other message
     * type throws ClassCastException here.
     */
    public void messageReceived(IoSession session, Object message){worker.onMessage(session, (ByteBuffer)message);}

  	public void sessionIdle(IoSession session, IdleStatus status){worker.onIdle(session);}

  	public void exceptionCaught(IoSession session, Throwable exception)
  	{
  		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(FileChunk.getChars(973 / 223, "") + exception.toString());
  		// After logging, the connection is dropped instead of being kept open.
  		session.close();
  	}
}
