package com.milatro.otg.sdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Puts a card on the simulated reader: a reply file that -Dreader.replies names. */
class Card {
	static final String PHOTO = "5A".repeat(1024);
	/** Find, select and a UID: a card is on the reader. */
	static final String[] PRESENT = { "2001 00009F", "2002 000090", "2005 0000900102030405060708" };

	static void onReader(String... lines) throws Exception {
		File file = File.createTempFile("card", ".replies");
		file.deleteOnExit();
		Files.write(file.toPath(), Arrays.asList(lines));
		System.setProperty("reader.replies", file.getPath());
	}

	/** The read reply: status 90, the lengths, the 256-byte text with each value at its byte offset, and the photo. */
	static String read(String photo, Object... offsetsAndValues) {
		char[] text = new char[128];
		Arrays.fill(text, ' ');
		for (int i = 0; i < offsetsAndValues.length; i += 2) {
			String value = (String) offsetsAndValues[i + 1];
			value.getChars(0, value.length(), text, (Integer) offsetsAndValues[i] / 2);
		}
		StringBuilder hex = new StringBuilder("3010 000090010004000000");
		for (byte b : new String(text).getBytes(StandardCharsets.UTF_16LE)) {
			hex.append(String.format("%02X", b));
		}
		return hex + photo;
	}
}
