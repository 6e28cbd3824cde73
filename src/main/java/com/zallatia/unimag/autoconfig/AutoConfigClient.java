package com.zallatia.unimag.autoconfig;

/**
 * Receives an auto-config run's progress and its result.
 */
public interface AutoConfigClient {
	void reportProgress(int percent);
	void reportProgress(int percent, double result, String profileName);
	/** parameter is null when auto config failed; bFromSavedFile: it was read back from the saved profile. */
	void reportConfig(ConfigParameter parameter, boolean bFromSavedFile);
}
