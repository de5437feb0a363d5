package com.lanteza.wms.dvr;

/**
 * Decides the encryption of a stream manager's chunks as they are played. The base delegate keeps the
 * encryption recorded with each chunk; a configured subclass (DvrEncryptionInfoDelegateFactory) may change it.
 */
public class DvrBaseEncryptionInfoDelegate
{
}
