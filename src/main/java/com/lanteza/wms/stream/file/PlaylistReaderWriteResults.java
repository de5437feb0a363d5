/*
 * Write results passed with a playlist cursor; the class holds no state.
 */
package com.lanteza.wms.stream.file;

public class PlaylistReaderWriteResults
{
}
