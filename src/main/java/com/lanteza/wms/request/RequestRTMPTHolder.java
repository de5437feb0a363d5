package com.lanteza.wms.request;

/*
 * An RTMPT request that came ahead of its turn, held until the requests before it have come.
 */
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
