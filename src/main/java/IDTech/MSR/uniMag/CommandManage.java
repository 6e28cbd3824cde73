package IDTech.MSR.uniMag;

/**
 * Sends the reader's commands and keeps the command state and its timer. Each send sets
 * StateMachine.commandID (what DataManage and TimerManageAll act on) and commandRequireType (the
 * reply that DataManage's checkFormat accepts); a boolean bStartTimer starts the retry and timeout
 * cycle, false is a retry under a cycle that runs already.
 */
public class CommandManage {
	/** A command is STX, its letter, one argument byte, ETX, then the XOR of the bytes before it. */
	public static final byte CMD_SET_BAUD_RATE = 'B';
	public static final byte CMD_GET_POWERUP_STRING = 'P';
	public static final byte CMD_GET_LONG_STRING = 'L';
	public static final byte CMD_GET_SETTINGS = 'G';
	public static final byte CMD_HEALTH_CHECK = 'H';

	/** The reader's audio framing (see encodeMessage): amplitude, and slots of the parts around the data. */
	public static final short WAVE_AMPLITUDE = 20000;
	private static final int PREAMBLE_CHARACTERS = 16;
	private static final int SPACE_SLOTS_BEFORE_DATA = 15;
	private static final int SPACE_SLOTS_AFTER_DATA = 4;
	private static final int SILENCE_SLOTS = 20;

	private uniMagReaderHelper myHelper = null;
	private TimerManageAll myTimer = null;

	public CommandManage(uniMagReaderHelper helper, uniMagReaderMsg callback) {
		myHelper = helper;
		myTimer = new TimerManageAll(this, callback);
		myTimer.setTimerName("uniMagCommandTimer");
	}

	public uniMagReaderHelper getReaderHelper() {
		return myHelper;
	}

	public TimerManageAll getTimer() {
		return myTimer;
	}

	public static byte[] buildCommand(byte command, byte argument) {
		byte[] cmd = new byte[] {0x02, command, argument, 0x03, 0};
		for (int i = 0; i < 4; i++) {
			cmd[4] ^= cmd[i];
		}
		return cmd;
	}

	/** The baud rate as the set-baud-rate argument: 1 for 2400, 2 for 4800, 4 for 9600. */
	public static byte baudRateCode(int baudRate) {
		return (byte) (baudRate / 2400);
	}

	/**
	 * The message as samples at sampleRate: silence, preamble characters (nibble 5), the stop
	 * character (nibble 6), the space level, the data characters, the space level, silence. A
	 * half-bit slot k covers samples round(k r) to round((k+1) r), r = sampleRate / baudRate. A
	 * character is ten slots: start (mark), four bits lowest first (1 = mark then space, 0 = space
	 * then mark), stop (space); a byte is two characters, high nibble first. Direction 0 sends mark
	 * as +WAVE_AMPLITUDE, direction 1 as its negative.
	 */
	public static short[] encodeMessage(byte[] data, int sampleRate, int baudRate, int direction) {
		int[] levels = new int[2 * SILENCE_SLOTS + (PREAMBLE_CHARACTERS + 1 + data.length * 2) * 10
				+ SPACE_SLOTS_BEFORE_DATA + SPACE_SLOTS_AFTER_DATA];
		int slot = SILENCE_SLOTS;
		for (int i = 0; i < PREAMBLE_CHARACTERS; i++) {
			slot = putCharacter(levels, slot, 0x5);
		}
		slot = putCharacter(levels, slot, 0x6);
		for (int i = 0; i < SPACE_SLOTS_BEFORE_DATA; i++) {
			levels[slot++] = -1;
		}
		for (byte b : data) {
			slot = putCharacter(levels, slot, (b >> 4) & 0x0f);
			slot = putCharacter(levels, slot, b & 0x0f);
		}
		for (int i = 0; i < SPACE_SLOTS_AFTER_DATA; i++) {
			levels[slot++] = -1;
		}
		double r = (double) sampleRate / baudRate;
		short mark = (short) (direction == 0 ? WAVE_AMPLITUDE : -WAVE_AMPLITUDE);
		short[] samples = new short[(int) Math.round(levels.length * r)];
		for (int k = 0; k < levels.length; k++) {
			for (int s = (int) Math.round(k * r); s < Math.round((k + 1) * r); s++) {
				samples[s] = (short) (levels[k] * mark);
			}
		}
		return samples;
	}

