package com.zallatia.unimag.autoconfig;

/**
 * The config helper that AutoConfig picks for this manufacturer's phones; it searches as ConfigHelper does.
 */
public class ToshibaConfigHelper extends ConfigHelper {
	public ToshibaConfigHelper(String manufacturer, String model) {
		super(manufacturer, model);
	}
}
