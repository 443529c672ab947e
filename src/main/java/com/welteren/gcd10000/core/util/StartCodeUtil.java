/*
 * Tests whether a byte array begins with bytes 00 00 01.
 */
package com.welteren.gcd10000.core.util;

public class StartCodeUtil {

	public static boolean isStartCode(byte[] data) {
		return data[0] == 0x00 && data[1] == 0x00 && data[2] == 0x01;
	}

}