	private static int putCharacter(int[] levels, int slot, int nibble) {
		levels[slot++] = 1;
		for (int bit = 0; bit < 4; bit++) {
			int one = ((nibble >> bit) & 1) == 1 ? 1 : -1;
			levels[slot++] = one;
			levels[slot++] = -one;
		}
		levels[slot++] = -1;
		return slot;
	}

	private void send(int commandID, int requireType, byte command, byte argument, int direction) {
		StateMachine.commandID = commandID;
		StateMachine.commandRequireType = requireType;
		myHelper.sendToReader(buildCommand(command, argument), direction);
	}

	/** Connect: power the reader and wait for its power-up string. */
	public void connectUnimag(boolean bStartTimer) {
		StateMachine.commandID = 1;
		StateMachine.commandRequireType = 5;
		myHelper.setPowerOn(true);
		if (bStartTimer) {
			myTimer.startTimerCheck(2);
		}
	}

	/** Drops a pending connect; with bPowerCycle the reader's power is cut for a moment, so that it restarts. */
	public void cancelConnectUnimag(boolean bPowerCycle) {
		if (StateMachine.commandID == 1) {
			StateMachine.commandID = 0;
			StateMachine.commandRequireType = 0;
		}
		if (bPowerCycle) {
			myHelper.setPowerOn(false);
			try {
				Thread.sleep(uniMagReaderHelper.POWER_CYCLE_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void sendCommandSetBaudRate(boolean bStartTimer) {
		send(2, 2, CMD_SET_BAUD_RATE, baudRateCode(myHelper.getBaudRate()), -1);
		if (bStartTimer) {
			myTimer.startTimerCheck(2);
		}
	}

	public void sendCommandSetBaudrateForAutoCfg(int direction) {
		send(30, 2, CMD_SET_BAUD_RATE, baudRateCode(myHelper.getBaudRate()), direction);
		myTimer.startTimerCheck(1);
	}

	public void sendCommandGetPowerupString4AutoConfig() {
		send(9, 5, CMD_GET_POWERUP_STRING, (byte) 0, -1);
		myTimer.startTimerCheck(1);
	}

	public void sendCommandGetLongString4AutoConfig() {
		send(26, 1, CMD_GET_LONG_STRING, (byte) 0, -1);
		myTimer.startTimerCheck(1);
	}

	public void sendCommandGetSetting4AutoConfig() {
		send(7, 3, CMD_GET_SETTINGS, (byte) 0, -1);
		myTimer.startTimerCheck(1);
	}

	public void sendCommandHealthCheck(boolean bStartTimer) {
		send(10, 3, CMD_HEALTH_CHECK, (byte) 0, -1);
		if (bStartTimer) {
			myTimer.startTimerCheck(2);
		}
	}

	/** The reader's type comes from its power-up string (DataManage case 25). */
	public void sendCommandGetAttachedReaderType(boolean bStartTimer) {
		send(25, 5, CMD_GET_POWERUP_STRING, (byte) 0, -1);
		if (bStartTimer) {
			myTimer.startTimerCheck(2);
		}
	}

	/** Drops the pending command and what of it is not played yet. */
	public void cancelSendCommand() {
		myHelper.cancelSendToReader();
		StateMachine.commandID = 0;
		StateMachine.commandRequireType = 0;
	}

	/** Keeps the reader powered after a command; with bReconnect, connects again when not connected. */
	public void continuePowerup(boolean bReconnect) {
		myHelper.setPowerOn(true);
		if (bReconnect && !StateMachine.connectedState) {
			connectUnimag(true);
		}
	}

	public void setConnected() {
		myHelper.setConnected();
	}

	/** Arms the card read: card data is taken until timeoutSeconds pass, then the timer reports the timeout. */
	public void startSwipeCard(int timeoutSeconds) {
		StateMachine.commandID = 8;
		StateMachine.commandRequireType = 4;
		myTimer.startTimerCheck(1, timeoutSeconds * 1000);
	}

	public void stopSwipeCard() {
		stopCardRead(8);
	}

	public void stopTestSwipeCard() {
		stopCardRead(23);
	}

	private void stopCardRead(int commandID) {
		if (StateMachine.commandID == commandID) {
			StateMachine.commandID = 0;
			StateMachine.commandRequireType = 0;
			myTimer.stopTimer();
		}
	}
}
