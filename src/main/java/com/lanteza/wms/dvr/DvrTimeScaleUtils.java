package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	/**
	 * @return the request with its start and end given in DVR time (the request itself when it already is)
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		// A new request is built, so the caller's request is left unchanged.
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		// A start of zero or less is not converted, and an end is converted only when the caller
		// specified one.
		if (request.getPlaylistStart() > 0)
			dvrRequest.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), request.getTimeScale()));
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), request.getTimeScale()));
		return dvrRequest;
	}
}
