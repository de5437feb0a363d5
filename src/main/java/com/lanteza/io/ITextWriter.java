package com.lanteza.io;

import java.io.IOException;

/*
 * A text file written through the server (DVR manifests and the like).
 */
public interface ITextWriter
{
	/**
	 * The byte write has no throws clause; the char and String writes follow java.io.Writer's
	 * signatures.
	 */
	public void write(byte[] buffer, int bufOffset, int length);
	public boolean isAppend();
	public void setAppend(boolean append);
	public void write(char[] cbuf) throws IOException;
	public void write(char[] cbuf, int off, int len) throws IOException;
	public void write(String str) throws IOException;
	public void write(String str, int off, int len) throws IOException;
}
