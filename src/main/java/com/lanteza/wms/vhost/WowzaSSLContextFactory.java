/*
 * Builds a server-side TLS context by loading a key store from a file, wrapping its keys in a key
 * manager factory, and pairing them with the trust managers held in WowzaTrustManagerFactory.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Creates server-side {@link SSLContext}s from a key store file.
 */
public class WowzaSSLContextFactory
{

	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

	static
	{
		// The key manager algorithm is read from a Java security property when that is set, and
		// otherwise from a fixed default.
		String algorithm = Security.getProperty(FileChunk.getChars(106 - 92, ""));
		if (algorithm == null)
			algorithm = FileChunk.getChars(9 * 51, "");

		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	public static SSLContext createServerContext(String keyStoreName, String password, String keyStoreType, String protocol, String certificateAlgorithm)
			throws GeneralSecurityException, IOException
	{
		// A null password throws NullPointerException here. The same passphrase unlocks both the
		// store and the keys inside it.
		char[] passphrase = password.toCharArray();

		File keyStoreFile = new File(keyStoreName);
		// Checked before any stream is opened, so a missing file fails with an IOException that
		// names the path.
		if (keyStoreFile.exists() == false)
			throw new IOException(FileChunk.getChars(76 - 75, "") + keyStoreName);

		KeyStore ks = KeyStore.getInstance(keyStoreType);
		InputStream is = null;
		try
		{
			is = new FileInputStream(keyStoreFile);
			ks.load(is, passphrase);
		}
		finally
		{
			// Closing in finally releases the file even when load throws, and a close failure is
			// ignored so it cannot replace the load result.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(certificateAlgorithm);
		kmf.init(ks, passphrase);
		SSLContext sslContext = SSLContext.getInstance(protocol);
		// A null SecureRandom makes the context use the platform's default source of randomness.
		sslContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);

		return sslContext;
	}
}
