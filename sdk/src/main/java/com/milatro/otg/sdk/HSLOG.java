package com.milatro.otg.sdk;

import android.util.Log;

public class HSLOG {
	public static void ADDLog(String tag, byte[] data) {
		ADDLog(tag, data, data == null ? 0 : data.length);
	}

	/** Logs the first len bytes of a frame as hex; a null frame (a failed exchange) logs nothing after the tag. */
	public static void ADDLog(String tag, byte[] data, int len) {
		StringBuilder hex = new StringBuilder(tag);
		for (int i = 0; data != null && i < len; i++) {
			hex.append(String.format("%02X ", data[i]));
		}
		Log.d("HSLOG", hex.toString());
	}
}
