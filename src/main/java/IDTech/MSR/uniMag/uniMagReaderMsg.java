package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

/**
 * What the reader tells the app. Calls come from the reader's own threads.
 */
public interface uniMagReaderMsg {
	void onReceiveMsgToConnect();
	void onReceiveMsgConnected();
	void onReceiveMsgDisconnected();
	void onReceiveMsgTimeout(String message);
	void onReceiveMsgToSwipeCard();
	void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn);
	void onReceiveMsgCardData(byte cardDataFlag, byte[] cardData);
	void onReceiveMsgProcessingCardData();
	void onReceiveMsgSDCardDFailed(String message);
	void onReceiveMsgFailureInfo(int index, String message);
	void onReceiveMsgAutoConfigProgress(int percent);
	void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);
	void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);
	/** messageID 0: the reader is about to be powered through the audio output (volume raised). */
	boolean getUserGrant(int messageID, String grantMessage);
}
