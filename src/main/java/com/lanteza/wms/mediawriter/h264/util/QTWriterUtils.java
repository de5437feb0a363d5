package com.lanteza.wms.mediawriter.h264.util;

/*
 * Named by MP4FragmentWriter only as its logger's class.
 */
public class QTWriterUtils
{
}
