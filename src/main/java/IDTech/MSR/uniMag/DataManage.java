/*
 * Interprets each raw reply from the magnetic stripe reader according to the pending command held
 * in the static StateMachine fields (commandID, commandRequireType, connectedState, uniMagUnit).
 * ProcessCommandResult picks a branch by commandID, usually validates the bytes through
 * checkFormat (whose rules are selected by commandRequireType), then updates connection state
 * through the reader helper, forwards results or card data to the callback, and usually sets both
 * StateMachine fields back to 0 to show the command is consumed. A false return means the bytes
 * were rejected and the pending command stays as it was. Commands 22 and 24 complete only after a
 * second accepted reply, tracked in commandRetCount.
 */
package IDTech.MSR.uniMag;

public class DataManage {
	/**
	 * Counts accepted ack, nak or framed replies for commands 22 and 24; the result is delivered
	 * only when this reaches 2, then it restarts at 0.
	 */
	private int commandRetCount = 0;// clear buffer some device will return
									// result twice .
	private byte[] cmdData = null;
	
	private uniMagReaderHelper mReaderHelper = null;
	private uniMagReaderMsg mCallback = null;
	
	/**
	 * Both fields are still null here, so both arguments are always stored; a null argument is
	 * kept and fails with NullPointerException on first use.
	 */
	public DataManage(uniMagReaderHelper _uniMagReaderHelper, uniMagReaderMsg _callback)
	{
		if(mReaderHelper == null){
			mReaderHelper = _uniMagReaderHelper;
		}
		if(mCallback == null){
			mCallback = _callback;			
		}
	}

	/**
	 * lastTry only matters for command 25, where it turns an unrecognised reply into a reported
	 * result instead of a rejection.
	 */
	public boolean ProcessCommandResult(byte[] cmdData, boolean lastTry)
	{
		// card data received while no command is pending is handled as a swipe
		if (StateMachine.commandID == 0) {
			// Sets require type 4 so the checkFormat call in branch 8 applies the card-data rules.
			if (checkCardData(cmdData)) {
				StateMachine.commandRequireType = 4;
				StateMachine.commandID = 8;
			}
		}
		mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "******* ID=" + StateMachine.commandID);
		
