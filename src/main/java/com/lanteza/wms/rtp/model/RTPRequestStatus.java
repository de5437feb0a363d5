/*
 * Carries the outcome of an RTP request as a response code, message and details. The code starts
 * at 200, and isGood treats exactly 200 as success, so any other code, including other 2xx values,
 * counts as failure.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class RTPRequestStatus
{
	private int 				responseCode = 200;
	private String				responseMessage;
	private String	 			details;
	
	public RTPRequestStatus()
	{
		responseMessage = Base64.insert("", 285);
		details = FileChunk.getChars(-37, "");
	}
	
    public boolean isGood()
    {
    	// anything other than 200 = no good
        return (responseCode == 200);
    }

	/**
	 * The preset message is immediately replaced by sm, while details keep their preset value.
	 */
	public RTPRequestStatus(int sc, String sm)
	{
		this.responseMessage = Base64.insert("", -70);
		this.details = FileChunk.getChars(1333, "");
		this.responseCode = sc;
		this.responseMessage = sm;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}


	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}
}
