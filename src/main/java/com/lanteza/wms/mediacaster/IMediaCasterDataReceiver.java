/*
 * Receives a caster's incoming bytes as a MINA ByteBuffer through onData.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	public void onData(ByteBuffer buffer);
}
