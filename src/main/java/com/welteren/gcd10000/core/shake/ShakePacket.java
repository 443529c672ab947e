/*
 * Models a device message whose 8-byte header (version, length, main command, assist command) can
 * be written to a byte array and read back from a ByteBuffer. The other device fields are plain
 * properties, set and read through accessors, and are not part of the encoded header. The
 * constructor fills the header with the class defaults. toBytes copies those four values into
 * fixed byte ranges through PublicFunction.setLong, and parse reads the same ranges back into a
 * new instance.
 */
package com.welteren.gcd10000.core.shake;

import com.welteren.core.utils.PublicFunction;

import java.nio.ByteBuffer;

public class ShakePacket {

	/**
	 * Header defaults applied by the constructor, so a fresh packet encodes version 0, len 0, main
	 * command 0x02 and assist command 0x5B.
	 */
	public static final int DEFAULT_VERSION = 0;
	public static final int DEFAULT_LEN = 0;
	public static final byte DEFAULT_MAIN_CMD = 0x02;
	public static final byte DEFAULT_ASSIST_CMD = 0x5B;

	/**
	 * Header values are held as ints but encoded in 4, 2, 1 and 1 bytes. parse masks the last
	 * three, so after parsing len lies in 0..65535 and each command in 0..255.
	 */
	private int version;
	private int len;
	private int mainCmd;
	private int assistCmd;

	private int devType;
	private byte devChan;
	private byte autoReg;
	private byte regInterval;
	private byte padding1;
	
	private byte devMac;
	private byte padding2;

	private byte devIp;
	private byte devMask;
	private byte devGateway;
	private byte devManHost;
	
	private int detectPort;
	private int manHostPort; //管理服务端口
	private int cmdPort;     //命令端口
	private int mediaPort;   //媒体端口
	
	private int reserveFirst;
	private int reserveSecond;
	
	/**
	 * The char fields carry unsigned 16-bit values, 0..65535.
	 */
	private char deviceVersion;
	
	private char rtspFromP2P;
	private char hwReserved;
	private int validMask;
	private int validMask2;

	/**
	 * parse builds its result through this constructor and then overwrites all four header fields,
	 * so the defaults only survive in packets created directly.
	 */
	public ShakePacket() {
		setVersion(DEFAULT_VERSION);
		setLen(DEFAULT_LEN);
		setMainCmd(DEFAULT_MAIN_CMD);
		setAssistCmd(DEFAULT_ASSIST_CMD);
	}

	/**
	 * Allocates exactly 8 bytes and passes PublicFunction.setLong inclusive start and end indexes
	 * (0-3, 4-5, 6 and 7), matching the offsets parse reads; only the header fields are written.
	 */
	public static byte[] toBytes(ShakePacket shakePacket) {
		byte[] bytes = new byte[8];

		PublicFunction.setLong(bytes, shakePacket.getVersion(), 0, 3);
		PublicFunction.setLong(bytes, shakePacket.getLen(), 4, 5);
		PublicFunction.setLong(bytes, shakePacket.getMainCmd(), 6, 6);
		PublicFunction.setLong(bytes, shakePacket.getAssistCmd(), 7, 7);
		return bytes;
	}

	/**
	 * Reads the header as toBytes writes it (version 0-3, len 4-5, mainCmd 6, assistCmd 7). The
	 * reads use absolute indexes, so the buffer's position is left as it was; bb must hold at
	 * least 8 bytes. Values follow bb's byte order.
	 */
	public static ShakePacket parse(ByteBuffer bb){
		ShakePacket packet = new ShakePacket();
		packet.setVersion(bb.getInt(0));
		// getShort is signed, so the mask makes the length unsigned: a stored 0xFFFE reads as -2
		// and becomes 65534.
		packet.setLen(bb.getShort(4) & 0xFFFF);
		// The same applies to single bytes: 0x90 reads as -112 and the mask turns it into 144.
		packet.setMainCmd(bb.get(6) & 0xFF);
		packet.setAssistCmd(bb.get(7) & 0xFF);
		return packet;
	}
	
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public int getMainCmd() {
		return mainCmd;
	}

