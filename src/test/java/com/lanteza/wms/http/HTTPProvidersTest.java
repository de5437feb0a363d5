/*
 * Drives HTTP providers and DVR streaming parts with plain requests on a vhost started once for
 * the class. Each request is a message whose body is the raw request text and whose path is the
 * second token without its slash; serve registers a provider on a fresh HostPort, passes the
 * message to HTTPRequestAdapter and returns the response body as text. Other tests check provider
 * filtering, a streamer request's path and a large repeater message that round-trips through
 * serialisation.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.*;

import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.BeforeClass;
import org.junit.Test;

// Behind the licence step (TestAppInstance.startVHost): plain HTTP requests on a HostPort, as the server
// hands them to HTTPRequestAdapter
public class HTTPProvidersTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		TestAppInstance.startVHost("http12");
	}

	static RtmpRequestMessage request(String request)
	{
		byte[] head = request.getBytes();
		// The whole text is the header, so header length is its byte count and content length 0;
		// "GET /serverversion HTTP/1.1" gives path "serverversion".
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setBody(ByteBuffer.wrap(head));
		req.setHeaderLength(head.length);
		req.setContentLength(0);
		req.setPath(request.split(" ")[1].substring(1));
		req.setVHost(VHostSingleton.getInstance("http12"));
		return req;
	}

	static String serve(HTTProvider2Base provider, String request)
	{
		// The "*" filter lets the provider take any path; a provider left without filters takes
		// none, as providerWithoutFiltersIsNotAsked shows.
		provider.setRequestFilters("*");
		provider.init();
		HostPort hostPort = new HostPort();
		hostPort.addHttpProvider(provider);
		RtmpRequestMessage req = request(request);
		req.setHostPort(hostPort);
		RtmpResponseMessage resp = new RtmpResponseMessage("");
		HTTPRequestAdapter.service(req, resp);

		ByteBuffer body = resp.getBody();
		// No body means nothing was written, reported as null.
		if (body == null)
			return null;
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return new String(bytes);
	}

	@Test
	public void serverVersionAndRequestDebuggerAnswerWithTheRelease()
	{
		String version = serve(new HTTPServerVersion(), "GET /serverversion HTTP/1.1\r\n\r\n");
		// Version and build number are expected joined with nothing between them.
		assertTrue(version, version.contains(ReleaseInfo.getVersion() + ReleaseInfo.getBuildNumber()));

		String debug = serve(new HTTPRequestDebugger(), "GET /debug HTTP/1.1\r\n\r\n");
		assertTrue(debug, debug.contains(MediaStreamBase.p + " " + ReleaseInfo.getVersion()));
	}

	@Test
	public void connectionCountsStartWithTheServerCounters()
	{
		ConnectionCounter counter = Server.getInstance().getConnectionCounter();
		String counts = serve(new HTTPConnectionCountsXML(), "GET /connectioncounts HTTP/1.1\r\n\r\n");
		// The four counters are joined without separators, so the output must open with current,
		// total, accepted and rejected in that order.
		assertTrue(counts, counts.startsWith("" + counter.getCurrent() + counter.getTotal() + counter.getTotalAccepted() + counter.getTotalRejected()));
	}

	@Test
	public void providerWithoutFiltersIsNotAsked()
	{
		HTTPServerVersion provider = new HTTPServerVersion();
		provider.init();
		assertFalse(provider.canHandle("serverversion"));
	}

	// a DVR chunk request for a stream no DVR store of the vhost holds is answered "not found", with no body
	@Test
	public void dvrChunkOfUnknownStreamIsNotFound()
	{
		final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "HTTP/1.1");
		// Any getAttribute call returns the same session info; every other call gives null.
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IoSession.class},
			(proxy, method, args) -> method.getName().equals("getAttribute") ? sessionInfo : null);
		RtmpResponseMessage resp = new RtmpResponseMessage("http12");

		new HTTPStreamerAdapterDvrChunkStreamer().service(session, request("GET /dvrchunks/live/_definst_/nosuchstream.0/9_0-2.dvr HTTP/1.1\r\n\r\n"), resp);

		assertEquals(404, resp.getResponseCode());
		assertEquals(0, resp.getBodyLength());
	}

	// the streamer's request answers the path of the message it was made from
	@Test
	public void streamerRequestHasThePathOfItsMessage()
	{
		// The path comes back without the request's leading slash.
		assertEquals("live/_definst_/cam/playlist.m3u8", new HTTPStreamerRequest(request("GET /live/_definst_/cam/playlist.m3u8 HTTP/1.1\r\n\r\n")).getPath());
	}

	// the entries of an hour of DVR chunks reach the edge whole, though they take more than 64 KB
	@Test
	public void largeRepeaterMessageReachesTheEdgeWhole()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// 1800 entries of 2000 each cover 3,600,000, an hour in milliseconds, with indices 0 to
		// 1799.
		for (int i = 0; i < 1800; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, 10000 + i * 2000, 5000000 + i * 2000, new DvrChunkArtifact("c0", "v" + i, 100)));
		DvrRepeaterHolderSerialized ser = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 7, "s.0", entries).serialize(null);
		// Over 65536 bytes, more than a 16-bit length field can count.
		assertTrue(ser.getHlen() > 65536);

		DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(ser.getHeader(), ser.getHoffset(), ser.getHlen());
		// A size of 1800 and a last index of 1799 show the whole list came back.
		assertEquals(1800, holder.getManifestEntries().size());
		assertEquals(1799, holder.getManifestEntries().get(1799).getIndex());
	}
}
