package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/*
 * The random access file that the server's readers and writers open.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	/**
	 * mode follows RandomAccessFile ("r", "rw"); a file that cannot be opened throws
	 * FileNotFoundException.
	 */
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}
