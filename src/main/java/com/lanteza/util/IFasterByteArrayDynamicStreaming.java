package com.lanteza.util;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/*
 * A body stream that also hands blocks to be sent before and after its body.
 */
public interface IFasterByteArrayDynamicStreaming
{
	public List<ByteBuffer> getBeforeBlocks();
	public List<ByteBuffer> getAfterBlocks();
}
