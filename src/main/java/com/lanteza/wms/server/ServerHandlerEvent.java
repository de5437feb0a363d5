package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

/**
 * One queued ServerHandler call of a threaded session (type: 1 created, 2 opened, 3 closed, 4 message, 5 idle, 6 exception).
 */
public class ServerHandlerEvent
{
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	/**
	 * Nothing ties the arguments to the type: each getter returns what was passed, so a reader
	 * uses only the field its type needs.
	 */
	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType()
	{
		return type;
	}

	public Object getMessage()
	{
		return message;
	}

	public IdleStatus getStatus()
	{
		return status;
	}

	public Throwable getCause()
	{
		return cause;
	}
}
