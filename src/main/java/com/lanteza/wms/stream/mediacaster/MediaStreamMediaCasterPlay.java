package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.stream.httpstreamer.MediaStreamHTTPStreamerRepeaterEdgePlay;

/**
 * <p>
 * The player of a stream that a MediaCaster pulls in. While it plays it is registered with the
 * MediaCaster streams of the application instance (under the MediaCaster type that the stream's
 * properties name), which start the MediaCaster that publishes the stream it plays: the same
 * work that the HTTP repeater edge player does, so it is that player.
 * </p>
 */
public class MediaStreamMediaCasterPlay extends MediaStreamHTTPStreamerRepeaterEdgePlay
{
}
