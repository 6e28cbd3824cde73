package IDTech.MSR.uniMag;

/**
 * Replies to the auto-config commands. commandID: 3 power-up string, 4 settings, 5 set baud
 * rate, 6 long string.
 */
public interface autoConfigMsg {
	void onReceiveMsgCommandResult(int commandID, byte[] result);
	void onReceiveMsgTimeout(int commandID, String message);
}
