package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * A San Jose chunk item a live packetizer hands to its repeater (LiveStreamPacketizerBase.getRepeaterItemsSanJose).
 * The San Jose packetizer that fills it is not in the tree.
 */
public class SanJoseRepeaterHolder
{
}
