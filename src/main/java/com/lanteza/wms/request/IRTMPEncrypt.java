package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	public void encrypt(byte[] buffer, int offset, int len);
}
