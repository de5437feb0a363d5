package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * A Cupertino chunk item a live packetizer hands to its repeater (LiveStreamPacketizerBase.getRepeaterItems).
 * The Cupertino packetizer that fills it is not in the tree.
 */
public class CupertinoRepeaterHolder
{
}
