/*
 * An empty class: it declares no fields or methods.
 */
package com.lanteza.wms.media.h264;

public class H264SEIMessages
{
}
