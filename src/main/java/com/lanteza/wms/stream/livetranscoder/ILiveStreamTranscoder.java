/*
 * Declares no methods; the transcoder notify callbacks use it as the transcoder type.
 */
package com.lanteza.wms.stream.livetranscoder;

public interface ILiveStreamTranscoder
{
}
