/*
 * Runs retry and timeout handling for whichever reader command the shared static StateMachine
 * marks as in progress. A java.util.Timer repeatedly runs TimerTaskManage on its own thread. While
 * _nTry2Check is below the maximum, each tick calls ProcessTryAgain and counts up. After that,
 * each tick calls ProcessTimeout until the timer is stopped. Both methods switch on
 * StateMachine.commandID and ask CommandManage to cancel, resend or continue power-up, then report
 * to the uniMagReaderMsg callback. Command results are delivered to the callback only while a
 * headset plug-in has been recorded.
 */
package IDTech.MSR.uniMag;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class TimerManageAll {

	String strTimerName = "Timer";
	private Timer mTimeoutTimer = null;
	private CommandManage myCM = null;

	private boolean _isHeadsetPlugIn = false;
	/**
	 * Counts ticks that went through ProcessTryAgain. Starting or stopping the timer resets it to
	 * 0, and so do several branches, which sends later ticks back into the retry path.
	 */
	private int _nTry2Check = 0;
	/**
	 * Holds 2 until startTimerCheck replaces it with the caller's try count.
	 */
	private int _nTry2CheckMaxTimes = 2;

	private String strConnectTimeoutNote = "Timeout error. Can't detect UniMag reader, please check the device connection.";
	private String strSwipeTimeoutNote = "Timeout error. Please swipe card again.";
	private String strCommandTimeout = "Auto config command timeout.";

	private uniMagReaderMsg _cbMagReaderMsg = null;

	public TimerManageAll(CommandManage _CM, uniMagReaderMsg _callback) {
		myCM = _CM;
		_cbMagReaderMsg = _callback;
	}

	public void setTimerName(String strTimerName) {
		this.strTimerName = strTimerName;
	}

	public void startTimerCheck(int tryTimes) {
		_nTry2CheckMaxTimes = tryTimes;
		// The first tick comes at 4000 ms, then one every 5000 ms. With tryTimes 2, retries run at
		// 4 s and 9 s and timeout handling at 14 s, unless a branch stops the timer or resets the
		// count first.
		startTimer(4000, 5000);
	}

	public void startTimerCheck(int tryTimes, int delays) {
		_nTry2CheckMaxTimes = tryTimes;
		// Uses the same interval for the first tick and for every later one.
		startTimer(delays, delays);
	}
	
	/**
	 * Clears the counter even when no timer exists. Setting the field to null is what the task's
	 * null checks use to skip work after a stop, since a tick already running still finishes.
	 */
	public void stopTimer() {
		_nTry2Check = 0;
		if(mTimeoutTimer != null) {
			mTimeoutTimer.cancel();
			mTimeoutTimer = null;
		}
	}

	/**
	 * A cancelled java.util.Timer cannot schedule again. If a timer exists, stopTimer nulls it
	 * first, so each call ends with a fresh Timer and a counter at 0.
	 */
	private void startTimer(int delay, int period) {
		_nTry2Check = 0;
		if(mTimeoutTimer == null) {
			mTimeoutTimer = new Timer(strTimerName);
			mTimeoutTimer.schedule(new TimerTaskManage(), delay, period);
		}
		else {
			stopTimer();
			if(mTimeoutTimer == null) {
				mTimeoutTimer = new Timer(strTimerName);
				mTimeoutTimer.schedule(new TimerTaskManage(), delay, period);
			}							
		}
	}

	/**
	 * Runs on the Timer's thread, so it reads and changes this object's fields and StateMachine
	 * fields outside the caller's thread.
	 */
	private class TimerTaskManage extends TimerTask
	{
		@Override
		public void run() {
			// retry until the maximum try count is reached, then report the timeout
			if(_nTry2Check < _nTry2CheckMaxTimes)
			{
				if (mTimeoutTimer != null) {
					ProcessTryAgain();
					_nTry2Check++;
				} 
			}

			else if (_nTry2Check >= _nTry2CheckMaxTimes) {
				if (mTimeoutTimer != null) {
					ProcessTimeout();
				} 
			}
		}
	}

	/**
	 * Retry action for the command in progress. Some commands are resent, while others stop the
	 * timer and report or move on at once.
	 */
	private void ProcessTryAgain() {
		switch(StateMachine.commandID) {
		case 1: //connect UniMag
			if(!StateMachine.connectedState)
			{
				myCM.cancelConnectUnimag(true);
				myCM.connectUnimag(false);
			}				
			break;
		case 2: //change unimag baudrate
			if(!StateMachine.setBaudRateState)
			{				
				myCM.cancelSendCommand();
				myCM.sendCommandSetBaudRate(false);				
			}
			else{
				if(mTimeoutTimer != null)
				{
					myCM.cancelSendCommand();	
					stopTimer();		
					_nTry2Check = 0;	
					myCM.continuePowerup(false);		
				}
			}
			break;
		case 8: //swipe card
			// Swipe does not wait for the retries to run out. The first tick stops the swipe and
			// reports a timeout. Resetting the count keeps later ticks on this path because the
			// timer is not stopped here.
			if(mTimeoutTimer != null)
			{	
				myCM.stopSwipeCard();					
			}
			// A commandRequireType of 6 suppresses the timeout message.
			if(6 != StateMachine.commandRequireType)
				_cbMagReaderMsg.onReceiveMsgTimeout(strSwipeTimeoutNote);
			_nTry2Check = 0;	
			break;

		case 23: //test swipe card
			Log.d("****~~~~****", "cmdTestSwipeCard 2 ");
			if(mTimeoutTimer != null)
			{	
				myCM.stopTestSwipeCard();					
			}
			if(6 != StateMachine.commandRequireType)
				_cbMagReaderMsg.onReceiveMsgTimeout(strSwipeTimeoutNote);
			_nTry2Check = 0;	
			break;

		case 3: //get echo
		case 4: //get version
		case 6: //get serial
		case 22: //set device location
		case 7: //set auto on/off
		case 9: //get auto on/off
		case 11: //set volume
		case 12: //get volume
		case 13: //get rog id
		case 14: //set batfw rog
		case 15: //get safeKey id
		case 16: //get attach system information system
		case 17: //set reader type
		case 18: //get reader type
		case 19:
		case 20:
		case 21:
		case 24: //set led color
		case 30: //set bt device name
		{
			// Maps the command ID to the message ID sent with the empty result. For example, 22
			// becomes 16 and 24 becomes 102, while 9, 11 and 30 stay at 0.
			int nCurrentMsgCommandID = 0;
			if(3 == StateMachine.commandID)
				nCurrentMsgCommandID = 1;
			if(4 == StateMachine.commandID)
				nCurrentMsgCommandID = 2;
			if(22 == StateMachine.commandID)
				nCurrentMsgCommandID = 16;
			if(24 == StateMachine.commandID)
				nCurrentMsgCommandID = 102;
			if(6 == StateMachine.commandID)
				nCurrentMsgCommandID = 3;
			if(7 == StateMachine.commandID)
				nCurrentMsgCommandID = 4;
			if(13 == StateMachine.commandID)
				nCurrentMsgCommandID = 7;
			if(14 == StateMachine.commandID)
				nCurrentMsgCommandID = 8;
			if(15 == StateMachine.commandID)
				nCurrentMsgCommandID = 9;
			if(16 == StateMachine.commandID)
				nCurrentMsgCommandID = 10;
			if(17 == StateMachine.commandID)
				nCurrentMsgCommandID = 11;
			if(18 == StateMachine.commandID)
				nCurrentMsgCommandID = 12;
			if(19 == StateMachine.commandID)
				nCurrentMsgCommandID = 13;
			if(20 == StateMachine.commandID)
				nCurrentMsgCommandID = 14;
			if(21 == StateMachine.commandID)
				nCurrentMsgCommandID = 15;
			if(12 == StateMachine.commandID)
				nCurrentMsgCommandID = 6;
				Log.d("****~~~~****", "Timeout id = "
							+ StateMachine.commandID);
			// During auto config, only commands 7, 9 and 30 report to the reader helper, with
			// codes 4, 3 and 5. In every case the timer stops, which also clears the counter.
			if(myCM.getReaderHelper().getAutoConfigRunning())
			{
				if(7 == StateMachine.commandID)
					myCM.getReaderHelper().AutoConfigMsgTimeout(4, strCommandTimeout);
				if(9 == StateMachine.commandID)
					myCM.getReaderHelper().AutoConfigMsgTimeout(3, strCommandTimeout);
				if(30 == StateMachine.commandID)
				myCM.getReaderHelper().AutoConfigMsgTimeout(5, strCommandTimeout);			

				if(mTimeoutTimer != null) 
				{
					myCM.cancelSendCommand();					
					stopTimer();										
				}
			}
			else{
				if(mTimeoutTimer != null) 
				{
					myCM.cancelSendCommand();					
					stopTimer();					
				}
				_nTry2Check = 0;
				// A single zero byte serves as the empty reply.
				byte[] emptyResult = new byte[1];
				emptyResult[0] = 0x00;
				if(_isHeadsetPlugIn)
					_cbMagReaderMsg.onReceiveMsgCommandResult(nCurrentMsgCommandID, emptyResult);	
				// Power-up continues only when auto config is not running.
				if(!myCM.getReaderHelper().getAutoConfigRunning())
				{
					myCM.continuePowerup(false);					
				}					
			} 		
			
		}
		break;

		// Health check is resent while the timer is active. After the maximum number of tries,
		// ProcessTimeout's case 10 stops the timer.
		case 10: //health check
			if(mTimeoutTimer != null) {
				myCM.sendCommandHealthCheck(false);
			}
			break;


		case 25: //dukpt : reset package
		{
			myCM.cancelSendCommand();

			try {
				// Sleeps on the timer thread, so later ticks are delayed by this second.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			myCM.sendCommandGetAttachedReaderType(false);

		}
		break;

		// For any other command ID, the timer stops and power-up continues.
		default: 
		{
			if(mTimeoutTimer != null)
			{	
				myCM.cancelSendCommand();					
				stopTimer();										
			}
			_nTry2Check = 0;
			myCM.continuePowerup(false);		
		}
		break;
	}
	}

	/**
	 * Reached on each tick once the try count hits its maximum.
	 */
	private void ProcessTimeout() {
		switch(StateMachine.commandID) {
		// On the first timeout, isTriedSetBaudRate is set and a baud-rate change is tried. On the
		// next timeout, the flag is cleared and one of two things happens: a connect timeout is
		// reported, or, if setBaudRateState is true, the reader is marked connected.
		case 1: //connect UniMag
			if(!StateMachine.isTriedSetBaudRate)
			{
				stopTimer();
				myCM.cancelConnectUnimag(true);
				_nTry2Check = 0;
				StateMachine.setBaudRateState = false;
				StateMachine.isTriedSetBaudRate = true;
				myCM.sendCommandSetBaudRate(true);
			}
			else
			{
				StateMachine.isTriedSetBaudRate = false;
				if(!StateMachine.setBaudRateState)
				{										
					stopTimer();
					myCM.cancelConnectUnimag(true);
					_nTry2Check = 0;

					if(mTimeoutTimer != null) 
					{
						myCM.cancelSendCommand();					
						stopTimer();					
					}

					_nTry2Check = 0;
					_cbMagReaderMsg.onReceiveMsgTimeout(strConnectTimeoutNote);
				}
				else
				{
					// Clearing commandID to 0 makes later ticks hit the default branch, which does
					// nothing, because this branch leaves the timer running.
					StateMachine.commandRequireType = 0;
					StateMachine.setBaudRateState = true;
					StateMachine.uniMagUnit = 2;
					StateMachine.connectedState = true;
					StateMachine.commandID = 0;
					myCM.setConnected();
				}
			}				
			break;
		case 2: //change unimag baudrate
			if(mTimeoutTimer != null) 
			{
				myCM.cancelSendCommand();					
				stopTimer();					
			}
			_nTry2Check = 0;
			_cbMagReaderMsg.onReceiveMsgTimeout(strConnectTimeoutNote);
			break;
		case 8: //swipe card
			if(mTimeoutTimer != null)
			{	
				myCM.stopSwipeCard();					
			}
			if(6 != StateMachine.commandRequireType)
				_cbMagReaderMsg.onReceiveMsgTimeout(strSwipeTimeoutNote);
			_nTry2Check = 0;	
			break;

		case 23: //test swipe card
			Log.d("****~~~~****", "cmdTestSwipeCard 1 ");
			if(mTimeoutTimer != null)
			{	
				myCM.stopTestSwipeCard();					
			}
			if(6 != StateMachine.commandRequireType)
				_cbMagReaderMsg.onReceiveMsgTimeout(strSwipeTimeoutNote);
			_nTry2Check = 0;	
			break;

		case 25: //dukpt : reset package
		{
			if(mTimeoutTimer != null) 
			{
				myCM.cancelSendCommand();					
				stopTimer();					
			}
			// Reset-package timeouts report message ID 17 with a one-byte empty result.
			byte[] emptyResult = new byte[1];
			emptyResult[0] = 0x00;
			if(_isHeadsetPlugIn)
				_cbMagReaderMsg.onReceiveMsgCommandResult(17, emptyResult);			
		}
		break;

		case 3: //get echo
		case 4: //get version
		case 6: //get serial
		case 22: //set device location
		case 30: //set bt device name
		case 24: //set led color
		case 7: //set auto on/off
		case 9: //get auto on/off
		case 10: //health check
		case 11: //set volume
		case 12: //get volume
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		{
			// For each of these commands, the timer stops and the counter resets. Outside auto
			// config, an empty result with message ID 0 is sent and power-up continues.
			if(mTimeoutTimer != null) 
			{
				myCM.cancelSendCommand();					
				stopTimer();					
			}
			_nTry2Check = 0;	
			if(myCM.getReaderHelper().getAutoConfigRunning())
			{
				if(7 == StateMachine.commandID)
					myCM.getReaderHelper().AutoConfigMsgTimeout(4, strCommandTimeout);
				if(9 == StateMachine.commandID)
					myCM.getReaderHelper().AutoConfigMsgTimeout(3, strCommandTimeout);
				if(30 == StateMachine.commandID)
					myCM.getReaderHelper().AutoConfigMsgTimeout(5, strCommandTimeout);
			} 
			else {
				byte[] emptyResult = new byte[1];
				emptyResult[0] = 0x00;
						Log.d("****~~~~****", "Timeout id = "
								+ StateMachine.commandID);
						if(_isHeadsetPlugIn)
							_cbMagReaderMsg.onReceiveMsgCommandResult(0, emptyResult);	
						myCM.continuePowerup(false);		
					}		
				}
			break;

		default: break;
		}
	}

	/**
	 * Enables delivery of empty command results to the callback.
	 */
	public void msgHeadsetPlugIn()
	{
		_isHeadsetPlugIn = true;
	}

	public void msgHeadsetPlugOut()
	{
		_isHeadsetPlugIn = false;
	}
}
