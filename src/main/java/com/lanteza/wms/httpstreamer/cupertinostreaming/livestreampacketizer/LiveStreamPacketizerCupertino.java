package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * The Cupertino (HLS) live packetizer. The tree names it only as a logging source; the packetizer
 * itself is loaded by the class name of the vhost's packetizer config and is not in the tree.
 */
public class LiveStreamPacketizerCupertino
{
}
