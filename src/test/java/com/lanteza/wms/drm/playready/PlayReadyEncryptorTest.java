/*
 * Checks that the encryptor, set up with a 16-byte content key in counter or CBC mode, returns
 * null for a chunk it cannot encrypt.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayReadyEncryptorTest
{
	// this build's cipher name is hidden, so no cipher is made and every chunk fails to encrypt
	static PlayReadyEncryptor encryptor(int algorithmId)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(new byte[16]);
		keyInfo.setAlgorithmId(algorithmId);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		encryptor.startEncrypt();
		return encryptor;
	}

	@Test
	public void counterModeChunkThatCannotBeEncryptedIsNotReturnedInTheClear()
	{
		// The 17 bytes are the whole of "plain sample data"; null, not the input bytes, is the
		// expected answer.
		assertNull(encryptor(PlayReadyKeyInfo.ALGORITHMID_CTR).encryptChunk("plain sample data".getBytes(), 0, 17));
	}

	@Test
	public void cbcChunkThatCannotBeEncryptedIsNotReturnedInTheClear()
	{
		assertNull(encryptor(PlayReadyKeyInfo.ALGORITHMID_CBC).encryptChunk("plain sample data".getBytes(), 0, 17));
	}
}
