/*
 * Left-pads text to a minimum length, for example a frame index "7" padded to 3 with "0" gives
 * "007". Text that is already long enough is returned unchanged.
 */
package com.fs.graphics.util;

public class StringPadder {
	public static String pad(String text, int length, String padding) {
		StringBuilder padded = new StringBuilder();
		while (padded.length() + text.length() < length) {
			padded.append(padding);
		}
		return padded.append(text).toString();
	}
}
