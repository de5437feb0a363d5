package com.lanteza.wms.dvr.mbr;

/**
 * Aligns the chunks of the stores of a multi-bitrate playlist alignment.
 */
public interface IDvrMbrAlignmentResolver
{
	/**
	 * Takes no arguments, so the stores come from the implementation.
	 */
	public void createAlignment();
}
