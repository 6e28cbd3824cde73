/*
 * A producer-consumer worker. Callers queue each recorded byte chunk, with its audio settings,
 * through addByteArray. Once started, the thread takes the chunks one at a time and writes each as
 * a .wav file whose name encodes those settings and a running count. The queue is unbounded, and
 * the loop ends only when the thread is interrupted; chunks still queued at that point are not
 * written.
 */
package com.zallatia.unimag.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Saves recorded chunks as wave files (16-bit mono PCM) in FileUtil's folder, on a thread of its
 * own, while saving is on.
 */
public class SaveWorker extends Thread {
	private final String manufacturer;
	private final String model;
	private volatile boolean bSaveLog = true;
	private final LinkedBlockingQueue<Object[]> chunks = new LinkedBlockingQueue<Object[]>();
	private int count = 0;

	public SaveWorker(String manufacturer, String model) {
		super("SaveWorker");
		this.manufacturer = manufacturer;
		this.model = model;
		// A daemon, so a worker blocked in take doesn't keep the process alive.
		setDaemon(true);
	}

	public void setEnableSaveLog(boolean enable) {
		bSaveLog = enable;
	}

	public void addByteArray(byte[] byteArray, int sampleRate, int bufferSize, int readBufferSize, int outputFrequency, int baudRate) {
		// While saving is off, a chunk is dropped rather than held back for later.
		if (bSaveLog) {
			chunks.add(new Object[] {byteArray, sampleRate, bufferSize, readBufferSize, outputFrequency, baudRate});
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				Object[] c = chunks.take();
				// Array slots: 0 data, 1 sample rate, 2 buffer size, 3 read buffer size, 4 output
				// frequency, 5 baud rate. Any character other than letters, digits, _, . and -
				// becomes _, so "Model X/2" turns into "Model_X_2".
				String name = String.format("%s_%s_out%d_in%d_%dbaud_buf%d_%d_%d.wav", manufacturer, model, c[4], c[1], c[5], c[2], c[3], count++)
						.replaceAll("[^A-Za-z0-9_.-]", "_");
				write(new File(FileUtil.getSaveDirectory(), name), (byte[]) c[0], (Integer) c[1]);
			}
		} catch (InterruptedException e) {
			Log.d("SaveWorker", "stopped");
		}
	}

	private static void write(File file, byte[] data, int sampleRate) {
		byte[] header = new byte[44];
		putText(header, 0, "RIFF");
		// The RIFF size counts everything after its own 8 bytes: the remaining 36 header bytes
		// plus the data.
		putInt(header, 4, 36 + data.length);
		putText(header, 8, "WAVEfmt ");
		putInt(header, 16, 16);
		putInt(header, 20, 1 | (1 << 16)); // PCM, one channel
		putInt(header, 24, sampleRate);
		// The byte rate for 16-bit mono audio is twice the sample rate: 48000 Hz gives 96000 bytes
		// a second.
		putInt(header, 28, sampleRate * 2);
		putInt(header, 32, 2 | (16 << 16)); // block align 2, 16 bits a sample
		putText(header, 36, "data");
		putInt(header, 40, data.length);
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(header);
			out.write(data);
			out.close();
		} catch (IOException e) {
			Log.w("SaveWorker", "Cannot save " + file + ": " + e);
		}
	}

	private static void putText(byte[] b, int at, String text) {
		for (int i = 0; i < text.length(); i++) {
			b[at + i] = (byte) text.charAt(i);
		}
	}

	/**
	 * Writes little-endian, as WAV requires: 16 becomes 10 00 00 00, and 1 | (1 << 16) becomes 01
	 * 00 01 00, two 16-bit fields in one call.
	 */
	private static void putInt(byte[] b, int at, int value) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (value >> (8 * i));
		}
	}
}
