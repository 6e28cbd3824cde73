package com.zallatia.unimag.autoconfig;

/**
 * The config helper that AutoConfig picks for this manufacturer's phones; it searches as ConfigHelper does.
 */
public class MotorolaConfigHelper extends ConfigHelper {
	public MotorolaConfigHelper(String manufacturer, String model) {
		super(manufacturer, model);
	}
}
