/*
 * Owns the CommandManage and DataManage pair and runs two audio threads whose loops share state
 * through volatile fields. bAudioRunning keeps both loops alive, bPowerOn switches the play loop
 * between the power tone and silence, and toReader holds encoded commands that are played ahead of
 * the tone. startAudio must run before commands are sent, because sendToReader drops commands
 * while no profile is set. During auto config, AutoConfigSetParameters swaps the profile and
 * parser for each candidate, and record also feeds the candidate's waveform parser.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKToolsHelper;
import IDTech.MSR.uniMag.UniMagTools.wavParser;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.WaveformParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The reader's audio link. The phone powers the reader with a tone on the audio output (an
 * AudioTrack at the profile's output frequency) and plays commands there; a background thread
 * records the reader (an AudioRecord at the profile's input frequency) and hands each buffer to
 * wavParser, whose decoded bytes come back through ProcessCommandReturn to DataManage.
 */
public class uniMagReaderHelper implements uniMagSDKToolsHelper {
	private static final String TAG = "uniMagReaderHelper";
	/** How long the power tone stops when the reader is restarted. */
	public static final int POWER_CYCLE_MS = 300;
	/** The power tone stays under the parsers' thresholds, so it is never taken for data. */
	private static final short POWER_TONE_AMPLITUDE = 2000;
	/**
	 * One tone chunk lasts 20 ms. At 48000 Hz that is 960 samples holding four sine periods, which
	 * makes a 200 Hz tone that repeats without a jump between chunks.
	 */
	private static final int PLAY_CHUNK_MS = 20;

	private final Context myContext;
	private final uniMagReaderMsg myCallback;
	private final boolean bCommandToConnect;
	private final CommandManage myCM;
	private final DataManage myDM;

	/**
	 * setParser replaces the parser and the profile together, and the record thread picks them up
	 * at its next buffer.
	 */
	private volatile StructConfigParameters myProfile = null;
	private volatile wavParser myWavParser = null;
	private volatile boolean bAudioRunning = false;
	private volatile boolean bPowerOn = false;
	private Thread playThread = null;
	private Thread recordThread = null;
	/**
	 * Encoded commands waiting to play; cancelSendToReader and stopAudio empty it.
	 */
	private final ConcurrentLinkedQueue<short[]> toReader = new ConcurrentLinkedQueue<short[]>();
	/**
	 * Touched only by the record thread. It remembers whether the last buffer was loud, so the
	 * processing-card-data callback fires once, at the start of a loud stretch.
	 */
	private boolean bSwipeAudio = false;

	private boolean bVerboseLog = false;
	private volatile boolean bSaveLog = false;
	private final Object logLock = new Object();

	private volatile boolean bAutoConfigRunning = false;
	private autoConfigMsg myAutoConfigMsgReceiver = null;
	private volatile WaveformParser myWaveformParser = null;

	public uniMagReaderHelper(Context context, uniMagReaderMsg callback, boolean commandToConnect) {
		myContext = context;
		myCallback = callback;
		bCommandToConnect = commandToConnect;
		// Clears the static shared state, so a new helper starts disconnected with no pending
		// command.
		StateMachine.reset();
		myCM = new CommandManage(this, callback);
		myDM = new DataManage(this, callback);
	}

	public CommandManage getCommandManage() {
		return myCM;
	}

	public boolean isCommandToConnectEnabled() {
		return bCommandToConnect;
	}

	// ---- audio ----