	public void setMainCmd(int mainCmd) {
		this.mainCmd = mainCmd;
	}

	public int getAssistCmd() {
		return assistCmd;
	}

	public void setAssistCmd(int assistCmd) {
		this.assistCmd = assistCmd;
	}

	public int getDevType() {
		return devType;
	}

	public void setDevType(int devType) {
		this.devType = devType;
	}

	public byte getDevChan() {
		return devChan;
	}

	public void setDevChan(byte devChan) {
		this.devChan = devChan;
	}

	public byte getAutoReg() {
		return autoReg;
	}

	public void setAutoReg(byte autoReg) {
		this.autoReg = autoReg;
	}

	public byte getRegInterval() {
		return regInterval;
	}

	public void setRegInterval(byte regInterval) {
		this.regInterval = regInterval;
	}

	public byte getPadding1() {
		return padding1;
	}

	public void setPadding1(byte padding1) {
		this.padding1 = padding1;
	}

	public byte getDevMac() {
		return devMac;
	}

	public void setDevMac(byte devMac) {
		this.devMac = devMac;
	}

	public byte getPadding2() {
		return padding2;
	}

	public void setPadding2(byte padding2) {
		this.padding2 = padding2;
	}

	public byte getDevIp() {
		return devIp;
	}

	public void setDevIp(byte devIp) {
		this.devIp = devIp;
	}

	public byte getDevMask() {
		return devMask;
	}

	public void setDevMask(byte devMask) {
		this.devMask = devMask;
	}

	public byte getDevGateway() {
		return devGateway;
	}

	public void setDevGateway(byte devGateway) {
		this.devGateway = devGateway;
	}

	public byte getDevManHost() {
		return devManHost;
	}

	public void setDevManHost(byte devManHost) {
		this.devManHost = devManHost;
	}

	public int getDetectPort() {
		return detectPort;
	}

	public void setDetectPort(int detectPort) {
		this.detectPort = detectPort;
	}

	public int getManHostPort() {
		return manHostPort;
	}

	public void setManHostPort(int manHostPort) {
		this.manHostPort = manHostPort;
	}

	public int getCmdPort() {
		return cmdPort;
	}

	public void setCmdPort(int cmdPort) {
		this.cmdPort = cmdPort;
	}

	public int getMediaPort() {
		return mediaPort;
	}

	public void setMediaPort(int mediaPort) {
		this.mediaPort = mediaPort;
	}

	public int getReserveFirst() {
		return reserveFirst;
	}

	public void setReserveFirst(int reserveFirst) {
		this.reserveFirst = reserveFirst;
	}

	public int getReserveSecond() {
		return reserveSecond;
	}

	public void setReserveSecond(int reserveSecond) {
		this.reserveSecond = reserveSecond;
	}

	public char getDeviceVersion() {
		return deviceVersion;
	}

	public void setDeviceVersion(char deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	/**
	 * This pair and the next read and write rtspFromP2P and hwReserved under the names P2pUuid and
	 * Reserved.
	 */
	public char getP2pUuid() {
		return rtspFromP2P;
	}

	public void setP2pUuid(char rtspFromP2P) {
		this.rtspFromP2P = rtspFromP2P;
	}

	public char getReserved() {
		return hwReserved;
	}

	public void setReserved(char hwReserved) {
		this.hwReserved = hwReserved;
	}

	public int getValidMask() {
		return validMask;
	}

	public void setValidMask(int validMask) {
		this.validMask = validMask;
	}

	public int getValidMask2() {
		return validMask2;
	}

	public void setValidMask2(int validMask2) {
		this.validMask2 = validMask2;
	}
}
