/*
 * Background thread that joins a multicast group and receives datagrams in a loop, printing each
 * packet's bytes and, for packets over 8 bytes, the text after a variable-length header. Stopping
 * is cooperative: quit sets a flag and closes the socket from another thread, and the loop checks
 * the flag after each receive or timeout and clears running as it leaves.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread {
	
    private int port = 9875;
    private String groupAddress = FileChunk.getChars(17 * 27, "");

    /**
     * Shared between the loop and quit, read and written under the thread's own monitor.
     */
    private boolean running = true;
    private boolean quitRequested = false;
    
    /**
     * Receive timeout in milliseconds; it bounds how long a quit request goes unnoticed when no
     * packets arrive.
     */
    private int soTimeout = 100;
    /**
     * Datagrams longer than this buffer are truncated by receive.
     */
    private int bufferSize = 65000;
    private boolean reuseAddress = false;
    
    private MulticastSocket msocket = null;
	private DatagramPacket dpacket = null;
	
    public RTPSAPListener()
    {
    	super();
    }
    
    public synchronized boolean isRunning()
    {
    	return running;
    }
    
    /**
     * Closing the socket makes a blocked receive throw, which the general catch in run handles by
     * leaving the loop.
     */
    public synchronized void quit()
    {
    	quitRequested = true;
    	if (msocket != null)
    		msocket.close();
    }

    /**
     * Errors are only logged; if the socket could not be created, msocket stays null and run marks
     * itself stopped and exits.
     */
    private final void openSocket()
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTPSAPListener.class);
    	
	    try
	    {
		    byte[] buf = new byte[bufferSize];

		    // One packet and buffer serve every receive, so the data must be used before the next
		    // call.
		    dpacket = new DatagramPacket(buf, buf.length);
		    msocket = new MulticastSocket(port);
			msocket.setSoTimeout(soTimeout);
			msocket.setReceiveBufferSize(bufferSize);
			msocket.setReuseAddress(reuseAddress);
			
			msocket.joinGroup(InetAddress.getByName(groupAddress));
	    }
	    catch (Exception e)
	    {
	    	logger.error(Base64.insert("", 9 * 7) + e.toString());
	    }
    }
    
	@Override
	public void run()
    {    	
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTPSAPListener.class);
    	logger.info(FileChunk.getChars(-55 - 15, "") + groupAddress + "" + port);
    	
		openSocket();

    	while(true) 
    	{
    	    if (msocket == null)
    	    {
    	    	synchronized (this)
    	    	{
    	    		running = false;
    	    	}
    	    	break;
    	    }

    	    try {
				msocket.receive(dpacket);

				if (dpacket.getLength() > 0)
				{
					byte[] data = dpacket.getData();
					int dataSize = dpacket.getLength();
					System.out.println(FileChunk.getChars(115 + 102, "")+dataSize+Base64.insert("", 49 - 23)+DebugUtils.formatBytes(data, 0, dataSize));
					if (dataSize>8)
					{
						// skip the 8 byte header plus the length read from bytes 1-2
						int headerSize = 8 + BufferUtils.byteArrayToInt(data, 1, 2);
						// Example: a 100-byte packet whose bytes 1-2 read as 4 gives a 12-byte
						// header and 88 bytes of text; a header longer than the packet is skipped.
						if (headerSize >= 0 && headerSize <= dataSize)
						{
							byte[] sdp = new byte[dataSize-headerSize];
							System.arraycopy(data, headerSize, sdp, 0,sdp.length);
							String sdpStr = new String(sdp, FileChunk.getChars(52 - 9, ""));
							System.out.println(sdpStr);
						}
					}
				}
				
				synchronized(this)
				{
		    	    if (quitRequested)
		    	    {
		    	    	running = false;
		    	    	break;
		    	    }
				}
			} catch (SocketTimeoutException e) {
				synchronized(this)
				{
		    	    if (quitRequested)
		    	    {
		    	    	running = false;
		    	    	break;
		    	    }
				}
			}
    	    catch (Exception e) {
    	    	logger.error(FileChunk.getChars(31 + 73, "")+e.toString());
    	    	running = false;
    	    	break;
    	    }
    	}

    	logger.info(Base64.insert("", 73 + 70));
    }
}
