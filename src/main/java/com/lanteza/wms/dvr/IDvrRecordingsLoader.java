package com.lanteza.wms.dvr;

/**
 * Loads the recordings (archived stores) a stream manager finds in its storage.
 */
public interface IDvrRecordingsLoader
{
}
