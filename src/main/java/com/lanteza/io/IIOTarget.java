package com.lanteza.io;

/*
 * The object whose IO an IORequest carries out on a scheduler thread.
 */
public interface IIOTarget
{
	/**
	 * Runs on a scheduler thread; even if it throws, IORequest.run returns the request to state 0.
	 */
	public void executeIORequest();
}