	/** (Re)starts the audio link with this profile; the reader is powered once setPowerOn(true). */
	public synchronized void startAudio(final StructConfigParameters profile) {
		// Joins the previous threads first, so only one play/record pair runs at a time.
		stopAudio();
		setParser(profile);

		int outRate = profile.getFrequenceOutput();
		// The buffer size is in bytes and at least outRate / 10: at 48000 Hz that is 4800 bytes,
		// or 2400 samples, 50 ms.
		final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, outRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioTrack.getMinBufferSize(outRate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT), outRate / 10), AudioTrack.MODE_STREAM);
		int inRate = profile.getFrequenceInput();
		int source = profile.getUseVoiceRecognition() == 1 ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC;
		final AudioRecord record = new AudioRecord(source, inRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(AudioRecord.getMinBufferSize(inRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
						profile.getRecordBufferSize()));
		// Set before the threads start; otherwise both loops would exit on their first check.
		bAudioRunning = true;
		track.play();
		record.startRecording();
		playThread = new Thread("uniMagPlay") {
			public void run() {
				play(track);
			}
		};
		recordThread = new Thread("uniMagRecord") {
			public void run() {
				// The read size is the profile's byte count halved into samples; Math.max keeps it
				// at 1 or more when that count is 0 or 1.
				record(record, Math.max(1, profile.getRecordReadBufferSize() / 2));
			}
		};
		playThread.start();
		recordThread.start();
		ShowVerboseLogInto(TAG, "Audio started: " + profile);
	}

	/** The parser for the reader's replies, set from the profile. */
	private void setParser(StructConfigParameters profile) {
		wavParser parser = new wavParser();
		parser.setMsgReceiver(this);
		parser.setFrequenceAudio(profile.getFrequenceInput());
		parser.setParserSwitch(profile.getWaveDirection());
		parser.sethighThreshold(profile.gethighThreshold());
		parser.setlowThreshold(profile.getlowThreshold());
		parser.setMin(profile.getMin());
		parser.setMax(profile.getMax());
		parser.setSampleRate(profile.getFrequenceInput());
		parser.setBaudRate(profile.getBaudRate());
		parser.setPreAmbleFactor(profile.getPreAmbleFactor());
		// A parser created later picks up the current log setting here; setSaveLogEnable updates
		// the one already running.
		parser.setSaveLogEnable(bSaveLog);
		parser.setSaveLogFilePath(myContext.getFilesDir().getAbsolutePath());
		myWavParser = parser;
		myProfile = profile;
	}

	public synchronized void stopAudio() {
		// Clearing the flags makes both loops leave after their current chunk or buffer, and each
		// thread stops and releases its own audio object. join is bounded at 2 s and skips the
		// calling thread, because a thread cannot join itself.
		bAudioRunning = false;
		// Power stays off after a restart until setPowerOn(true), which connectUnimag calls.
		bPowerOn = false;
		toReader.clear();
		for (Thread t : new Thread[] {playThread, recordThread}) {
			if (t != null && t != Thread.currentThread()) {
				try {
					t.join(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		playThread = null;
		recordThread = null;
	}

	public void setPowerOn(boolean on) {
		bPowerOn = on;
	}

	public int getBaudRate() {
		// Falls back to 9600 before any profile is set, the same as the profile default.
		return myProfile == null ? 9600 : myProfile.getBaudRate();
	}

	/** Plays a command; direction -1 uses the profile's output wave direction. */
	public void sendToReader(byte[] command, int direction) {
		// Before startAudio has set a profile, commands are dropped without notice.
		if (myProfile == null) {
			return;
		}
		WriteLogIntoFile("Send command " + Common.getHexStringFromBytes(command));
		// Sending powers the reader, so the tone carries on after the command has played.
		bPowerOn = true;
		toReader.add(CommandManage.encodeMessage(command, myProfile.getFrequenceOutput(), myProfile.getBaudRate(),
				direction < 0 ? myProfile.getDirectionOutputWave() : direction));
	}

	public void cancelSendToReader() {
		toReader.clear();
	}

	/**
	 * Each pass writes one chunk: a queued command first, otherwise the tone or silence. It then
	 * sleeps for the chunk's playing time. A 5-byte command at 48000 Hz and 9600 baud has 329
	 * slots of 5 samples, 1645 samples in all, so it sleeps about 34 ms.
	 */
	private void play(AudioTrack track) {
		int rate = track.getSampleRate();
		short[] tone = new short[rate * PLAY_CHUNK_MS / 1000];
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (short) (POWER_TONE_AMPLITUDE * Math.sin(2 * Math.PI * i * 4 / tone.length));
		}
		short[] silence = new short[tone.length];
		while (bAudioRunning) {
			short[] samples = toReader.poll();
			if (samples == null) {
				samples = bPowerOn ? tone : silence;
			}
			byte[] bytes = toBytes(samples, samples.length);
			track.write(bytes, 0, bytes.length);
			sleep(samples.length * 1000L / rate);
		}
		track.stop();
		track.release();
	}

	private void record(AudioRecord record, int readSize) {
		short[] buffer = new short[readSize];
		byte[] previous = null;
		boolean replyQueued = false;
		while (bAudioRunning) {
			// A zero or negative result means nothing usable was read; the loop waits 10 ms and
			// reads again.
			int n = record.read(buffer, 0, readSize);
			if (n <= 0) {
				sleep(10);
				continue;
			}
			// The profile is read once per buffer, so a swap made by setParser never splits a
			// buffer.
			StructConfigParameters profile = myProfile;
			boolean loud = false;
			// The scan stops at the first out-of-range sample. The 2000-amplitude power tone stays
			// inside the default ±4000 bounds.
			for (int i = 0; i < n && !loud; i++) {
				loud = buffer[i] > profile.gethighThreshold() || buffer[i] < profile.getlowThreshold();
			}
			// a swipe's audio begins while the card read is armed
			if (loud && !bSwipeAudio && StateMachine.commandID == 8) {
				myCallback.onReceiveMsgProcessingCardData();
			}
			bSwipeAudio = loud;
			myWavParser.wavDataParser(buffer, n);

			// while auto config waits for a reply, its waveform goes to the analysis too: the
			// buffers from the one before the reply to the first quiet one after it are queued,
			// and parsed together once the reply is whole
			WaveformParser waveformParser = myWaveformParser;
			if (bAutoConfigRunning && waveformParser != null && WaveformAnalyze.needAnalyze) {
				// With quiet Q1, loud L1 and L2, then quiet Q2, the queue gets Q1 and L1 at L1, L2
				// at L2, and Q2 at Q2, after which parseData runs. The sizes passed in are bytes:
				// 16-bit mono frames times two.
				byte[] bytes = toBytes(buffer, n);
				int rate = record.getSampleRate();
				if (loud && !replyQueued && previous != null) {
					waveformParser.addByteArray(previous, rate, record.getBufferSizeInFrames() * 2, readSize * 2);
				}
				if (loud || replyQueued) {
					waveformParser.addByteArray(bytes, rate, record.getBufferSizeInFrames() * 2, readSize * 2);
				}
				if (!loud && replyQueued) {
					try {
						waveformParser.parseData();
					} catch (Exception e) {
						// no preamble in this reply
					}
				}
				replyQueued = loud;
				previous = bytes;
			}
		}
		record.stop();
		record.release();
	}

	/** The first n samples as 16-bit little-endian bytes, as AudioTrack and AudioRecord take them. */
	private static byte[] toBytes(short[] samples, int n) {
		// Little-endian: the sample -2 (0xfffe) becomes the bytes fe ff.
		byte[] bytes = new byte[n * 2];
		for (int i = 0; i < n; i++) {
			bytes[i * 2] = (byte) samples[i];
			bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
		}
		return bytes;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- what wavParser, DataManage and TimerManageAll call ----

	@Override
	public void ProcessCommandReturn(byte[] data) {
		myDM.ProcessCommandResult(data, false);
	}

	public void setVerboseLoggingEnable(boolean enable) {
		bVerboseLog = enable;
	}

	public void setSaveLogEnable(boolean enable) {
		bSaveLog = enable;
		// Changes the running parser at once.
		if (myWavParser != null) {
			myWavParser.setSaveLogEnable(enable);
		}
	}

	public boolean getSaveLogEnable() {
		return bSaveLog;
	}

	public void ShowVerboseLogInto(String tag, String message) {
		if (bVerboseLog) {
			Log.d(tag, message);
		}
	}

	/** Appends the line to today's log file (Log_yyyyMMdd.txt in the app's files) when saving is on. */
	@Override
	public void WriteLogIntoFile(String message) {
		// The check runs before the lock, so disabled logging never waits on it.
		if (!bSaveLog) {
			return;
		}
		// Serializes appends made from the play, record and caller threads.
		synchronized (logLock) {
			Date now = new Date();
			// The name is built for each line, so logging across midnight moves to the next day's
			// file.
			File file = new File(myContext.getFilesDir(), "Log_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".txt");
			try {
				// The file is opened in append mode for each line; on IOException the line is lost
				// and only a warning is logged.
				FileWriter writer = new FileWriter(file, true);
				writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + message + "\n");
				writer.close();
			} catch (IOException e) {
				Log.w(TAG, "Cannot write the log: " + e);
			}
		}
	}

	public void setConnected() {
		// The command timer stops before the app is told it is connected, so no timeout is
		// reported after the connect.
		myCM.getTimer().stopTimer();
		WriteLogIntoFile("Connected, unit " + StateMachine.uniMagUnit);
		myCallback.onReceiveMsgConnected();
	}

	public byte getShuttleChannel() {
		return myProfile == null ? 0x30 : myProfile.getShuttleChannel();
	}

	public void sendCommandSetBaudRate() {
		myCM.sendCommandSetBaudRate(true);
	}

	public void cancelCommandSetBaudRate() {
		// Acts only while a set-baud-rate command (2, or 30 during auto config) is pending; any
		// other pending command is left alone.
		if (StateMachine.commandID == 2 || StateMachine.commandID == 30) {
			myCM.cancelSendCommand();
			myCM.getTimer().stopTimer();
		}
	}

	public void toConnect() {
		myCM.connectUnimag(true);
	}

	/** The pending command got its reply: its timer stops. */
	public void ReceiveCommandReturn() {
		myCM.getTimer().stopTimer();
	}

	public void setSwipedOkCard() {
		myCM.stopSwipeCard();
	}

	// ---- auto config ----

	public void setAutoConfigRunning(boolean running) {
		bAutoConfigRunning = running;
		if (!running) {
			// Dropping the waveform parser stops record from queuing buffers for it.
			myWaveformParser = null;
		}
	}

	public boolean getAutoConfigRunning() {
		return bAutoConfigRunning;
	}

	public void setAutoConfigMsgReceiver(autoConfigMsg receiver) {
		myAutoConfigMsgReceiver = receiver;
	}

	/** Applies an auto-config candidate to the audio in and out. */
	public void AutoConfigSetParameters(ConfigParameter parameter) {
		WaveformAnalyze.setConfigParameter(parameter);
		StructConfigParameters profile = WaveformAnalyze.getStructConfigParameters();
		try {
			// If creation fails, the waveform parser set for an earlier candidate, if any, stays
			// in place.
			WaveformParser waveformParser = new WaveformParser(Build.MANUFACTURER, Build.MODEL, parameter);
			waveformParser.setEnableSaveLog(bSaveLog);
			myWaveformParser = waveformParser;
		} catch (Exception e) {
			Log.w(TAG, "No waveform parser: " + e);
		}
		StructConfigParameters current = myProfile;
		// bAudioRunning is checked first, so current is read only while it is set. With the same
		// frequencies, only the parser and profile change; a candidate recording at 44100 Hz while
		// 48000 Hz runs restarts the audio.
		if (bAudioRunning && current.getFrequenceInput() == profile.getFrequenceInput()
				&& current.getFrequenceOutput() == profile.getFrequenceOutput()) {
			setParser(profile);
		} else {
			startAudio(profile);
		}
		// Needed after either path, because startAudio's stopAudio clears bPowerOn.
		bPowerOn = true;
	}

	public void AutoConfigMsgCommandResult(int commandID, byte[] result) {
		// With no receiver set, command results and timeouts are dropped.
		if (myAutoConfigMsgReceiver != null) {
			myAutoConfigMsgReceiver.onReceiveMsgCommandResult(commandID, result);
		}
	}

	public void AutoConfigMsgTimeout(int commandID, String message) {
		if (myAutoConfigMsgReceiver != null) {
			myAutoConfigMsgReceiver.onReceiveMsgTimeout(commandID, message);
		}
	}

	public void sendCommandSetBaudrateForAutoCfg(int direction) {
		myCM.sendCommandSetBaudrateForAutoCfg(direction);
	}

	public void sendCommandGetPowerupString4AutoConfig() {
		myCM.sendCommandGetPowerupString4AutoConfig();
	}

	public void sendCommandGetLongString4AutoConfig() {
		myCM.sendCommandGetLongString4AutoConfig();
	}

	public void sendCommandGetSetting4AutoConfig() {
		myCM.sendCommandGetSetting4AutoConfig();
	}
}
