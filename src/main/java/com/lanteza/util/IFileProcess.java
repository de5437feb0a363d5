package com.lanteza.util;

import java.io.File;

/*
 * Called for each file that FileUtils.traverseDirectory walks over.
 */
public interface IFileProcess
{
	public void onFile(File file);
}
