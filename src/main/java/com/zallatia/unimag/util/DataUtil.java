package com.zallatia.unimag.util;

public class DataUtil {
	/** 16-bit little-endian samples, as AudioRecord gives them; an odd last byte is dropped. */
	public static short[] convertByteArrayToShortArray(byte[] bytes) {
		short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) ((bytes[i * 2] & 0xff) | (bytes[i * 2 + 1] << 8));
		}
		return samples;
	}

	/** Hex bytes, bytesPerLine to a line. */
	public static String printByte(byte[] bytes, int bytesPerLine) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(String.format("%02x", bytes[i] & 0xff)).append((i + 1) % bytesPerLine == 0 ? "\n" : " ");
		}
		return sb.toString();
	}
}
