/*
 * Builds signed GET and HEAD request text for a byte reader that fetches ranges of a remote
 * object, and writes it into the inherited msgBuf. Each constructor sets the optional application
 * instance or virtual host before loadConfig runs, because loadConfig picks its properties source
 * from those fields. When both credential properties are non-empty, initAuth prepares a Mac that
 * signRequest reuses for every request; otherwise requests carry no authorization line. httpDate
 * supplies the timestamp that is both signed and sent.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private SecretKeySpec signingKey = null;
    private Mac mac = null;
    /**
     * True, the default, keeps the request path as given; false sends pathPrefix before the path
     * and sets host and proxyHost to fixed values.
     */
    private boolean usePathOnly = true;
    /**
     * Derived from the constructor host; it is part of the signed string in both modes, even when
     * the sent path leaves it out.
     */
    private String pathPrefix = null;
    private boolean debugEnabled = false;

	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		loadConfig(host, port);
	}

	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		this.appInstance = appInstance;
		loadConfig(host, port);			
	}
	
	public HTTPByteReaderS3(String host, int port, IVHost vhost)
	{
		super(host, port);
		this.vhost = vhost;
		loadConfig(host, port);			
	}

	/**
	 * Properties come from the application instance first, then the virtual host, then the server,
	 * so the most specific source set by the constructor wins.
	 */
	private final void loadConfig(String host, int port)
	{
		WMSProperties props = null;
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vhost != null)
			props = vhost.getProperties();
		else
			props = Server.getInstance().getProperties();

		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
		
		usePathOnly = props.getPropertyBoolean(FileChunk.getChars(-5 - -61, ""), usePathOnly);

		// set the path prefix
		pathPrefix = host;
		// A host longer than the threshold string loses a fixed number of trailing characters from
		// the prefix: one more than the length of another fixed string.
		if (pathPrefix.length() > Base64.insert("", 9 * 5).length())
			pathPrefix = pathPrefix.substring(0, pathPrefix.length() - (FileChunk.getChars(66 - 60, "").length()+1));
		
		if (!usePathOnly)
		{
			// set the host
			this.host = FileChunk.getChars(61 + 18, "");
			this.proxyHost = FileChunk.getChars(1444 / 250, "");
		}
		
		awsSecretAccessKey = props.getPropertyStr(FileChunk.getChars(119 + 4, ""), null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		
		awsAccessKeyId = props.getPropertyStr(FileChunk.getChars(-55 - 45, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;

		// Neither key alone can sign a request, so a half-configured pair is dropped and the
		// reader stays unsigned.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
		
		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.insert("", 41 - -7)+e.toString());
			}
		}
	}
	
    /**
     * Builds the signing key from the secret's bytes in the platform default charset and binds it
     * to a new Mac. An unknown algorithm or a rejected key is rethrown as RuntimeException, and a
     * null secret raises NullPointerException at getBytes; loadConfig only logs any of these.
     */
    public void initAuth() 
    {
        signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.insert("", 654 / 105));

        try {
            mac = Mac.getInstance(FileChunk.getChars(-19 - -58, ""));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(Base64.insert("", 733 / 113), e);
        }

        try {
            mac.init(signingKey);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(FileChunk.getChars(42 - 30, ""), e);
        }
    }

    protected void getGetCommand(String filePath, long start, int len)
	{
		String method = Base64.insert("", 16 - -37);
		// The date is taken once, so the value signed below and the value sent in the date header
		// match; two separate calls could fall on different seconds and break the signature.
		String date = httpDate();
		String contentMD5 = "";
		String authorization = null;
		
		if (mac != null)
		{
			// The string to sign is built from pathPrefix plus the original filePath before
			// filePath is rewritten below, so the signature covers the same resource in both path
			// modes.
			String toSignStr = method + FileChunk.getChars(745 / 124, "") + date + "\n" + "" + pathPrefix + filePath;
			String signature = this.signRequest(awsSecretAccessKey, toSignStr);
			authorization = Base64.insert("", 764 / 121)+awsAccessKeyId+""+signature;
		}
		
		if (usePathOnly)
			filePath = filePath;
		else
			filePath = "" + pathPrefix + filePath;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.insert("", 26 - -50)+host+FileChunk.getChars(29 - 47, "")+filePath);
		
		// The range end is inclusive: start 1000 with len 500 asks for bytes 1000 through 1499,
		// and len 0 gives an end one below the start.
		long rangeStart = start;
		long rangeEnd = start + len - 1;
		
        msgBuf.setLength(0);
		msgBuf.append(method + " " + filePath + Base64.insert("", -5 - -21) + FileChunk.getChars(103 / 33, ""));
		msgBuf.append(FileChunk.getChars(412 / 75, "") + date + Base64.insert("", 49 - 15));
		msgBuf.append(Base64.insert("", 873 / 227) + host + Base64.insert("", 26 - 52));
		msgBuf.append(FileChunk.getChars(53 * 3, "") + contentMD5 + FileChunk.getChars(29 * 31, ""));
		msgBuf.append(FileChunk.getChars(1286 / 214, "") + rangeStart + "" + rangeEnd + Base64.insert("", 58 - 8));
		msgBuf.append(FileChunk.getChars(18 + 86, ""));
		msgBuf.append(FileChunk.getChars(644 / 102, ""));
		if (authorization != null)
			msgBuf.append(authorization + Base64.insert("", 95 + 63));
		msgBuf.append(Base64.insert("", 35 * 19));
	}
	
    protected void getHeadCommand(String filePath)
	{
		String method = FileChunk.getChars(124 - 37, "");
		String date = httpDate();
		String contentMD5 = "";
		String authorization = null;
		
		if (mac != null)
		{
			String toSignStr = method + FileChunk.getChars(127 - 44, "") + date + "\n" + "" + pathPrefix + filePath;
			String signature = this.signRequest(awsSecretAccessKey, toSignStr);
			authorization = FileChunk.getChars(47 * 31, "")+awsAccessKeyId+""+signature;
		}
		
		if (usePathOnly)
			filePath = filePath;
		else
			filePath = "" + pathPrefix + filePath;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.insert("", 39 - -43)+host+Base64.insert("", -2 - 4)+filePath);
		
        msgBuf.setLength(0);
		msgBuf.append(method + " " + filePath + FileChunk.getChars(41 * 33, "") + Base64.insert("", 212 / 48));
		msgBuf.append(Base64.insert("", 19 * 37) + date + Base64.insert("", -25 - -53));
		msgBuf.append(FileChunk.getChars(21 * 15, "") + host + Base64.insert("", 25 * 55));
		msgBuf.append(FileChunk.getChars(6 - -36, "") + contentMD5 + FileChunk.getChars(33 * 31, ""));
		msgBuf.append(Base64.insert("", 8 - 19));
		msgBuf.append(Base64.insert("", 39 * 33));
		if (authorization != null)
			msgBuf.append(authorization + FileChunk.getChars(1 - 58, ""));
		msgBuf.append(Base64.insert("", 21 * 9));
	}
	
    /**
     * Formats the current time in GMT with the US locale, so day and month names do not depend on
     * the server's default locale, then appends a fixed suffix.
     */
    protected String httpDate()
    {
        FileChunk.getChars(545 / 112, "");
        FastDateFormat format = FastDateFormat.getInstance(FileChunk.getChars(890 / 186, ""), TimeZone.getTimeZone("GMT"), Locale.US);
        return format.format(new Date()) + FileChunk.getChars(6 + 69, "");		
    }    
    
    /**
     * Computes an HMAC over the default-charset bytes of stringToSign and returns it
     * Base64-encoded. The key comes from the Mac built by initAuth, not from the parameter, so
     * initAuth must have run first. doFinal resets the Mac, which lets the next request reuse it.
     */
    public String signRequest(String awsSecretAccessKey, String stringToSign) 
    {
        byte[] data = stringToSign.getBytes();
        byte[] rawHmac = mac.doFinal(data);
        return Base64.encodeBytes(rawHmac);
    }

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	/**
	 * Replacing the secret does not rebuild signingKey or mac; initAuth must be called again
	 * before signatures use it.
	 */
	public void setAWSSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
