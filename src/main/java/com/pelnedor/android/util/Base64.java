/*
 * Decodes Base64 text with the platform decoder, turning its IllegalArgumentException on bad input
 * into a checked Base64DecoderException.
 */
package com.pelnedor.android.util;

public final class Base64 {

	private Base64() {}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException("Bad Base64 input", e);
		}
	}
}
