package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/**
 * The WebM live packet handler. The tree names it only as a logging source (WebMUtils); the handler
 * itself is not in the tree.
 */
public class WebMStreamingPacketHandler
{
}
