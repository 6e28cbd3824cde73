/*
 * Keeps one shared append-mode log writer behind static synchronized methods, plus a conversion
 * from an XML profile struct to a ConfigParameter. Lines reach the file only once createLogFile
 * has opened it and setEnableSaveLog(true) has been called, in either order. After closeLogFile,
 * nothing is written until the next createLogFile.
 */
package com.zallatia.unimag.util;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;

import com.zallatia.unimag.autoconfig.ConfigParameter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Auto config's log file (written only while saving is on, between createLogFile and
 * closeLogFile), and the profile conversion.
 */
public class CommUtil {
	private static final String LOG_TAG = "CommUtil";
	private static boolean bSaveLog = false;
	private static FileWriter logWriter = null;

	/**
	 * Closes any earlier writer first, so repeated calls leave just one open. The file in the
	 * app's files directory is appended to, not truncated. If opening fails, the writer stays null
	 * and later writes are quietly skipped.
	 */
	public static synchronized void createLogFile(Context context) {
		closeLogFile();
		try {
			logWriter = new FileWriter(new File(context.getFilesDir(), "AutoConfigLog.txt"), true);
		} catch (IOException e) {
			Log.w(LOG_TAG, "Cannot create the log file: " + e);
		}
	}

	public static void setEnableSaveLog(boolean enable) {
		bSaveLog = enable;
	}

	public static void WriteLogIntoFile(String message) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
		// keeps the digits ASCII whatever the device language is.
		WriteCleanLogIntoFile(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message);
	}

	/** Writes the line as it is, without a time. */
	public static synchronized void WriteCleanLogIntoFile(String message) {
		if (bSaveLog && logWriter != null) {
			try {
				logWriter.write(message + "\n");
				// Flushed after every line, so the file holds everything written before a crash.
				logWriter.flush();
			} catch (IOException e) {
				Log.w(LOG_TAG, "Cannot write the log file: " + e);
			}
		}
	}

	public static synchronized void closeLogFile() {
		if (logWriter != null) {
			try {
				logWriter.close();
			} catch (IOException e) {
				Log.w(LOG_TAG, "Cannot close the log file: " + e);
			}
			logWriter = null;
		}
	}

	/** The profile as an auto-config parameter named profileName. */
	public static ConfigParameter getConfigParameterFromStruct(String manufacturer, String profileName, StructConfigParameters s) {
		// The start/end thresholds and amplitudeBase are not copied, so they keep
		// ConfigParameter's defaults. profileName takes the model's place in toString.
		ConfigParameter p = new ConfigParameter(manufacturer, profileName);
		p.setOutputFrequency(s.getFrequenceOutput());
		p.setInputFrequency(s.getFrequenceInput());
		p.setOutputWaveDirection(s.getDirectionOutputWave());
		p.setInputWaveDirection(s.getWaveDirection());
		p.setBaudRate(s.getBaudRate());
		p.setDataHighThreshold(s.gethighThreshold());
		p.setDataLowThreshold(s.getlowThreshold());
		p.setMaxSampleCount(s.getMax());
		p.setMinSampleCount(s.getMin());
		p.setPreambleFactor(s.getPreAmbleFactor());
		p.setAudioRecordBufferSize(s.getRecordBufferSize());
		p.setReadBufferSize(s.getRecordReadBufferSize());
		p.setShuttleChannel(s.getShuttleChannel());
		return p;
	}
}
