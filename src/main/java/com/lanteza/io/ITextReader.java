package com.lanteza.io;

import java.io.IOException;

/*
 * A text file read through the server (DVR manifests and the like).
 */
public interface ITextReader
{
	/**
	 * Same signatures as java.io.Reader's read and ready.
	 */
	public int read(char[] cbuf, int off, int len) throws IOException;
	public boolean ready() throws IOException;
}
