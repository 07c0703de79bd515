package com.zenlevex.bluetooth.sdk.utils;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Byte and hex helpers. Hex is upper case with no separators.
 */
public class StrUtil {

	public static String byteArr2HexStr(byte[] data) {
		return byteArr2HexStr(data, 0, data.length);
	}

	/**
	 * Hex of data[start, end); end is exclusive.
	 */
	public static String byteArr2HexStr(byte[] data, int start, int end) {
		StringBuilder sb = new StringBuilder((end - start) * 2);
		for (int i = start; i < end; i++) {
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * The 16 bytes of the UUID, most significant first, in the order of its text form.
	 */
	public static byte[] toByte(UUID uuid) {
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array();
	}
}
