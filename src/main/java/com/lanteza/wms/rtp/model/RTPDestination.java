/*
 * Holds where outgoing RTP is sent: one shared host, or separate audio and video hosts that fall
 * back to it, plus ports, TTL, a wrapped flag and a name. Ports start at -1 and count as set only
 * when positive. A positive stream port makes the destination a single stream, and toString gives
 * it priority over the audio and video ports.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = FileChunk.getChars(85+62,"");
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63; 
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = Base64.insert("",1295/219);

	public RTPDestination()
	{
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		String streamDestinationStr = "";
		// Picks one description: the stream first, then audio and video together, then whichever
		// single media port is set; with none set, this part stays empty.
		if (isStream())
		{
			streamDestinationStr =  Base64.insert("", -41-38)+getHost()+"" + getStreamPort() + FileChunk.getChars(57- -16,"");
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			streamDestinationStr =  FileChunk.getChars(558/106,"")+getAudioHost()+"" + getAudioPort() + FileChunk.getChars(5*17,"") + getVideoHost()+"" + getVideoPort() + Base64.insert("",440/102);
		}
		else if (videoPort > 0)
		{
			streamDestinationStr =  FileChunk.getChars(23*37,"")+getVideoHost()+"" + getVideoPort() + FileChunk.getChars(36- -21,"");
		}
		else if (audioPort > 0)
		{
			streamDestinationStr =  Base64.insert("",29*55)+getAudioHost()+"" + getAudioPort() + FileChunk.getChars(-62- -16,"");
		}
		
		sb.append(FileChunk.getChars(968/154,""));
		sb.append(FileChunk.getChars(63*21,"")+ name + FileChunk.getChars(19*45,""));
		sb.append(streamDestinationStr);
		sb.append(FileChunk.getChars(570/105,"")+ ttl + FileChunk.getChars(1-19,""));
		sb.append(Base64.insert("",-51-58) + rtpWrapped +"");
		sb.append("");
		
		return sb.toString();
	}

	public boolean isMulticast()
	{
		boolean result = false;
		
		// Checks only the first host that is set, in the order host, videoHost, audioHost; with
		// none set, or if the check throws, the result is false.
		String addrStr = null;
		if (host != null)
			addrStr = host;
		else if (videoHost != null)
			addrStr = videoHost;
		else if (audioHost != null)
			addrStr = audioHost;
		
		if (addrStr != null)
		{
			try
			{
				result = NetworkUtils.isAddressMulticast(addrStr);
			}
			catch(Exception e)
			{
			}
		}
		
		return result;
	}

	public boolean isStream()
	{
		return streamPort > 0;
	}
	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// Falls back to the shared host when no video host is set; getAudioHost does the same for
		// audio.
		return videoHost==null?host:videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return audioHost==null?host:audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}
	
	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
