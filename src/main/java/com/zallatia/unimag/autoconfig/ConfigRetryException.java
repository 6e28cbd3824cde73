/*
 * A checked exception that holds only a message; no cause is passed.
 */
package com.zallatia.unimag.autoconfig;

public class ConfigRetryException extends Exception {
	public ConfigRetryException(String message) {
		super(message);
	}
}
