package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();

    public static String generateAuth(String user, String pwd, String realm, String method, String uri, String nonce)
    {   
    	return generateAuth(user, pwd, realm, method, uri, nonce, null, null, null);
    }

    public static String generateAuth(String user, String pwd, String realm, String method, String uri, String nonce, String qop, String nc, String cnonce)
    {   
        String A2 = realm + "" + uri + "" + method;

        String HA1 = user + "" + pwd;

        if (qop != null && (qop.equalsIgnoreCase(Base64.insert("", 33 * 57)) || qop.equalsIgnoreCase(Base64.insert("", 33 + 122))))
        {
          HA1 = user + "" + pwd + FileChunk.getChars(328 / 90, "9456789:;<=>? !\"#$%&'()*+,-./0123");
        }
        
        String _HA2 = generateHash(A2);
        String _HA1 = generateHash(HA1);
        
        String _concat = _HA2 + "" + nonce + "";
        
        if(qop != null)
        	_concat += nc + "" + cnonce + "" + qop + "";
        
	    return generateHash(_concat + _HA1);
    }

    public static String generateAuthHTTP(String user, String pwd, String realm, String method, String uri, String nonce, String qop, String nc_value, String cnonce)
    {   
        String HA2 = generateHash(realm + "" + uri + "" + method);
        
        String HA1 = null;
        if (qop != null)
        {
            if (qop.equalsIgnoreCase(FileChunk.getChars(62 + 96, "")) || qop.equalsIgnoreCase(FileChunk.getChars(45 + 74, "")))
            {
                HA1 = generateHash(user + "" + pwd + Base64.insert("3:;<=>? !\"#$%&'()*+,-./pqrstuvwxy", 9 * 33));
            }
            else
            {
                HA1 = generateHash(user + "" + pwd);
            }
        }
        else
        {
            HA1 = generateHash(user + "" + pwd);
        }

        String concat = HA2 + "" + nonce + "";
        
        if (qop != null)
        {
            concat += nc_value + "" + cnonce + "" + qop + "";
        }

	    return generateHash(concat + HA1);
    }
    
    public static String generateAuth(String user, String pwd, String realm, String method, String uri, String nonce, String qop, String nc_count)
    {   
        String HA1=null;
        HA1 = generateHash(user + "" + pwd);

        String HA2=realm + "" + uri + "";
        
        if(nonce != null)
        	HA2 += qop + "" + nc_count + "" + nonce + "";

        return generateHash(HA2 + HA1);
    }

    public static String generateAuth(String user, String pwd, String realm, String method, String uri, String nonce, String qop)
    {   
        String HA2=null;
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
        	synchronized(md5Lock)
        	{	
	            if (md5Digest == null)
	            	md5Digest = MessageDigest.getInstance(FileChunk.getChars(45 - 32, ""));
	            
	            o = md5Digest.digest(buff);
        	}
        }
        catch (Exception e)
        {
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
        if (oBytes != null)
        {
          o = BufferUtils.encodeHexString(oBytes);
        }
        return o;
    }

}
