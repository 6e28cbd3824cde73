package com.zallatia.unimag.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {
	public static boolean isSDCardPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Where auto config saves its logs and wave files. */
	public static File getSaveDirectory() {
		File dir = new File(Environment.getExternalStorageDirectory(), "uniMagAutoConfig");
		dir.mkdirs();
		return dir;
	}
}
