package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.ClientResponseTracker;

// The write of one RTSP response, tracked as a client's response is
public class RTPResponseTracker extends ClientResponseTracker
{
}
