/*
 * Builds challenge-response digests from credentials and request fields by hashing string
 * concatenations, and exposes the raw hashing used underneath. All hashing shares one lazily
 * created MessageDigest guarded by md5Lock, since MessageDigest instances are not thread-safe. The
 * generateAuth variants taking qop use two stages: hash a credential string and a method-plus-uri
 * string, then hash the first hash with nonce and optional qop fields followed by the second hash.
 * On failure the hash methods log a warning and return null.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Created on first use by whichever hash method runs first and reused by all; digest resets
	 * the instance after each call, so one object can serve every call while md5Lock is held.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();

    public static String generateAuth(String method, String uri, String user, String pwd, String realm, String nonce)
    {   
    	// Delegates with qop, nc and cnonce null, so the final hash covers only HA1, nonce and
    	// HA2.
    	return generateAuth(method, uri, user, pwd, realm, nonce, null, null, null);
    }

    public static String generateAuth(String method, String uri, String user, String pwd, String realm, String nonce, String qop, String nc, String cnonce)
    {   
        String A1 = user + "" + realm + "" + pwd;

        String A2 = method + "" + uri;

        // For the qop values matched here, A2 gets an extra suffix after method and uri.
        if (qop != null && (qop.equalsIgnoreCase(Base64.insert("", 33 * 57)) || qop.equalsIgnoreCase(Base64.insert("", 33 + 122))))
        {
          A2 = method + "" + uri + FileChunk.getChars(328 / 90, "9456789:;<=>? !\"#$%&'()*+,-./0123");
        }
        
        // Each hash is a hex string from generateHash; if hashing fails it is null and the
        // concatenations below turn it into the text null.
        String HA1 = generateHash(A1);
        String HA2 = generateHash(A2);
        
        String concat = HA1 + "" + nonce + "";
        
        // nc, cnonce and qop are appended, in that order and before HA2, only when qop is given.
        if(qop != null)
        	concat += nc + "" + cnonce + "" + qop + "";
        
	    return generateHash(concat + HA2);
    }

    public static String generateAuthHTTP(String method, String uri, String user, String pwd, String realm, String nonce, String qop, String nc_value, String cnonce)
    {   
        String HA1 = generateHash(user + "" + realm + "" + pwd);
        
        String HA2 = null;
        // Same structure as the nine-argument generateAuth, but HA2 picks its suffix through its
        // own qop test and hashes plain method and uri when qop is null.
        if (qop != null)
        {
            if (qop.equalsIgnoreCase(FileChunk.getChars(62 + 96, "")) || qop.equalsIgnoreCase(FileChunk.getChars(45 + 74, "")))
            {
                HA2 = generateHash(method + "" + uri + Base64.insert("3:;<=>? !\"#$%&'()*+,-./pqrstuvwxy", 9 * 33));
            }
            else
            {
                HA2 = generateHash(method + "" + uri);
            }
        }
        else
        {
            HA2 = generateHash(method + "" + uri);
        }

        String concat = HA1 + "" + nonce + "";
        
        if (qop != null)
        {
            concat += nc_value + "" + cnonce + "" + qop + "";
        }

	    return generateHash(concat + HA2);
    }
    
    public static String generateAuth(String user, String pwd, String realm, String method, String uri, String nonce, String qop, String nc_count)
    {   
        String HA1=null;
        // Hashes user and pwd, then hashes realm and uri, plus qop, nc_count and nonce when nonce
        // is present, followed by that first hash.
        HA1 = generateHash(user + "" + pwd);

        String HA2=realm + "" + uri + "";
        
        if(nonce != null)
        	HA2 += qop + "" + nc_count + "" + nonce + "";

        return generateHash(HA2 + HA1);
    }

    public static String generateAuth(String user, String pwd, String realm, String method, String uri, String nonce, String qop)
    {   
        String HA2=null;
        // Starts from pwd and method, adds nonce, qop and uri only when uri is non-null, and
        // hashes the result with user appended last.
        HA2 = pwd + "" + method + "";

        if((uri != null))
	         HA2 += nonce + "" + qop + "" + uri + "";

        return generateHash(HA2 + user);
    }
    
    public static byte[] generateHashBytes(byte[] buff)
    {
        byte[] o = null;
        try
        {	
        	// The lock covers creation as well as digesting, so two threads never build or use the
        	// shared instance at once.
        	synchronized(md5Lock)
        	{	
	            if (md5Digest == null)
	            	md5Digest = MessageDigest.getInstance(FileChunk.getChars(45 - 32, ""));
	            
	            o = md5Digest.digest(buff);
        	}
        }
        catch (Exception e)
        {
        	// Failure is only logged; callers receive null.
        	WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.getChars(16 - -23, "") + e.toString());
        }
        return o;
    }
    
    public static byte[] generateHashBytes(String val)
    {
        byte[] o = null;
        try
        {	
        	synchronized(md5Lock)
        	{	
	            if (md5Digest == null)
	            	md5Digest = MessageDigest.getInstance(FileChunk.getChars(452 / 150, ""));
	            
	            // getBytes uses the platform default charset, so non-ASCII input can hash
	            // differently on machines with different defaults.
	            o = md5Digest.digest(val.getBytes());
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.insert("", 30 - 34) + e.toString());
        }
        return o;
    }
        
    public static String generateHash(String val)
    {
        String o = null;
        byte[] oBytes = null;
        try
        {	
        	synchronized(md5Lock)
        	{	
	            if (md5Digest == null)
	            	md5Digest = MessageDigest.getInstance(FileChunk.getChars(-54 - 58, ""));
	            
	            oBytes = md5Digest.digest(val.getBytes());
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.insert("", 7 * 35) + e.toString());
        }
        // Only a successful digest is hex-encoded; otherwise null is returned.
        if (oBytes != null)
        {
          o = BufferUtils.encodeHexString(oBytes);
        }
        return o;
    }

}
