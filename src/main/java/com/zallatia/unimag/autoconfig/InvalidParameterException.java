/*
 * A checked exception that carries a message only, with no cause attached.
 */
package com.zallatia.unimag.autoconfig;

public class InvalidParameterException extends Exception {
	public InvalidParameterException(String message) {
		super(message);
	}
}
