package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/**
 * What a vhost holds for one open connection: the session, its client and protocol once the session opens, and the
 * idle handler registered with the vhost's idle workers.
 */
public class VHostSessionHolder
{
	public BaseIoSession session = null;
	public IVHost vhost = null;
	public Client client = null;
	/**
	 * Public fields set one by one; client and protocol keep null and 0 until the session opens.
	 */
	public int protocol = 0;
	public IIdleNotify idleNotify = null;
}
