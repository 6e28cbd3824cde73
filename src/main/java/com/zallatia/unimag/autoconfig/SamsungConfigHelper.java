package com.zallatia.unimag.autoconfig;

/**
 * The config helper that AutoConfig picks for this manufacturer's phones; it searches as ConfigHelper does.
 */
public class SamsungConfigHelper extends ConfigHelper {
	public SamsungConfigHelper(String manufacturer, String model) {
		super(manufacturer, model);
	}
}
