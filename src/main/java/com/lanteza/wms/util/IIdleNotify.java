/*
 * Callback of an idle client registered with the IdleWorkersUtil workers.
 */
package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long epoch);
}
