/*
 * A checked exception that DataDecoder throws when nothing decodes after the preamble.
 */
package com.zallatia.unimag.autoconfig;

public class ConfigMinorAdjustmentException extends Exception {
	public ConfigMinorAdjustmentException(String message) {
		super(message);
	}
}
