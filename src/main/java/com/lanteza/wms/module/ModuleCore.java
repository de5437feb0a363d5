/*
 * Runs the server side of client stream commands. Each handler takes the client, the incoming
 * RequestFunction and its AMF parameter list, and reads arguments from index 3 onward. It then
 * acts on the application instance's MediaStreamMap or on the client, and answers either through
 * sendResult or by queuing ResponseFunction objects on the client's ResponseFunctions. Handlers
 * that change a stream find it by the request's source id and make the change inside a block
 * synchronized on that stream, so commands on the same stream run one at a time. play and play2
 * turn their arguments into a name, an extension, a query string, a start, a length and a play
 * type, then hand off to one of three private helpers, each of which checks stream access first.
 * getStreamBitrate and getStreamLength measure stored media by opening a media reader over a
 * detached MediaStreamDisconnected.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * getAppInstance, getParamString, getParamBoolean, sendResult and getLogger are called unqualified
 * and are not declared here, so they come from the ModuleBase hierarchy.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Reserves the next stream index for this client and asks the map for the stream at that index
	 * with the flag set to true. It records the index as the client's last stream id, so a later
	 * getLastStreamId returns it, and sends the index back as the result.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = streams.getNextStreamIndex(client);
		IMediaStream stream = streams.getStream(client, streamId, true);
		// The log entry is written only when a stream came back and the client is still connected.
		// Recording the id and replying below happen in every case.
		if (stream != null && client.isConnected())
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(1630 / 243, ""), "", 200, FileChunk.getChars(60 - -2, "") + client.getStreamType() + FileChunk.getChars(91 + 25, "") + streamId);
		}
		((Client)client).setLastStreamId(streamId);
		// The index is sent even when getStream returned null, so the client always receives a
		// number.
		sendResult(client, params, streamId);
	}

	/**
	 * Rebuilds the stream at a client-chosen id: any existing stream at that id is closed and
	 * removed, then a stream is fetched again with the flag set to true. Unlike createStream, this
	 * handler sends no result.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = 0;
		// The id is read only when parameter 3 exists and is a number; intValue truncates, so 2.9
		// becomes 2.
		if (params.size() >= 4)
		{
			AMFData param3 = params.get(3);
			if (param3.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				Double dsrc = (Double)param3.getValue();
				src = dsrc.intValue();
			}
		}
		// An id of zero or below, which includes the default when the parameter is missing or not
		// a number, leaves the map untouched.
		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				((Client)client).closeOpenStream(stream);
				// The entry is removed after closing, so the next lookup with the true flag does
				// not hand back the stream that was just closed.
				streams.removeStream(client, src);
			}
			stream = streams.getStream(client, src, true);
			if (stream != null)
			{
				// As in createStream, only the log line depends on the connection state; the last
				// stream id is set whenever a stream was returned.
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(2 - 13, ""), "", 200, FileChunk.getChars(649 / 208, "") + client.getStreamType() + Base64.insert("", 921 / 217) + src);
				((Client)client).setLastStreamId(src);
			}
		}
	}

	/**
	 * Releases a stream by name rather than by id. If the map holds a stream with that name and
	 * the stream has an owning client, that owner's closeOpenStream is called, and the owner need
	 * not be the calling client. If no owned stream is found, the name is cleared from the map
	 * instead. Fewer than four parameters make this a no-op.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		Base64.insert("", 230 / 50);
		if (params.size() >= 4)
		{
			String streamName = getParamString(params, 3);
			MediaStreamMap streams = getAppInstance(client).getStreams();
			String queryStr = "";
			String streamExt = Base64.insert("", 119 + 41);

			if (streamName != null)
			{
				// Parse the stream name, extension, and query string
				String[] streamExtensionParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = streamExtensionParts[0];
				streamExt = streamExtensionParts[1];

				// When the name contains this marker, the query-string split below is skipped and
				// the name is kept whole.
				boolean isMP4Stream = (streamName.indexOf(FileChunk.getChars(59 - 13, "")) >= 0);
				int queryStrPos = streamName.indexOf("");
				// Everything after the marker position becomes queryStr, and the name is cut to
				// the part before it.
				if (!isMP4Stream && queryStrPos >= 0)
				{
					queryStr = streamName.substring(queryStrPos + 1);
					streamName = streamName.substring(0, queryStrPos);
				}
			}

			boolean foundStream = false;
			// The lookup takes only the name, so it searches across all clients of the application
			// instance.
			IMediaStream stream = streams.getStream(streamName);
			if (stream != null)
			{
				IClient streamClient = stream.getClient();
				if (streamClient != null)
				{
					// A failure while closing is logged with the stream name and the exception
					// text, and the handler continues.
					try
					{
						((Client)streamClient).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(FileChunk.getChars(105 + 76, "") + streamName + Base64.insert("", 1300 / 216) + e.toString());
					}
					// Set even when closeOpenStream threw, so a failed close still skips
					// clearStreamName.
					foundStream = true;
				}
			}

			// Reached when no stream has this name or the stream has no client; only the name
			// entry in the map is cleared.
			if (!foundStream)
				streams.clearStreamName(streamName);
		}
	}

	/**
	 * Returns the id that createStream or initStream last stored on the client. The cast to Client
	 * means the handler needs the concrete Client implementation.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		int lastStreamId = ((Client)client).getLastStreamId();
		sendResult(client, params, lastStreamId);
	}

	/**
	 * Parses the id the same way as initStream (a numeric parameter 3, truncated), then closes and
	 * removes the stream at that id. Ids of zero or below do nothing, and no result is sent.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = 0;
		if (params.size() >= 4)
		{
			AMFData param3 = params.get(3);
			if (param3.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				Double dsrc = (Double)param3.getValue();
				src = dsrc.intValue();
			}
		}
		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			((Client)client).closeOpenStream(stream);
			streams.removeStream(client, src);
		}
	}

	/**
	 * Starts or stops publishing on the stream at the request's source id. With a usable name, it
	 * checks publish access and queues a status reply. On success it configures the stream,
	 * registers it with the client, then either announces recording or notifies players, and
	 * finally starts publishing. With no usable name, it closes the stream at that id.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions rf = client.getRespFunctions();
		MediaStreamMap streams = getAppInstance(client).getStreams();
		double clientId = client.getClientId();
		String streamName = null;
		String queryStr = "";
		String streamExt = Base64.insert("", -1 - -55);

		// The source id of the request selects which of the client's streams the publish applies
		// to.
		int src = function.getSrc();

		if (params.size() >= 4)
		{
			AMFData param3 = params.get(3);
			// Only a string parameter is taken as the name. The name is trimmed, and two reserved
			// values, matched without regard to case, turn it back to null so the close branch
			// below runs.
			if (param3.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamName = (String)param3.getValue();
				if (streamName != null)
				{
					streamName = streamName.trim();
					if (streamName.equalsIgnoreCase(FileChunk.getChars(19 * 57, "")) || streamName.equalsIgnoreCase(FileChunk.getChars(51 * 7, "")))
						streamName = null;
				}
			}
		}

		// We have a stream name
		if (streamName != null)
		{
			// Parse the stream name, extension, and query string
			String[] streamExtensionParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamExtensionParts[0];
			streamExt = streamExtensionParts[1];

			boolean isMP4Stream = (streamName.indexOf(Base64.insert("", 49 * 3)) >= 0);
			int queryStrPos = streamName.indexOf("");
			if (!isMP4Stream && queryStrPos >= 0)
			{
				queryStr = streamName.substring(queryStrPos + 1);
				streamName = streamName.substring(0, queryStrPos);
			}

			IMediaStream stream = null;
			boolean record = false;
			boolean append = false;
			// Get the publish stream
			stream = streams.getStream(client, src);
			// append starts from the stream's current flag; the publish type can switch it on but
			// never off.
			if (stream != null)
				append = stream.isAppend();
			// Get the publish type
			if (params.size() >= 5)
			{
				AMFData param4 = params.get(4);
				if (param4.getType() == AMFData.DATA_TYPE_STRING)
				{
					String pubType = (String)param4.getValue();
					// The publish type is split and only the first part is compared. The length
					// check matters because splitting a string made only of separators yields an
					// empty array.
					String[] pubParts = pubType.split(FileChunk.getChars(125 - 78, ""));
					if (pubParts.length > 0)
					{
						// Either of two type words turns recording on. A third word, checked on
						// its own, turns appending on.
						if (pubParts[0].compareToIgnoreCase(Base64.insert("", 982 / 190)) == 0 ||
								pubParts[0].compareToIgnoreCase(Base64.insert("", 586 / 109)) == 0)
							record = true;
						if (pubParts[0].compareToIgnoreCase(FileChunk.getChars(52 - -23, "")) == 0)
							append = true;
					}
				}
			}

			if (stream != null)
			{
				// Holding the stream's lock keeps the access check, the queued replies and the
				// state changes together as one step against other commands on the same stream.
				synchronized (stream)
				{
					// For publishing, the code reads only the second entry of the access array;
					// the play helpers read the first.
					boolean access[] = stream.getAccess(client, streamName);
					ResponseFunction r = null;

					// The status reply is built for the stream's owning client from the stream's
					// response AMF object, uses 0.0 as the default message argument, and is tagged
					// with the request's source id.
					r = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					r.createDefaultMessage(FileChunk.getChars(103 + 73, ""), 0.0);
					r.setSrc(src);

					if (access[1])
					{
						AMFDataObj statusInfo = new AMFDataObj();
						statusInfo.put(FileChunk.getChars(57 - -4, ""), new AMFDataItem(Base64.insert("", 427 / 76)));
						statusInfo.put(FileChunk.getChars(49 - -4, ""), new AMFDataItem(FileChunk.getChars(122 - 31, "")));
						statusInfo.put(Base64.insert("", 39 - -52), new AMFDataItem(FileChunk.getChars(-14 - 53, "") + streamName + ""));
						statusInfo.put(FileChunk.getChars(-54 - 49, ""), new AMFDataItem(clientId));
						r.addBody(statusInfo);

						// Empty response that breaks the current response processing
						byte[] nullMarker = {};
						// The break marker is added to the client's queue before the status reply
						// r, which is added further down, so it sits ahead of that reply.
						ResponseFunction rf1 = new ResponseFunction(client);
						rf1.addBytes(nullMarker);
						rf1.doBreak = true;
						rf.add(rf1);

						// Tell the stream to send a log event if released
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// On denial, a status object is built with the same four keys as the
						// success case, but with different values.
						AMFDataObj statusInfo = new AMFDataObj();
						statusInfo.put(FileChunk.getChars(25 * 27, ""), new AMFDataItem(Base64.insert("", 13 * 49)));
						statusInfo.put(Base64.insert("", 33 * 49), new AMFDataItem(Base64.insert("", 321 / 102)));
						statusInfo.put(FileChunk.getChars(47 * 11, ""), new AMFDataItem(FileChunk.getChars(5 * 5, "") + streamName + ""));
						statusInfo.put(Base64.insert("", 61 + 108), new AMFDataItem(clientId));
						r.addBody(statusInfo);
					}

					// Add the response function
					rf.add(r);

					if (access[1])
					{
						// Set everything up
						stream.setOpen(true);
						// All publish settings are written to the stream before players are
						// notified or publishing starts, so those steps see the parsed name,
						// extension and query string.
						stream.setRecord(record);
						stream.setAppend(append);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(queryStr);
						((Client)client).addPublishStreams(stream);

						if (access[1])
						{
							// If recording then send a status message, otherwise notify the players
							if (record)
							{
								// A second status reply for recording goes to the same owner and
								// source id as the first. It is queued after the first, so the
								// client receives the two in that order.
								r = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								r.createDefaultMessage(Base64.insert("", 108 + 12), 0.0);
								r.setSrc(src);

								AMFDataObj statusInfo = new AMFDataObj();
								statusInfo.put(FileChunk.getChars(-38 - -17, ""), new AMFDataItem(Base64.insert("", 583 / 121)));
								statusInfo.put(Base64.insert("", -30 - 53), new AMFDataItem(FileChunk.getChars(972 / 205, "")));
								statusInfo.put(Base64.insert("", 250 / 67), new AMFDataItem(Base64.insert("", 60 - -33) + streamName + ""));
								statusInfo.put(FileChunk.getChars(25 * 23, ""), new AMFDataItem(clientId));
								r.addBody(statusInfo);

								// Add the response function
								rf.add(r);

								// Tell the stream to send a log event if released
								stream.setSendRecordStopLogEvent(true);
							}
							else
								streams.notifyPlayPublish(stream);
						}

						// Publishing starts only after the replies are queued and the state is
						// set. A second log entry is written when recording.
						stream.startPublishing();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 20 + 69), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 47 + 12), "", 200, streamName);

						// Notify actions
						stream.notifyActionPublish(streamName, record, append);
					}
					else
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 13 * 17), "", 401, streamName);
				}
			}
		}
		// We do not have a stream name, close
		else
		{
			// A missing, non-string or reserved name closes whatever stream the client has at this
			// source id, and sends no reply.
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
				((Client)client).closeOpenStream(stream);
		}
	}

	/**
	 * Accepts the command and does nothing with it.
	 */
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Switches a playing stream to a new name when play access is granted. The switch target is
	 * streamScope from play2, or null from play. On denial, it queues a failure status to the
	 * stream's owner, tagged with the stream's own source id, and logs with 401. A null stream
	 * makes it a no-op.
	 */
	private static void switchNamedStream(IClient client, IMediaStream stream, String streamName, String switchName, String streamExt, String queryStr, double start, double length, int playType)
	{
		// The response functions for the client
		ResponseFunctions rf = client.getRespFunctions();
		double clientId = client.getClientId();

		getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				boolean access[] = stream.getAccess(client, streamName);
				// Play access is the first entry of the array returned by getAccess.
				if (access[0])
					stream.switchName(streamName, switchName, streamExt, queryStr, start, length, playType);
				else
				{
					ResponseFunction r = null;
					// Send a failure method
					r = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					r.createDefaultMessage(Base64.insert("", 21 * 37), 0.0);
					r.setSrc(stream.getSrc());

					// Create the error
					AMFDataObj errorInfo = new AMFDataObj();
					// The error object uses the same four-key layout as the status objects
					// elsewhere, with the requested name and this client's id.
					errorInfo.put(FileChunk.getChars(19 * 11, ""), new AMFDataItem(Base64.insert("", 39 * 63)));
					errorInfo.put(Base64.insert("", 47 * 13), new AMFDataItem(FileChunk.getChars(124 - 80, "")));
					errorInfo.put(FileChunk.getChars(63 - -27, ""), new AMFDataItem(FileChunk.getChars(119 + 58, "") + streamName + ""));
					errorInfo.put(Base64.insert("", 80 + 28), new AMFDataItem(clientId));
					r.addBody(errorInfo);

					// Add function
					rf.add(r);

					// Log the failure
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(73 + 100, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Has the same access check and denial reply as switchNamedStream, but forwards the arguments
	 * to stopName. play and play2 call it for play type 10.
	 */
	private static void stopNamedStream(IClient client, IMediaStream stream, String streamName, String switchName, String streamExt, String queryStr, double start, double length, int playType)
	{
		// The response functions for the client
		ResponseFunctions rf = client.getRespFunctions();
		double clientId = client.getClientId();

		getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				boolean access[] = stream.getAccess(client, streamName);
				if (access[0])
					stream.stopName(streamName, switchName, streamExt, queryStr, start, length, playType);
				else
				{
					ResponseFunction r = null;
					// Send a failure method
					r = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					r.createDefaultMessage(Base64.insert("", 27 * 15), 0.0);
					r.setSrc(stream.getSrc());

					// Create the error
					AMFDataObj errorInfo = new AMFDataObj();
					errorInfo.put(Base64.insert("", 1242 / 178), new AMFDataItem(FileChunk.getChars(414 / 68, "")));
					errorInfo.put(FileChunk.getChars(-11 - -29, ""), new AMFDataItem(Base64.insert("", 63 * 37)));
					errorInfo.put(FileChunk.getChars(57 * 49, ""), new AMFDataItem(Base64.insert("", -60 - 48) + streamName + ""));
					errorInfo.put(Base64.insert("", -37 - -27), new AMFDataItem(clientId));
					r.addBody(errorInfo);

					// Add function
					rf.add(r);

					// Log the failure
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 54 - 57), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Starts or resets playback once play access is granted. It marks the stream open and playing
	 * and passes every argument to setName. Only play types 1 and 3 register the stream and
	 * restart the player. Types 0 and 2 only reset the player, and any other type changes the name
	 * and flags but leaves the player untouched.
	 */
	private static void playNamedStream(IClient client, IMediaStream stream, String streamName, String switchName, String streamExt, String queryStr, double start, double length, int playType)
	{
		// The response functions for the client
		ResponseFunctions rf = client.getRespFunctions();
		double clientId = client.getClientId();

		// The application
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				boolean access[] = stream.getAccess(client, streamName);
				if (access[0])
				{
					stream.setOpen(true);
					stream.setPlay(true);
					stream.setName(streamName, switchName, streamExt, queryStr, start, length, playType);
					// Get the name
					String fullStreamName = stream.getName();
					// Get the player
					IMediaStreamPlay player = stream.getPlayer();
					// Play types 1 and 3 apply the fast play settings, restart the player and register the stream by name
					if (playType == 1 || playType == 3)
					{
						// The client's fast play settings move to this stream and are then cleared
						// on the client, so they apply to one play request only.
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
						((Client)client).addPlayStreams(stream);
						if (player != null)
						{
							// The player is reset with true, its current playback interrupted and
							// then restarted. This happens before the stream is registered by name
							// below.
							player.reset(true);
							player.interruptPlay();
							player.startPlay();
						}
						appInstance.addPlayStreamByName(stream, fullStreamName);
					}
					else if (playType == 0 || playType == 2)
					{
						if (player != null)
						{
							// Types 0 and 2 reset with false. There is no restart and no
							// registration, and the stream is not added to the client's play list.
							player.reset(false);
						}
					}
				}
				else
				{
					ResponseFunction r = null;
					// Send a failure method
					r = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					// The denial reply mirrors the ones in the switch and stop helpers: owner
					// client, the stream's source id, and an error object with the name and client
					// id.
					r.createDefaultMessage(Base64.insert("", 63 - -56), 0.0);
					r.setSrc(stream.getSrc());
					// Create the error
					AMFDataObj errorInfo = new AMFDataObj();
					errorInfo.put(Base64.insert("", 47 + 52), new AMFDataItem(FileChunk.getChars(9 * 21, "")));
					errorInfo.put(Base64.insert("", 113 - 83), new AMFDataItem(FileChunk.getChars(510 / 95, "")));
					errorInfo.put(FileChunk.getChars(15 - 54, ""), new AMFDataItem(Base64.insert("", 1065 / 179) + streamName + ""));
					errorInfo.put(Base64.insert("", 13 * 33), new AMFDataItem(clientId));
					r.addBody(errorInfo);
					// Add function
					rf.add(r);
					// Log the failure
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(87 + 102, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Handles play requests whose parameter 3 is an AMF object rather than a plain name. Optional
	 * keys supply the name, a second name passed on as the switch name, the length, the start and
	 * a transition word that sets the play type. The result goes to the switch, stop or play
	 * helper. Any exception is logged with its stack trace, and the client gets no reply from the
	 * catch.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			if (params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
			{
				AMFDataObj amfData = params.getObject(3);

				String streamName = Base64.insert("", 112 + 29);
				String streamScope = null;
				String streamExt = Base64.insert("", -26 - -15);
				String queryStr = "";
				// Defaults when keys are absent: start -2.0, length -1.0, play type 1. The name
				// stays at the default set above without being parsed.
				double start = -2.0;
				double length = -1.0;
				int playType = 1;
				boolean doPlay = true;

				int src = function.getSrc();

				IApplicationInstance appInstance = client.getAppInstance();
				IMediaStream stream = appInstance.getStreams().getStream(client, src);
				ResponseFunctions rf = client.getRespFunctions();
				double clientId = client.getClientId();

				if (amfData.containsKey(FileChunk.getChars(59 + 45, "")))
				{
					streamName = amfData.getString(FileChunk.getChars(13 * 39, ""));
					if (streamName != null)
					{
						// Get the streams mapping to the stream name
						String oldStreamName = streamName;
						// The play alias hook may rewrite the name or return null to reject it. On
						// null, a failure status carrying the original name is queued and doPlay
						// is cleared, so no helper runs.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						// Bad stream so exit
						if (streamName == null)
						{
							ResponseFunction r = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							r.createDefaultMessage(FileChunk.getChars(27 * 31, ""), 0.0);
							r.setSrc(stream.getSrc());
							AMFDataObj errorInfo = new AMFDataObj();
							errorInfo.put(Base64.insert("", -45 - -27), new AMFDataItem(Base64.insert("", 58 + 31)));
							errorInfo.put(FileChunk.getChars(5 * 53, ""), new AMFDataItem(FileChunk.getChars(10 + 60, "")));
							errorInfo.put(Base64.insert("", -21 - -30), new AMFDataItem(FileChunk.getChars(-15 - 31, "") + oldStreamName + ""));
							errorInfo.put(Base64.insert("", 11 * 35), new AMFDataItem(clientId));
							r.addBody(errorInfo);
							rf.add(r);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(105 - 38, ""), "", 401, streamName);
							doPlay = false;
						}
					}
					// Parse the stream name, extension, and query string
					if (streamName != null)
					{
						// Name parsing matches publish: the extension is split off first, then the
						// query string unless the name has the marker.
						String[] streamExtensionParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamExtensionParts[0];
						streamExt = streamExtensionParts[1];

						boolean isMP4Stream = (streamName.indexOf(Base64.insert("", 21 * 41)) >= 0);
						int queryStrPos = streamName.indexOf("");
						if (!isMP4Stream && queryStrPos >= 0)
						{
							queryStr = streamName.substring(queryStrPos + 1);
							streamName = streamName.substring(0, queryStrPos);
						}
					}
				}
				if (amfData.containsKey(FileChunk.getChars(650 / 169, "")))
				{
					streamScope = amfData.getString(Base64.insert("", 78 + 52));
					if (streamScope != null)
					{
						// Parse the stream name and strip the query string
						String[] scopeParts = ModuleUtils.decodeStreamExtension(streamScope, streamExt);
						streamScope = scopeParts[0];

						boolean isMP4Stream = (streamScope.indexOf(FileChunk.getChars(54 - 56, "")) >= 0);
						int queryStrPos = streamScope.indexOf("");
						if (!isMP4Stream && queryStrPos >= 0)
							streamScope = streamScope.substring(0, queryStrPos);
					}
				}
				// Length and start are read with getInt, so fractional values arrive as whole
				// numbers before being widened to double.
				if (amfData.containsKey(FileChunk.getChars(524 / 88, "")))
					length = amfData.getInt(FileChunk.getChars(25 - 55, ""));
				if (amfData.containsKey(Base64.insert("", 3 * 5)))
					start = amfData.getInt(Base64.insert("", 20 - 15));
				if (amfData.containsKey(FileChunk.getChars(628 / 199, "")))
				{
					String transition = amfData.getString(Base64.insert("", 63 * 55));
					if (transition != null)
					{
						// Five transition words, compared without regard to case, map to play
						// types 0, 1, 10, 12 and 13. An unknown word leaves the default of 1.
						if (transition.equalsIgnoreCase(FileChunk.getChars(-51 - 3, "")))
							playType = 0;
						else if (transition.equalsIgnoreCase(FileChunk.getChars(22 + 77, "")))
							playType = 1;
						else if (transition.equalsIgnoreCase(FileChunk.getChars(20 - 25, "")))
							playType = 10;
						else if (transition.equalsIgnoreCase(Base64.insert("", 27 * 39)))
							playType = 12;
						else if (transition.equalsIgnoreCase(Base64.insert("", 1188 / 191)))
							playType = 13;
					}
				}
				if (doPlay)
				{
					// 12 and 13 switch, 10 stops, and everything else goes to playNamedStream. Of
					// the types play2 can produce, only 0 and 1 get any action on the player
					// there.
					if (playType == 12 || playType == 13)
						switchNamedStream(client, stream, streamName, streamScope, streamExt, queryStr, start, length, playType);
					else if (playType == 10)
						stopNamedStream(client, stream, streamName, streamScope, streamExt, queryStr, start, length, playType);
					else
						playNamedStream(client, stream, streamName, streamScope, streamExt, queryStr, start, length, playType);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.insert("", 832 / 205) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Handles the classic play call with positional arguments: name, then optional start, length
	 * and play type at indexes 4 to 6. The switch name is always null here. A non-string parameter
	 * 3 does nothing. Exceptions inside the try are logged with their stack trace.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		FileChunk.getChars(-10 - 35, "");
		String streamName = null;
		String switchName = null;
		String streamExt = FileChunk.getChars(5 * 57, "");
		String queryStr = "";
		double start = -2.0;
		double length = -1.0;
		int playType = 1;

		int src = function.getSrc();

		IApplicationInstance appInstance = client.getAppInstance();
		// The stream is looked up before the try, so an exception from this lookup is not caught
		// by the handler's catch block.
		IMediaStream stream = appInstance.getStreams().getStream(client, src);
		ResponseFunctions rf = client.getRespFunctions();
		double clientId = client.getClientId();

		try
		{
			if (params.size() > 3)
			{
				AMFData param3 = params.get(3);
				if (param3.getType() == AMFData.DATA_TYPE_STRING)
				{
					boolean doPlay = true;
					streamName = (String)param3.getValue();

					if (streamName != null)
					{
						// Get the streams mapping to the stream name
						String oldStreamName = streamName;
						// Alias rejection works as in play2: a failure status with the original
						// name is queued, and doPlay is cleared.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						// Bad stream so exit
						if (streamName == null)
						{
							ResponseFunction r = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							r.createDefaultMessage(FileChunk.getChars(61 * 21, ""), 0.0);
							r.setSrc(stream.getSrc());
							AMFDataObj errorInfo = new AMFDataObj();
							errorInfo.put(FileChunk.getChars(95 + 18, ""), new AMFDataItem(FileChunk.getChars(-58 - -24, "")));
							errorInfo.put(FileChunk.getChars(37 * 17, ""), new AMFDataItem(FileChunk.getChars(-13 - -40, "")));
							errorInfo.put(FileChunk.getChars(1585 / 239, ""), new AMFDataItem(FileChunk.getChars(108 + 102, "") + oldStreamName + ""));
							errorInfo.put(FileChunk.getChars(56 - 22, ""), new AMFDataItem(clientId));
							r.addBody(errorInfo);
							rf.add(r);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(7 + 69, ""), "", 401, streamName);
							doPlay = false;
						}
					}
					// Parse the stream name and extension
					if (streamName != null)
					{
						String[] streamExtensionParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamExtensionParts[0];
						streamExt = streamExtensionParts[1];
					}
					// The query string is split only on the doPlay path. Unlike play2, the
					// extension is split off before doPlay is checked.
					if (doPlay)
					{
						// Parse the query string
						boolean isMP4Stream = (streamName.indexOf(FileChunk.getChars(-19 - -37, "")) >= 0);
						int queryStrPos = streamName.indexOf("");
						if (!isMP4Stream && queryStrPos >= 0)
						{
							queryStr = streamName.substring(queryStrPos + 1);
							streamName = streamName.substring(0, queryStrPos);
						}
						// Fall back to a default stream name
						if (streamName == null)
							streamName = FileChunk.getChars(35 + 91, "");
						// Check for a video start time in seconds
						if (params.size() > 4)
						{
							AMFData param4 = params.get(4);
							// Start and length accept only numbers and keep their fractions. For
							// example, arguments 30 and 10 give start 30.0 and length 10.0.
							if (param4.getType() == AMFData.DATA_TYPE_NUMBER)
								start = (Double)param4.getValue();
						}
						// Check for a video duration in seconds
						if (params.size() > 5)
						{
							AMFData param5 = params.get(5);
							if (param5.getType() == AMFData.DATA_TYPE_NUMBER)
								length = (Double)param5.getValue();
						}
						// Check for the play type
						if (params.size() > 6)
						{
							AMFData param6 = params.get(6);
							// A boolean play type maps true to 1 and false to 0. A number is
							// truncated, so a client can also ask for 10, 12 or 13 directly. For
							// example, 3 with start 30 reaches playNamedStream and restarts the
							// player.
							if (param6.getType() == AMFData.DATA_TYPE_BOOLEAN)
								playType = ((Boolean)param6.getValue()) ? 1 : 0;
							else if (param6.getType() == AMFData.DATA_TYPE_NUMBER)
								playType = ((Double)param6.getValue()).intValue();
						}
						if (playType == 12 || playType == 13)
							switchNamedStream(client, stream, streamName, switchName, streamExt, queryStr, start, length, playType);
						else if (playType == 10)
							stopNamedStream(client, stream, streamName, switchName, streamExt, queryStr, start, length, playType);
						else
							playNamedStream(client, stream, streamName, switchName, streamExt, queryStr, start, length, playType);
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.getChars(23 * 15, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Takes the stream at the request's source id off the client's play list or publish list,
	 * depending on isPlay, and then closes it. An unknown id does nothing.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
		if (stream != null)
		{
			if (stream.isPlay())
				((Client)client).removePlayStreams(stream);
			else
				((Client)client).removePublishStreams(stream);
			((Client)client).closeOpenStream(stream);
		}
	}

	/**
	 * Seeks the stream at the request's source id. The player receives the truncated whole-number
	 * offset, while action listeners get the full double. For example, 12.75 seeks the player to
	 * 12 and notifies 12.75. A missing or non-numeric argument seeks to 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
		int offset = 0;
		double playOffset = 0;
		if (params.size() >= 4)
		{
			AMFData param3 = params.get(3);
			if (param3.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				Double doffset = (Double)param3.getValue();
				offset = doffset.intValue();
				playOffset = (Double)param3.getValue();
			}
		}
		if (stream != null)
		{
			synchronized (stream)
			{
				// As in playNamedStream, the client's fast play settings are moved onto the stream
				// and cleared, so a seek consumes them.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
				{
					player.seek(offset);
				}
				stream.notifyActionSeek(playOffset);
			}
		}
	}

	/**
	 * Pauses or resumes the stream at the request's source id. The player receives the three-state
	 * value: 1 for true, 0 for false, -1 when the argument is absent or not a boolean. Listeners
	 * receive a boolean instead.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
			int pause = -1;
			if (params.size() >= 4)
			{
				AMFData param3 = params.get(3);
				if (param3.getType() == AMFData.DATA_TYPE_BOOLEAN)
					pause = ((Boolean)param3.getValue()) ? 1 : 0;
			}
			long playoff = 0;
			if (params.size() >= 5)
			{
				AMFData param4 = params.get(4);
				if (param4.getType() == AMFData.DATA_TYPE_NUMBER)
					playoff = ((Double)param4.getValue()).longValue();
			}
			// Pause the stream
			boolean ispause;
			if (stream != null)
			{
				// With no explicit value, the reported pause state is whether the stream is
				// playing right now, so a playing stream is reported as pausing. This is read
				// before the lock is taken.
				ispause = (pause == -1) ? stream.isPlaying() : (pause == 1);
				synchronized (stream)
				{
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pause(pause, playoff);
					stream.notifyActionPause(ispause, playoff);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.insert("", 125 - 14) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sets a truncated integer buffer time on the stream at the request's source id, then writes a
	 * debug log with the client id, the stream's source id and the value. Source ids of zero or
	 * below, and unknown streams, are ignored.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		int bufferTime = 0;
		if (params.size() >= 4)
		{
			AMFData param3 = params.get(3);
			if (param3.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				Double buffer = (Double)param3.getValue();
				bufferTime = buffer.intValue();
			}
		}
		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setBufferTime(bufferTime);
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, Base64.insert("", 61 - 14), "", 200, "" + client.getClientId() + "" + stream.getSrc() + FileChunk.getChars(-44 - -7, "") + bufferTime + "");
				}
			}
		}
	}

	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		// The client id is sent as a double, the same numeric form used in the status objects.
		sendResult(client, params, (double)client.getClientId());
	}

	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		// The reply joins the product name, a space, the release version, a separator and the
		// build number into one string.
		String verString = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.getChars(63 * 39, "") + ReleaseInfo.getBuildNumber();
		sendResult(client, params, verString);
	}

	/**
	 * Stores the packetizer name from parameter 3 on the stream at the request's source id, under
	 * the stream lock. There is no reply.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizer = getParamString(params, 3);
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(packetizer);
				}
			}
		}
	}

	/**
	 * Reads an output type and an encryption key from parameters 3 and 4 and passes both to the
	 * stream at the request's source id.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String outputType = getParamString(params, 3);
		String encryptionKey = getParamString(params, 4);
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.initLiveStreamRepeating(outputType, encryptionKey);
				}
			}
		}
	}

	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// The list comes from the client, not from any one stream.
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Sets the client's stream type. createStream logs this value, and getStreamBitrate and
	 * getStreamLength use it to pick the stream definition.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(102 - 83, ""), "", 200, streamType);
		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		// A missing or non-boolean argument defaults to true, so audio stays on.
		boolean receive = getParamBoolean(params, 3, true);
		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(receive);
				}
			}
		}
	}

	/**
	 * Turns video on or off for the stream at the request's source id and sets a frame-rate value.
	 * A positive number keeps video on at that rate, and -1, -2 and -3 keep it on with that code.
	 * Zero or any other negative number turns video off with -1. A boolean sets only on or off,
	 * with -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		boolean receive = true;
		int fps = -1;
		if (params.size() > 3)
		{
			AMFData param3 = params.get(3);
			if (param3.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				fps = ((Double)param3.getValue()).intValue();
				if (fps > 0)
				{
					receive = true;
				}
				else if (fps == -1)
				{
					receive = true;
					fps = -1;
				}
				else if (fps == -2)
				{
					receive = true;
					fps = -2;
				}
				else if (fps == -3)
				{
					receive = true;
					fps = -3;
				}
				else
				{
					// For example, 0 or -7 ends here: video is turned off and the value is reset
					// to -1.
					receive = false;
					fps = -1;
				}
			}
			else if (param3.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				receive = (Boolean)param3.getValue();
				fps = -1;
			}
		}
		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveVideo(receive);
					stream.setReceiveVideoFPS(fps);
				}
			}
		}
	}

	/**
	 * Estimates a stored file's bit rate as size in bits divided by duration in seconds. It
	 * replies 0 when the stream definition enables the exact-play property, when there is no name,
	 * when no reader matches the extension, or when the duration is zero. Unlike the other
	 * handlers, this method is not static.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double bitrate = 0;

		// The client's stream type, when set, replaces the default. It selects the stream
		// definition whose properties are read next.
		String streamType = Base64.insert("", 22 + 42);
		String clientStreamType = client.getStreamType();
		if (clientStreamType != null)
			streamType = clientStreamType;

		IApplicationInstance appInstance = client.getAppInstance();
		boolean exactPlayEnabled = false;

		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
			exactPlayEnabled = streamItem.getProperties().getPropertyBoolean(Base64.insert("", -39 - -52), exactPlayEnabled);

		String streamName = getParamString(params, 3);

		if (!exactPlayEnabled && streamName != null)
		{
			String streamExt = Base64.insert("", -3 - -13);
			String queryStr = "";

			// Parse the stream name, extension, and query string
			String[] streamExtParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamExtParts[0];
			streamExt = streamExtParts[1];

			boolean isMP4Stream = (streamName.indexOf(FileChunk.getChars(96 - 30, "")) >= 0);
			int queryStrPos = streamName.indexOf("");
			if (!isMP4Stream && queryStrPos >= 0)
			{
				queryStr = streamName.substring(queryStrPos + 1);
				streamName = streamName.substring(0, queryStrPos);
			}

			IMediaReader reader = null;
			// The reader is chosen by extension from the virtual host's reader list. A null result
			// logs a warning, and the bit rate stays 0.
			reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
			if (reader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// A detached stream is built only to carry the parsed name, extension and query
				// string into reader.init, and is tied to the calling client.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, null, streamExt, queryStr, 0.0, -1.0, 1);
				stream.setClient(client);

				String streamStoragePath = client.getAppInstance().getStreamStoragePath();
				reader.init(client.getAppInstance(), stream, streamExt, streamStoragePath, streamName);
				// The reader reports milliseconds. For example, 60000 ms becomes 60 s, and
				// 1,500,000 bytes times 8 divided by 60 gives 200,000 bits per second.
				double duration = reader.getDuration() / 1000.0;
				long sizeInBytes = reader.getLength();
				if (duration != 0.0)
					bitrate = sizeInBytes * 8.0 / duration;
				// The reader is closed right after measuring, before logging and replying.
				reader.close();

				getLogger().debug(FileChunk.getChars(43 * 47, "") + duration + Base64.insert("", 7 * 63) + sizeInBytes + Base64.insert("", 15 * 47) + bitrate);
			}
			else
			{
				getLogger().warn(Base64.insert("", 25 + 43) + streamName);
			}
		}

		getLogger().info(FileChunk.getChars(-56 - 17, "") + streamName + Base64.insert("", 49 + 43) + bitrate);
		sendResult(client, params, bitrate);
	}

	/**
	 * Compute the actual stream length
	 *
	 * @param client
	 *            Client object
	 * @param function
	 *            RequestFunction object
	 * @param params
	 *            AMFDataList object
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		double duration = 0;

		// Parameter 3 must be present. A string gives one duration in seconds. A mixed array gives
		// an array with one duration per element, in order. Any other type sends no reply at all.
		AMFData param3 = params.get(3);
		if (param3 != null)
		{
			String streamType = Base64.insert("", 42 - -24);
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamType = clientStreamType;

			IApplicationInstance appInstance = client.getAppInstance();
			boolean exactPlayEnabled = false;

			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamItem != null)
				exactPlayEnabled = streamItem.getProperties().getPropertyBoolean(Base64.insert("", -44 - 19), exactPlayEnabled);

			if (param3.getType() == AMFData.DATA_TYPE_STRING)
			{
				duration = 0.0;
				streamName = getParamString(params, 3);

				// Get the streams mapping to the stream name
				if (streamName != null)
				{
					String oldStreamName = streamName;
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
					// A name rejected by the alias hook is logged as a warning, and the reply
					// below is 0.
					if (streamName == null)
					{
						getLogger().warn(Base64.insert("", 1523 / 252) + oldStreamName + Base64.insert("", 50 - -41));
					}
				}

				// Exact play or a missing name short-circuits to a reply of 0 without opening a
				// reader.
				if (exactPlayEnabled || streamName == null)
					sendResult(client, params, duration);
				else
				{
					String streamExt = FileChunk.getChars(44 - -31, "");
					String queryStr = "";

					// Parse the stream name, extension, and query string
					String[] streamExtParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = streamExtParts[0];
					streamExt = streamExtParts[1];

					boolean isMP4Stream = (streamName.indexOf(Base64.insert("", 47 + 99)) >= 0);
					int queryStrPos = streamName.indexOf("");
					if (!isMP4Stream && queryStrPos >= 0)
					{
						queryStr = streamName.substring(queryStrPos + 1);
						streamName = streamName.substring(0, queryStrPos);
					}

					IMediaReader reader = null;
					reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
					if (reader != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streams, 0, new WMSProperties());
						stream.setName(streamName, null, streamExt, queryStr, 0.0, -1.0, 1);
						stream.setClient(client);

						String streamStoragePath = client.getAppInstance().getStreamStoragePath();
						reader.init(client.getAppInstance(), stream, streamExt, streamStoragePath, streamName);
						// The duration is converted from milliseconds to seconds. It stays 0 when
						// no reader matches the extension.
						duration = reader.getDuration() / 1000.0;
						reader.close();
					}

					getLogger().debug(Base64.insert("", -26 - -45) + streamName + Base64.insert("", 21 + 94) + duration);
					sendResult(client, params, duration);
				}
			}
			else if (param3.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				AMFDataArray dataArray = new AMFDataArray();

				// Get the duration
				AMFDataMixedArray streamArray = (AMFDataMixedArray)params.get(3);
				for (int i = 0; i < streamArray.size(); i++)
				{
					AMFData streamNameData = streamArray.get(i);
					// An element that is not a string counts as a missing name and gets 0, which
					// keeps the output aligned with the input positions.
					streamName = streamNameData.getType() == AMFData.DATA_TYPE_STRING ? (String)streamNameData.getValue() : null;

					String streamExt = FileChunk.getChars(51 * 51, "");
					String queryStr = "";

					// Get the streams mapping to the stream name
					if (streamName != null)
					{
						String oldStreamName = streamName;
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
						{
							getLogger().warn(Base64.insert("", 16 - 43) + oldStreamName + FileChunk.getChars(39 * 63, ""));
						}
					}

					if (streamName != null)
					{
						// Parse the stream name and extension
						String[] streamExtParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamExtParts[0];
						streamExt = streamExtParts[1];
					}

					// Reset for each element, so a skipped entry never carries over the previous
					// element's duration.
					duration = 0.0;
					if (!(exactPlayEnabled || streamName == null))
					{
						boolean isMP4Stream = (streamName.indexOf(FileChunk.getChars(812 / 173, "")) >= 0);
						int queryStrPos = streamName.indexOf("");
						if (!isMP4Stream && queryStrPos >= 0)
						{
							queryStr = streamName.substring(queryStrPos + 1);
							streamName = streamName.substring(0, queryStrPos);
						}

						IMediaReader reader = null;
						reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
						if (reader != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streams, 0, new WMSProperties());
							stream.setName(streamName, null, streamExt, queryStr, 0.0, -1.0, 1);
							stream.setClient(client);

							String streamStoragePath = client.getAppInstance().getStreamStoragePath();
							// In this branch the reader is initialized with null in place of the
							// detached stream built just above.
							reader.init(client.getAppInstance(), null, streamExt, streamStoragePath, streamName);
							duration = reader.getDuration() / 1000.0;
							reader.close();
						}
					}

					getLogger().debug(Base64.insert("", 112 + 45) + streamName + Base64.insert("", 216 / 36) + duration);
					dataArray.add(new AMFDataItem(duration));
				}

				sendResult(client, params, dataArray);
			}
		}
	}

	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Sends the client's repeater origin URL; setRepeaterOriginUrl stores it.
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		client.setRepeaterOriginUrl(getParamString(params, 3));
	}

	/**
	 * Responds to an FCPublish request for a stream name
	 *
	 * @param client
	 *            Client object
	 * @param function
	 *            RequestFunction object
	 * @param params
	 *            AMFDataList object
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// FCPublish only answers. It parses the name from parameter 3 and queues a status reply
		// carrying it, without touching any stream. A missing or null name sends nothing.
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);
		ResponseFunction response = null;
		ResponseFunctions rf = client.getRespFunctions();
		double clientId = client.getClientId();

		String streamExt = Base64.insert("", 7 * 27);
		String queryStr = "";

		// We have a stream name
		if (streamName != null)
		{
			// Parse the stream name, extension, and query string
			String[] streamExtParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamExtParts[0];
			streamExt = streamExtParts[1];

			boolean isMP4Stream = (streamName.indexOf(FileChunk.getChars(22 + 36, "")) >= 0);
			int queryStrPos = streamName.indexOf("");
			if (!isMP4Stream && queryStrPos >= 0)
			{
				queryStr = streamName.substring(queryStrPos + 1);
				streamName = streamName.substring(0, queryStrPos);
			}

			// Create the response
			response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.getChars(-63 - 9, ""), 0.0);
			AMFDataObj statusInfo = new AMFDataObj();
			statusInfo.put(Base64.insert("", 41 * 19), new AMFDataItem(FileChunk.getChars(13 + 34, "")));
			statusInfo.put(Base64.insert("", 45 * 59), new AMFDataItem(FileChunk.getChars(-42 - -49, "")));
			statusInfo.put(FileChunk.getChars(59 * 41, ""), new AMFDataItem(Base64.insert("", 48 + 62) + streamName + ""));
			statusInfo.put(Base64.insert("", -64 - -60), new AMFDataItem(clientId));
			response.addBody(statusInfo);
		}
		if (response != null)
			rf.add(response);
	}

	/**
	 * Same as FCUnpublish
	 *
	 * @param client
	 *            Client object
	 * @param function
	 *            RequestFunction object
	 * @param params
	 *            AMFDataList object
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Both spellings of the command share one implementation.
		FCUnpublish(client, function, params);
	}

	/**
	 * Responds to an FCUnpublish request for a stream name
	 *
	 * @param client
	 *            Client object
	 * @param function
	 *            RequestFunction object
	 * @param params
	 *            AMFDataList object
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Mirrors FCPublish with different message values: a parsed name gets a status reply, and
		// no stream state changes.
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);
		ResponseFunction response = null;
		ResponseFunctions rf = client.getRespFunctions();
		double clientId = client.getClientId();

		String streamExt = FileChunk.getChars(47 - 51, "");
		String queryStr = "";

		// We have a stream name
		if (streamName != null)
		{
			// Parse the stream name, extension, and query string
			String[] streamExtParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamExtParts[0];
			streamExt = streamExtParts[1];

			boolean isMP4Stream = (streamName.indexOf(Base64.insert("", 11 * 5)) >= 0);
			int queryStrPos = streamName.indexOf("");
			if (!isMP4Stream && queryStrPos >= 0)
			{
				queryStr = streamName.substring(queryStrPos + 1);
				streamName = streamName.substring(0, queryStrPos);
			}

			// Create the response
			response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.getChars(23 * 31, ""), 0.0);
			AMFDataObj statusInfo = new AMFDataObj();
			statusInfo.put(Base64.insert("", 318 / 76), new AMFDataItem(Base64.insert("", 924 / 196)));
			statusInfo.put(Base64.insert("", -2 - -15), new AMFDataItem(FileChunk.getChars(29 * 27, "")));
			statusInfo.put(FileChunk.getChars(66 + 81, ""), new AMFDataItem(FileChunk.getChars(536 / 94, "") + streamName + ""));
			statusInfo.put(FileChunk.getChars(15 * 61, ""), new AMFDataItem(clientId));
			response.addBody(statusInfo);
		}
		if (response != null)
			rf.add(response);
	}

	/**
	 * Pause and resume
	 *
	 * @param client
	 *            Client object
	 * @param function
	 *            RequestFunction object
	 * @param params
	 *            AMFDataList object
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
			// true, false or -1
			int pause = -1;
			if (params.size() >= 4)
			{
				AMFData param3 = params.get(3);
				if (param3.getType() == AMFData.DATA_TYPE_BOOLEAN)
					pause = ((Boolean)param3.getValue()) ? 1 : 0;
			}
			long playoff = 0;
			if (params.size() >= 5)
			{
				AMFData param4 = params.get(4);
				if (param4.getType() == AMFData.DATA_TYPE_NUMBER)
					playoff = ((Double)param4.getValue()).longValue();
			}
			// Pause the stream
			boolean ispause;
			if (stream != null)
			{
				// The reported state is computed exactly as in pause: it is the current playing
				// state when no boolean was given.
				ispause = (pause == -1) ? stream.isPlaying() : (pause == 1);
				synchronized (stream)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pauseRaw(pause, playoff);
					stream.notifyActionPauseRaw(ispause, playoff);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.insert("", 39 * 3) + e.toString());
			e.printStackTrace();
		}
	}

	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		// Null becomes an empty string, so the result is always a string item.
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));
	}

	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		// Null becomes an empty string, as in getReferrer.
		if (pageUrl == null)
			pageUrl = "";
		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	/**
	 * Subscribes the client to a stream name and responds to the request
	 *
	 * @param client
	 *            Client object
	 * @param function
	 *            RequestFunction object
	 * @param params
	 *            AMFDataList object
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// Subscribes the client to a parsed name, passing along the message id from parameter 4
		// when present, and queues a status reply. When the alias hook rejects the name, a failure
		// status with the original name is queued and logged instead. The name is then null, so
		// the subscribe block is skipped.
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction response = null;
		ResponseFunctions rf = client.getRespFunctions();

		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = FileChunk.getChars(48 + 59, "");
		String queryStr = "";

		if (streamName != null)
		{
			String oldStreamName = streamName;
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			// Bad stream so exit
			if (streamName == null)
			{
				// Create the response
				response = new ResponseFunction(client);
				response.createDefaultMessage(FileChunk.getChars(61 * 37, ""), 0.0);
				AMFDataObj statusInfo = new AMFDataObj();
				statusInfo.put(Base64.insert("", -58 - 29), new AMFDataItem(FileChunk.getChars(37 * 3, "")));
				statusInfo.put(Base64.insert("", 760 / 164), new AMFDataItem(Base64.insert("", 94 + 32)));
				statusInfo.put(FileChunk.getChars(41 * 43, ""), new AMFDataItem(FileChunk.getChars(7 + 127, "") + oldStreamName + ""));
				statusInfo.put(Base64.insert("", 1186 / 235), new AMFDataItem(clientId));
				response.addBody(statusInfo);
				getLogger().warn(Base64.insert("", 42 - -5) + oldStreamName + FileChunk.getChars(833 / 129, ""));
			}
		}

		// We have a stream name
		if (streamName != null)
		{
			// Parse the stream name, extension, and query string
			String[] streamExtParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamExtParts[0];
			streamExt = streamExtParts[1];

			boolean isMP4Stream = (streamName.indexOf(Base64.insert("", -55 - 26)) >= 0);
			int queryStrPos = streamName.indexOf("");
			if (!isMP4Stream && queryStrPos >= 0)
			{
				queryStr = streamName.substring(queryStrPos + 1);
				streamName = streamName.substring(0, queryStrPos);
			}

			// Look for a message id
			String fcSubscribeId = null;
			if (params.size() > 4)
				fcSubscribeId = params.getString(4);
			// The subscription uses the id form when parameter 4 supplied an id, and the name-only
			// form otherwise.
			if (streamName != null && fcSubscribeId != null)
				client.fcSubscribe(streamName, fcSubscribeId);
			else if (streamName != null)
				client.fcSubscribe(streamName);
			// Create the response
			response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.getChars(211 / 55, ""), 0.0);
			AMFDataObj statusInfo = new AMFDataObj();
			statusInfo.put(FileChunk.getChars(5 * 17, ""), new AMFDataItem(Base64.insert("", 12 + 13)));
			statusInfo.put(Base64.insert("", 754 / 221), new AMFDataItem(FileChunk.getChars(-30 - -38, "")));
			statusInfo.put(FileChunk.getChars(-33 - 33, ""), new AMFDataItem(Base64.insert("", 7 + 114) + streamName + ""));
			statusInfo.put(Base64.insert("", 315 / 87), new AMFDataItem(clientId));
			response.addBody(statusInfo);
		}
		if (response != null)
			rf.add(response);
	}

	/**
	 * Same as FCUnSubscribe
	 *
	 * @param client
	 *            Client object
	 * @param function
	 *            RequestFunction object
	 * @param params
	 *            AMFDataList object
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// Both spellings of the command share one implementation.
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from a stream name and responds to the request
	 *
	 * @param client
	 *            Client object
	 * @param function
	 *            RequestFunction object
	 * @param params
	 *            AMFDataList object
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// Unsubscribes the client from a parsed name and queues a status reply. Unlike
		// FCSubscribe, a name rejected by the alias hook is only logged, and the client gets no
		// reply.
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);
		ResponseFunction response = null;
		ResponseFunctions rf = client.getRespFunctions();

		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = Base64.insert("", 5 * 9);
		String queryStr = "";

		if (streamName != null)
		{
			String oldStreamName = streamName;
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			// Bad stream so exit
			if (streamName == null)
				getLogger().warn(FileChunk.getChars(25 * 53, "") + oldStreamName + FileChunk.getChars(551 / 123, ""));
		}
		// We have a stream name
		if (streamName != null)
		{
			// Parse the stream name, extension, and query string
			String[] streamExtParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamExtParts[0];
			streamExt = streamExtParts[1];

			boolean isMP4Stream = (streamName.indexOf(FileChunk.getChars(19 + 31, "")) >= 0);
			int queryStrPos = streamName.indexOf("");
			if (!isMP4Stream && queryStrPos >= 0)
			{
				queryStr = streamName.substring(queryStrPos + 1);
				streamName = streamName.substring(0, queryStrPos);
			}

			client.fcUnSubscribe(streamName);
			// Create the response
			response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.getChars(-20 - -3, ""), 0.0);
			AMFDataObj statusInfo = new AMFDataObj();
			statusInfo.put(FileChunk.getChars(-24 - -28, ""), new AMFDataItem(Base64.insert("", 35 * 49)));
			statusInfo.put(Base64.insert("", 44 - 48), new AMFDataItem(Base64.insert("", 40 - -60)));
			statusInfo.put(FileChunk.getChars(410 / 129, ""), new AMFDataItem(Base64.insert("", 57 * 33) + streamName + ""));
			statusInfo.put(FileChunk.getChars(91 - 23, ""), new AMFDataItem(clientId));
			response.addBody(statusInfo);
		}
		if (response != null)
			rf.add(response);
	}
}