		// Card-data commands 8 and 23 are kept out of the file log; the verbose log below still
		// records them.
		if (StateMachine.commandID != 8 && StateMachine.commandID != 23){
			mReaderHelper.WriteLogIntoFile("DadaManage>>>>ProcessCommandResult:ID=" + StateMachine.commandID + 
					",data=" + Common.getHexStringFromBytes(cmdData));
		}
		mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "DadaManage>>>>ProcessCommandResult:ID=" + StateMachine.commandID + 
				",data=" + Common.getHexStringFromBytes(cmdData));
		
		int nCurrentMsgCommandID = 0;
		
		// The switch value is read once, so checkFormat resetting commandID inside a branch does
		// not move execution to another case.
		switch (StateMachine.commandID) {
		case 1: {
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "" + Common.getHexStringFromBytes(cmdData));
			if (StateMachine.connectedState == false) {
				if (checkFormat(cmdData) != true) {
					mReaderHelper.ShowVerboseLogInto("DadaManage>>>>checkForamt:", "****failed***");
					return false;
				} else {
					String strPowerup = new String(cmdData);
					// indexOf must be above 0, so "100" at the very start does not match; for
					// example "X100" selects unit 1 but "100X" falls to the next test.
					if (strPowerup.indexOf("100") > 0) {
						StateMachine.uniMagUnit = 1;
						StateMachine.connectedState = true;
						StateMachine.commandID = 0;
						StateMachine.commandRequireType = 0;
						StateMachine.isTriedSetBaudRate = false;
						mReaderHelper.setConnected();
					} else if (strPowerup.startsWith("IDT") || strPowerup.indexOf("SPP") > 0) {
						if (strPowerup.indexOf("MSR3") > 0) {
							StateMachine.uniMagUnit = 4;
						} else {
							StateMachine.uniMagUnit = 2;
						}
						if (StateMachine.uniMagUnit == 4) {
							// On a channel mismatch a set-baud-rate command is sent and the break
							// leaves connectedState false and commandID at 1, so a later reply is
							// processed again as a power-up reply.
							byte channelVal = getChannelVal(cmdData);
							if (channelVal != mReaderHelper.getShuttleChannel()) {
								mReaderHelper.sendCommandSetBaudRate();
								break;
							}
						}
						StateMachine.connectedState = true;
						StateMachine.commandID = 0;
						StateMachine.commandRequireType = 0;
						StateMachine.isTriedSetBaudRate = false;
						mReaderHelper.setConnected();
					} else {
						mReaderHelper.ShowVerboseLogInto("DadaManage>>>>Connected :", "****failed***");
					}
				}
			}
			break;
		}
		case 2:
			if (StateMachine.connectedState == false) {
				if (checkFormat(cmdData) != true) {
					return false;
				} else{
					// Only an ack byte (6) moves this branch on; a nak that passes checkFormat
					// leaves the state unchanged but still returns true.
					if (6 == cmdData[0]) {
						if (mReaderHelper.isCommandToConnectEnabled()){
					        StateMachine.uniMagUnit = 0;
					        StateMachine.connectedState = true;
					        StateMachine.commandID = 0;
					        StateMachine.commandRequireType = 0;
					        StateMachine.setBaudRateState = true;
					        mReaderHelper.setConnected();
						} else {
							// Without command-to-connect, a unit still at 0 cancels the pending
							// baud-rate command and restarts connection through toConnect, leaving
							// connectedState false; any other unit connects directly and keeps its
							// type.
							if (StateMachine.uniMagUnit == 0){
								StateMachine.commandRequireType = 0;
								StateMachine.setBaudRateState = true;
								StateMachine.uniMagUnit = 0;
								mReaderHelper.cancelCommandSetBaudRate();
								mReaderHelper.toConnect();
							} else {
								StateMachine.connectedState = true;
						        StateMachine.commandID = 0;
						        StateMachine.commandRequireType = 0;
						        StateMachine.isTriedSetBaudRate = false;
								mReaderHelper.setConnected();
							}
						}
					}
				} 	
			}
			break;
		case 3:
		case 4:
		case 6:
		case 7:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 26: {
			// map the pending command to the message command id reported to the callback
			if (StateMachine.commandID == 3) {
				nCurrentMsgCommandID = 1;
			}
			if (StateMachine.commandID == 4) {
				nCurrentMsgCommandID = 2;
			}
			if (StateMachine.commandID == 6) {
				nCurrentMsgCommandID = 3;
			}
			if (StateMachine.commandID == 7) {
				nCurrentMsgCommandID = 4;
			}
			if (StateMachine.commandID == 14) {
				nCurrentMsgCommandID = 8;
			}
			if (StateMachine.commandID == 15) {
				nCurrentMsgCommandID = 9;
			}
			if (StateMachine.commandID == 16) {
				nCurrentMsgCommandID = 10;
			}
			if (StateMachine.commandID == 17) {
				nCurrentMsgCommandID = 11;
			}
			if (StateMachine.commandID == 18) {
				nCurrentMsgCommandID = 12;
			}
			if (StateMachine.commandID == 19) {
				nCurrentMsgCommandID = 13;
			}
			if (StateMachine.commandID == 20) {
				nCurrentMsgCommandID = 14;
			}
			if (StateMachine.commandID == 21) {
				nCurrentMsgCommandID = 15;
			}
			if (StateMachine.commandID == 12) {
				nCurrentMsgCommandID = 6;
			}
			
			if (StateMachine.connectedState == true) {
				if (checkFormat(cmdData) != true) {
					return false;
				}
				mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID, cmdData);
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
				mReaderHelper.ReceiveCommandReturn();
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
				StateMachine.commandID = 0;
				StateMachine.commandRequireType = 0;
			} else if (StateMachine.commandID == 26) {
				mReaderHelper.ShowVerboseLogInto("DataManage>>>>", ">>>>>> ReceiveCommandReturn");
				mReaderHelper.ReceiveCommandReturn();
				mReaderHelper.ShowVerboseLogInto("DataManage>>>>cmdUnknown", ">>>>>> data received");
				StateMachine.commandID = 0;
				StateMachine.commandRequireType = 0;
				mReaderHelper.AutoConfigMsgCommandResult(6, cmdData);
			} else if (StateMachine.commandID == 7) {
				mReaderHelper.ShowVerboseLogInto("DataManage>>>>", ">>>>>> ReceiveCommandReturn");
				mReaderHelper.ReceiveCommandReturn();
				mReaderHelper.ShowVerboseLogInto("DataManage>>>>cmdUnknown", ">>>>>> data received");
				StateMachine.commandID = 0;
				StateMachine.commandRequireType = 0;
				mReaderHelper.AutoConfigMsgCommandResult(4, cmdData);
			} else {
				int backupID = StateMachine.commandID;
				mReaderHelper.ShowVerboseLogInto("DataManage>>>>", ">>>>>> ReceiveCommandReturn");
				mReaderHelper.ReceiveCommandReturn();
				mReaderHelper.ShowVerboseLogInto("DataManage>>>>cmdUnknown", ">>>>>> data received");
				StateMachine.commandID = 0;
				StateMachine.commandRequireType = 0;
				if (backupID == 26) {
					mReaderHelper.AutoConfigMsgCommandResult(6, cmdData);
				}
			}
			break;
		}
		case 8:
			if (StateMachine.connectedState == true) {
				if (checkFormat(cmdData) != true) {
					return false;
				} else {
					// The first byte is the format flag and the rest is the card payload, which
					// checkFormat has already verified. commandID and commandRequireType are left
					// unchanged, so further replies are again checked as card data.
					byte flag = cmdData[0];
					byte[] dataCipher = new byte[cmdData.length - 1];
					System.arraycopy(cmdData, 1, dataCipher, 0, dataCipher.length);

					mReaderHelper.setSwipedOkCard();
					mCallback.onReceiveMsgCardData(flag, dataCipher);
				}

			}
			break;
		case 9: {
			String strGetPowerup = new String(cmdData);
			// Accepted without checkFormat: the reply must start with "IDT" or contain "SPP" after
			// position 0, else it is rejected.
			if (!strGetPowerup.startsWith("IDT") && strGetPowerup.indexOf("SPP") <= 0) {
				return false;
			}
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
			StateMachine.commandID = 0;
			StateMachine.commandRequireType = 0;
			mReaderHelper.AutoConfigMsgCommandResult(3, cmdData);
			break;
		}
		case 13:
			// Runs whether or not the reader is connected, and reports under message id 7.
			if (StateMachine.commandID == 13) {
				nCurrentMsgCommandID = 7;
			}
			if (checkFormat(cmdData) != true) {
				return false;
			}
			mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID, cmdData);
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
			mReaderHelper.ReceiveCommandReturn();
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
			StateMachine.commandID = 0;
			StateMachine.commandRequireType = 0;
			break;
		case 22:
			if (StateMachine.commandID == 22) {
				nCurrentMsgCommandID = 16;
			}
			
			if (StateMachine.connectedState == true) {
				// Only ack (6) or nak (21) first bytes are counted; other replies are logged but
				// neither stored nor counted. For example replies 06 then 06 make the second call
				// deliver the first array.
				if (6 == cmdData[0] || 21 == cmdData[0]){
					if (commandRetCount == 0)
						this.cmdData = cmdData;
					commandRetCount ++;
				}
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "******* ID=" + StateMachine.commandID + 
						",data=" + Common.getHexStringFromBytes(cmdData));
				if (commandRetCount >= 2)
				{
					commandRetCount = 0;
					mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID, this.cmdData);
					mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
					mReaderHelper.ReceiveCommandReturn();
					mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
					StateMachine.commandID = 0;
					StateMachine.commandRequireType = 0;
				}
			}
			break;
		case 23:
			if (checkFormat(cmdData) != true) {
				return false;
			} else {
				byte flag = cmdData[0];
				byte[] dataCipher = new byte[cmdData.length - 1];
				System.arraycopy(cmdData, 1, dataCipher, 0, dataCipher.length);

				mReaderHelper.setSwipedOkCard();
				mCallback.onReceiveMsgCardData(flag, dataCipher);
			}
			break;
		case 24:
			if (StateMachine.commandID == 24) {
				nCurrentMsgCommandID = 102;
			}
			// Command 24 counts replies whether or not the reader is connected. A single byte
			// counts if it is ack or nak; a longer reply counts only when framed as 06 02 ... 03
			// plus one final byte.
			if (cmdData.length == 1)
			{
				if (6 == cmdData[0] || 21 == cmdData[0]) 
				{
					mReaderHelper.WriteLogIntoFile("TestCommand: result = " + Common.getHexStringFromBytes(cmdData));
					if (commandRetCount == 0)
						this.cmdData = cmdData;
					commandRetCount ++;
				}
			} 
			else if (cmdData.length > 1)
			{
				if (6 == cmdData[0] && 2 == cmdData[1] && 3 == cmdData[cmdData.length - 2]) 
				{
					try 
					{
						// The logged payload skips the leading 06 02 and the trailing 03 and final
						// byte: a reply of 8 bytes logs indices 2 to 5, 4 bytes in all. Any
						// exception from this logging is dropped so counting still goes ahead.
						byte[] cmdDataX = new byte[cmdData.length - 4];
						System.arraycopy(cmdData, 2, cmdDataX, 0,	cmdData.length - 4);
						mReaderHelper.WriteLogIntoFile("TestCommand: String Result = " + new String(cmdDataX));
						mReaderHelper.WriteLogIntoFile("TestCommand: Hex Result = " + Common.getHexStringFromBytes(cmdDataX));
					} 
					catch (Exception e) 
					{
					}
					
					if (commandRetCount == 0)
						this.cmdData = cmdData;
					commandRetCount ++;
				}
			}

			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "******* ID=" + StateMachine.commandID + 
					",data=" + Common.getHexStringFromBytes(cmdData));
			if (commandRetCount >= 2)
			{
				commandRetCount = 0;
				mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID, this.cmdData);
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
				mReaderHelper.ReceiveCommandReturn();
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
				mReaderHelper.WriteLogIntoFile("TestCommand succeeded." );
				StateMachine.commandID = 0;
				StateMachine.commandRequireType = 0;
			}
			break;
		case 25: {
			// Same reader-type rules as the power-up branch, but the detected unit is reported to
			// the callback as message id 17 in a one-byte array rather than changing connection
			// state.
			String strPowerup = new String(cmdData);
			if (strPowerup.indexOf("100") > 0) {
				StateMachine.uniMagUnit = 1;
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
				mReaderHelper.ReceiveCommandReturn();
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
				StateMachine.commandID = 0;
				StateMachine.commandRequireType = 0;
				nCurrentMsgCommandID = 17;
				byte[] temp = new byte[1];
				temp[0] = (byte)StateMachine.uniMagUnit;
				mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID, temp);
				break;
			}else if (strPowerup.startsWith("IDT") || strPowerup.indexOf("SPP") > 0){
				if (strPowerup.indexOf("MSR3") > 0){
					StateMachine.uniMagUnit = 4;
				} else{
					StateMachine.uniMagUnit = 2;
				}
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
				mReaderHelper.ReceiveCommandReturn();
				mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
				StateMachine.commandID = 0;
				StateMachine.commandRequireType = 0;
				nCurrentMsgCommandID = 17;
				byte[] temp = new byte[1];
				temp[0] = (byte)StateMachine.uniMagUnit;
				mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID, temp);
				break;
			} else {
				// On the last try an unrecognised reply still reports the current unit, with
				// message id 0, and commandID is left set; earlier tries reject it. Every path in
				// this block breaks or returns, so control never falls into case 30.
				if (lastTry) {
					byte[] temp = new byte[1];
					temp[0] = (byte)StateMachine.uniMagUnit;
					mCallback.onReceiveMsgCommandResult(nCurrentMsgCommandID, temp);
					break;
				} else {
					mReaderHelper.ShowVerboseLogInto("DadaManage>>>>GetAttachedReaderType :",
							 "****failed***");
					return false;
				}
			}
		}
		case 30:
			// Raw bytes go to AutoConfigMsgCommandResult with code 5 without any format check.
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
			mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
			StateMachine.commandID = 0;
			StateMachine.commandRequireType = 0;
			mReaderHelper.AutoConfigMsgCommandResult(5, cmdData);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Keeps bits 3 to 5 of the second-to-last byte; for example 0x5D & 0x38 gives 0x18. Replies
	 * shorter than 2 bytes throw ArrayIndexOutOfBoundsException.
	 */
	private byte getChannelVal(byte[] cmdData) {
		return (byte) (cmdData[cmdData.length - 2] & 0x38);
	}

	/**
	 * Returns false for require type 0, 6 and any value not listed, so callers reject the reply.
	 */
	private boolean checkFormat(byte[] cmdData) {
		boolean checkReturnFormat = false;
		mReaderHelper.ShowVerboseLogInto("DadaManage>>>>>>>>checkFormat", ":commandRequireType=" + StateMachine.commandRequireType);
		switch (StateMachine.commandRequireType) {
		case 1: {
			// response terminated by a carriage return
			if (cmdData.length >= 2 && cmdData[cmdData.length - 1] == 13) {
				StateMachine.commandID = 0;
				StateMachine.commandRequireType = 6;
				checkReturnFormat = true;
			}
		}
			break;
		case 2:
		case 3: {
			// Ack (6) or nak (21) in the first byte is accepted; an empty array throws here.
			if (6 == cmdData[0] || 21 == cmdData[0]) {
				checkReturnFormat = true;
			}
		}
			break;
		case 4: {
			if (cmdData.length < 2) {
				checkReturnFormat = false;
				break;
			}

			// Bit 0x04 of the first byte picks the payload format: clear means ASCII, set means
			// hex framing.
			byte flag = (byte) (cmdData[0] & 0x04);

			byte[] dataCipher = new byte[cmdData.length - 1];
			System.arraycopy(cmdData, 1, dataCipher, 0, dataCipher.length);
			
			String hexData = Common.getHexStringFromBytes(dataCipher);
			String strCardData = new String(dataCipher);
			
			// A payload with "TSPPMSR" in positions 0 to 2, or starting with "IDT", and shorter
			// than 15 characters, is taken as a power-up string and rejected before the format
			// tests.
			int id = strCardData.indexOf("TSPPMSR");
			
			if((id >= 0 && id <= 2) || strCardData.startsWith("IDT") ){
				if(strCardData.length() < 15){
					mReaderHelper.ShowVerboseLogInto("**Card Data**", "***Ignore the power up string***");
					checkReturnFormat = false;
					break;
				}
					
			}
			
			if (flag == 0x00) // ascii
			{
				if (hexData.endsWith("0d")) {
					checkReturnFormat = true;
					break;
				} else {
					mReaderHelper.WriteLogIntoFile("DadaManage>>checkForamt>> Data Not ends with 0d,<length="
							+ cmdData.length + ">");
					mReaderHelper.ShowVerboseLogInto("**Card Data**", "***Not end with 0d***");
				}
			}
			if (flag == 0x04) //  hex
			{
				if (hexData.startsWith("02") && hexData.endsWith("03")) {
					checkReturnFormat = true;
					break;
				} else {
					mReaderHelper.WriteLogIntoFile("DadaManage>>>> Data Not ends with 03,<length="
							+ cmdData.length + ">");
					mReaderHelper.ShowVerboseLogInto("**Card Data**", "***Not end with 03***");
				}
			}
			
			// Reached when neither framing test matched, including a flag case whose terminator
			// was missing.
			checkReturnFormat = false;
			break;
		}
		case 5:
			{
				// Unlike the callers' indexOf tests, contains also matches "100" or "SPP" at
				// position 0.
				String strPowerup = new String(cmdData);
				
				if (strPowerup.length() >= 2){
					if (strPowerup.contains("100") || strPowerup.startsWith("IDT") || strPowerup.contains("SPP") ){
						checkReturnFormat = true;
					}
				}
			}
			break;
		case 6:
			// Clears the pending command but still returns false.
			StateMachine.commandID = 0;
			break;
		default:
			break;
		}
		return checkReturnFormat;
	}

	/**
	 * Applies the same ASCII and hex terminator tests as require type 4, without the power-up
	 * filter and without changing any state; replies under 2 bytes are rejected.
	 */
	private boolean checkCardData(byte[] cmdData) {
		boolean checkReturnFormat = false;
		if (cmdData.length >= 2) {

			byte flag = (byte) (cmdData[0] & 0x04);
			byte[] dataCipher = new byte[cmdData.length - 1];
			System.arraycopy(cmdData, 1, dataCipher, 0, dataCipher.length);
			String hexData = Common.getHexStringFromBytes(dataCipher);
			if (flag == 0x00) // ascii
			{
				if (hexData.endsWith("0d")) {
					checkReturnFormat = true;
				}
			} else if (flag == 0x04) // hex
			{
				if (hexData.startsWith("02")) {
					if (hexData.endsWith("03")) {
						checkReturnFormat = true;
		
					} else {
						mReaderHelper.ShowVerboseLogInto("**Card Data**",
								"***Not end with 03***");
					}
				}
			}
		}
		return checkReturnFormat;
	}
	
	/**
	 * Only the counter is cleared; the stored array stays until the next accepted reply, which
	 * overwrites it because the count is 0.
	 */
	public void resetClrBufferCount(){
		commandRetCount = 0;
	}
}
