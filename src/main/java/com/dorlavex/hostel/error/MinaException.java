/*
 * Checked exception that carries only a message string.
 */
package com.dorlavex.hostel.error;

public class MinaException extends Exception {
	public MinaException(String string) {
		super(string);
	}
}
