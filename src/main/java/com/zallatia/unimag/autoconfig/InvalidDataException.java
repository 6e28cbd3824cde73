/*
 * A checked exception that carries a message only, with no cause attached.
 */
package com.zallatia.unimag.autoconfig;

public class InvalidDataException extends Exception {
	public InvalidDataException(String message) {
		super(message);
	}
}
