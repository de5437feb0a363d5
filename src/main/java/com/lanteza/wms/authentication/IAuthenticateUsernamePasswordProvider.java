/*
 * Supplies stored passwords and user existence by username, once it has been given the RTP session
 * and vhost it serves.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);
	public boolean userExists(String username);
	public void setRTPSession(RTPSession rtpSession);
	public void setVHost(IVHost vhost);
}
