/*
 * Receiver of a log event with its log4j level, message, stream, category, event and client time.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;
import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level level, String message, IMediaStream stream, String category, String event, int clientCTime, String logText);
}
