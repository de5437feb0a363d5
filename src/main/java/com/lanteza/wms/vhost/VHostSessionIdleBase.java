package com.lanteza.wms.vhost;

/**
 * Base of the per-protocol idle handlers of a vhost session.
 */
public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	/**
	 * Subclasses reach the session, client and protocol through this shared holder.
	 */
	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
