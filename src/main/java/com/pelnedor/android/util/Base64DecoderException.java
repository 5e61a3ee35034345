/*
 * Checked exception that carries a message and its underlying cause.
 */
package com.pelnedor.android.util;

public class Base64DecoderException extends Exception {

	public Base64DecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
