package IDTech.MSR.uniMag;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.io.File;
import java.util.Locale;

public class Common {
	/** Lower-case hex, two digits a byte: {0x02, 0x0d} gives "020d". */
	public static String getHexStringFromBytes(byte[] data) {
		StringBuilder sb = new StringBuilder();
		if (data != null) {
			for (byte b : data) {
				sb.append(String.format("%02x", b & 0xff));
			}
		}
		return sb.toString();
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static long getTimeLastMs(long beginTime) {
		return System.currentTimeMillis() - beginTime;
	}

	/** Seconds since beginTime, as text. */
	public static String getTimeInfoMs(long beginTime) {
		return getDoubleValue(getTimeLastMs(beginTime) / 1000.0);
	}

	public static String getDoubleValue(double value) {
		return String.format(Locale.US, "%.4f", value);
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/** Whether this phone records at inputFrequency and plays at outputFrequency (mono, 16 bit). */
	public static boolean checkFrequencySupported(int inputFrequency, int outputFrequency) {
		return AudioRecord.getMinBufferSize(inputFrequency, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0
				&& AudioTrack.getMinBufferSize(outputFrequency, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
	}
}
