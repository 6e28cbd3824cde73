package com.zallatia.unimag.util;

import android.content.Context;

import com.zallatia.unimag.autoconfig.ConfigParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the profile that auto config chose, in the app's files.
 */
public class ConfigFileUtil {
	private static final String FILE_NAME = "unimag_autoconfig.cfg";

	public static void saveConfigToFile(Context context, ConfigParameter parameter) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)));
		try {
			out.writeObject(parameter);
		} finally {
			out.close();
		}
	}

	/** The saved profile, or null when none was saved or it cannot be read. */
	public static ConfigParameter getConfigFromSavedFile(Context context) {
		File file = new File(context.getFilesDir(), FILE_NAME);
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return (ConfigParameter) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w("ConfigFileUtil", "Cannot read the saved profile: " + e);
			return null;
		}
	}
}
