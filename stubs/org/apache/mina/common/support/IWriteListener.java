package org.apache.mina.common.support;

/*
 * Stand-in for an interface of a locally changed MINA that no served jar holds: told of each write request of a
 * session when it is queued, when its bytes are written and when it is complete (see WriteListenerFilter).
 */
public interface IWriteListener
{
	public void onQueWriteRequest(WriteListenerFilter.WriteRequest writeRequest);
	public void onWriteWriteRequest(WriteListenerFilter.WriteRequest writeRequest, long len);
	public void onCompleteWriteRequest(WriteListenerFilter.WriteRequest writeRequest);
}
