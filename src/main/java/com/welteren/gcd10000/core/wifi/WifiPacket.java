/*
 * Builds the byte frame for a WiFi search command: a 16-byte header followed by size bytes of
 * data. The header holds a fixed 4-byte marker, a 2-byte command code with its low byte first, and
 * the data size in bytes 12–15. All other header bytes are zero.
 */
package com.welteren.gcd10000.core.wifi;

import java.util.Arrays;

public class WifiPacket {
	
	public int commandCode; //命令号
	public byte[] data;	 //数据
	public int size;		 //数据大小
	
	public byte[] toBytes(){
		// A negative size or command code yields null instead of a frame.
		if(size<0||this.commandCode<0){
			return null;
		}
		// For example, size 3 gives a 19-byte buffer.
		byte[] buf = new byte[size+16];
		//初始化为0
		Arrays.fill(buf, (byte)0);
		//命令解析部分
		byte[] commandCodes = intToBytes(-16776797);
		//命令头部分
		System.arraycopy(commandCodes, 0, buf, 0, 4);
		//数据包命令码(2位，低位在前)
		buf[4] = (byte)this.commandCode;
		buf[5] = (byte)(this.commandCode>>>8);
		// With null data the size bytes are still allocated, but they stay zero and the size field
		// reads 0.
		if(null!=this.data){
			//数据大小
			byte[] dataSize = intToBytes(this.size);
			// data must hold at least size bytes, or the copy below throws.
			System.arraycopy(dataSize, 0, buf, 12, 4);
			//实际数据部分
			System.arraycopy(this.data, 0, buf, 16, this.size);
		}
		return buf;
	}
	
	/** 
	 * 将一个int类型的数据转换为一个包含四个字节数据的byte数组。 
	 */ 
	public final static byte[] intToBytes(int n) {    
		// Little-endian: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
		byte[] b = new byte[4];
		b[0] = (byte) (n);    
		n >>>= 8;    
		b[1] = (byte) (n);    
		n >>>= 8;    
		b[2] = (byte) (n);    
		n >>>= 8;    
		b[3] = (byte) (n);
		return b;    
	}

	public WifiPacket(int commandCode, byte[] data, int dataSize) {
		super();
		this.commandCode = commandCode;
		this.data = data;
		this.size = dataSize;
	}
	
	public WifiPacket() {
		super();
	}
	
	public int getCommandCode() {
		return commandCode;
	}

	public void setCommandCode(int commandCode) {
		this.commandCode = commandCode;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
