package com.lanteza.wms.dvr;

/**
 * The encryption of a DVR store's chunks: type 1 Cupertino (CupertinoEncInfo), type 2 PlayReady (PlayReadyKeyInfo).
 * serialize() writes version, type, then the type's own fields, as DvrEncryptionInfoFactory.deserialize reads them.
 */
public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	/**
	 * serializeData needs getSerializeSize bytes free from pos onward.
	 */
	public int serialize(byte[] serializeData, int pos);
	public Object clone() throws CloneNotSupportedException;
}
