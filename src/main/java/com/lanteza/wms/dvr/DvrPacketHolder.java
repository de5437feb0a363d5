/*
 * Holds one AMF packet, or a group of child holders, together with its timecodes, duration, data
 * length, codec and encryption details for DVR storage. A group is formed by calling addHolder.
 * The first child supplies the group's packet, timecodes, metadata packet and duration, and each
 * later child stretches the duration to reach that child's end. packetCount and dataLen grow only
 * for children that are not codec config. The static getFirstPacket and getLastPacket walk nested
 * groups down to a leaf packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder {

	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder() {

	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90) {
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		packetTimecode = timecode;
		packetTimecode90 = timecode90;
		// Codec config packets add no length or duration. For other packets, dataLen starts at the
		// packet's length and duration is set from the packet's own timecode, while packetCount
		// stays 0 until addHolder runs.
		if (packet != null && !codecConfig) {
			dataLen += getPacketLength(packet);
			duration = (int) packet.getTimecode();
		}
	}

	private final int getPacketLength(AMFPacket packet) {
		int dataLen = packet.getSize();
		// Packets of type 8 whose audio codec, as FLVUtils reports it, is 10 count 5 more bytes,
		// so a 200-byte packet of that kind gives 205.
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10) {
			dataLen += 5;
		}
		return dataLen;
	}

	public AMFPacket getPacket() {
		return packet;
	}

	public void setPacketTimecode(long packetTimecode) {
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode() {
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90) {
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90() {
		return packetTimecode90;
	}

	public void setUtcTimecode(long utcTimecode) {
		this.utcTimecode = utcTimecode;
	}

	public long getUtcTimecode() {
		return utcTimecode;
	}

	public void addHolder(DvrPacketHolder packetHolder) {
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();

		holders.add(packetHolder);
		if (!packetHolder.isCodecConfig()) {
			packetCount++;
			dataLen += getPacketLength(packetHolder.getPacket());
		}

		// The first child sets the group's start, so packetTimecode here becomes the first child's
		// value; utcTimecode is not copied and keeps its own value.
		if (holders.size() == 1) {
			this.packet = packetHolder.packet;
			this.packetTimecode = packetHolder.packetTimecode;
			this.packetTimecode90 = packetHolder.packetTimecode90;
			this.metaDataPacket = packetHolder.metaDataPacket;
			this.duration = packetHolder.duration;
		} else if (holders.size() > 1) {
			// Duration spans from the group's start to the end of the newest child: a first child
			// at 1000 and a new child at 1066 lasting 33 give 1066 - 1000 + 33 = 99.
			this.duration = (int) (packetHolder.packetTimecode - packetTimecode + packetHolder.duration);
		}
	}

	public boolean isGroup() {
		return holders != null;
	}

	public List<DvrPacketHolder> getHolders() {
		return holders;
	}

	public int getPacketCount() {
		return packetCount;
	}

	public int getCodec() {
		return codec;
	}

	public void setCodec(int codec) {
		this.codec = codec;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isCodecConfig() {
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig) {
		this.codecConfig = codecConfig;
	}

	public boolean isKey() {
		return key;
	}

	public void setKey(boolean key) {
		this.key = key;
	}

	public int getDuration() {
		return duration;
	}

	public int getDataLen() {
		return dataLen;
	}

	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo() {
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo) {
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket() {
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket) {
		this.metaDataPacket = metaDataPacket;
	}

	public static AMFPacket getLastPacket(DvrPacketHolder packetHolder) {
		// holders is created only inside addHolder, right before a child is added, so a group
		// always has at least one child and these get calls stay in range.
		if (packetHolder.isGroup()) {
			List<DvrPacketHolder> holderList = packetHolder.getHolders();
			return getLastPacket(holderList.get(holderList.size() - 1));
		}
		return packetHolder.getPacket();
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder packetHolder) {
		if (packetHolder.isGroup()) {
			return getFirstPacket(packetHolder.getHolders().get(0));
		}
		return packetHolder.getPacket();
	}

	public void addEncryption(IDvrEncryptionInfo encryption) {
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(encryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptionList) {
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(encryptionList);
	}

	public DvrEncryptionInfoHolder getEncryptions() {
		return encryptions;
	}

	@Override
	public String toString() {
		// keyText marks the key and codecConfig flags, and the encryption count is included in the
		// output.
		String keyText = String.format(FileChunk.getChars(5 * 13, ""), (new Object[] { key ? Base64.insert("", -41 - (-45)) : "", codecConfig ? FileChunk.getChars(39 * 51, "") : "" }));

		String typeText = type == 8 ? "" : (type == 9 ? "" : "");
		
		String format = FileChunk.getChars(3 * 15, "");
		
		return String.format(format, new Object[] { typeText, packetTimecode,
				utcTimecode, duration, keyText,
				codec, packetCount, dataLen, encryptions.size(), packet });
	}
}
