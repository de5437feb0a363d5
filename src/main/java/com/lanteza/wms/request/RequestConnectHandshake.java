package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

import java.util.Arrays;
import java.util.Random;

/*
 * The server side of the RTMP handshake: C0 C1 -> S0 S1 S2. C1 and S1 are 1536 bytes: a time
 * (4 bytes), a version (4 bytes) and random bytes; S2 answers C1. A client of version 0 gets its
 * C1 back as S2. A later client puts a digest into C1, and an RTMPE client a key to exchange;
 * answering those asks for keys that this code does not hold, so the server answers every client
 * as a server of version 0 does: S1 carries version 0 and S2 echoes C1.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;

	// S1: time 0, version 0, random bytes
	public static final byte[] clientHandshakeRTMPFMS3 = createServerHandshake();

	private static byte[] createServerHandshake()
	{
		byte[] handshake = new byte[HANDSHAKE_SIZE];
		new Random().nextBytes(handshake);
		Arrays.fill(handshake, 0, 8, (byte)0);
		return handshake;
	}

	// S0: the RTMP version that the client asked for in C0, plain (3) or encrypted (6)
	public static byte getServerHandshakeType(byte clientType)
	{
		return clientType == 6 ? (byte)6 : (byte)3;
	}

	// where the digest of C1 (at offset) is: bytes 8 to 11 of C1 give it, after the first 12 bytes
	public static int getClientHandshakeLocation(byte[] handshake, int offset)
	{
		int sum = 0;
		for (int i = 8; i < 12; i++)
			sum += handshake[offset + i] & 0xff;
		return offset + 12 + (sum % 728);
	}

	// S2 for a client that sent a digest at digestLocation: its C1 echoed
	public static byte[] generateServerHandshake(byte[] handshake, int offset, int digestLocation, boolean encrypted)
	{
		byte[] serverHandshake = new byte[HANDSHAKE_SIZE];
		System.arraycopy(handshake, offset, serverHandshake, 0, HANDSHAKE_SIZE);
		return serverHandshake;
	}

	// S1 for an encrypted handshake: no key is exchanged, so no cipher is set on the client
	public static byte[] generateServerHandshake(Client client, byte[] handshake, int offset, int digestLocation, boolean encrypted)
	{
		return clientHandshakeRTMPFMS3;
	}
}
