/*
 * Callbacks for firmware-update progress and result, and for challenge replies with their data.
 */
package IDTech.MSR.uniMag.UniMagTools;

public interface uniMagReaderToolsMsg {
	void onReceiveMsgUpdateFirmwareProgress(int progress);
	void onReceiveMsgUpdateFirmwareResult(int result);
	void onReceiveMsgChallengeResult(int msgType, byte[] data);
}
