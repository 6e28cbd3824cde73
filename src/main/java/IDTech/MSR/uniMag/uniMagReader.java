package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.XMLManager.uniMagConfigXMLManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zallatia.unimag.autoconfig.AutoConfig;
import com.zallatia.unimag.autoconfig.AutoConfigClient;
import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.util.AudioHelper;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The card reader in the audio jack, as the app uses it. Plugged in, it asks the app to connect
 * (onReceiveMsgToConnect); connectWithProfile powers it and waits for its power-up string; once
 * connected, startSwipeCard arms the card read and the card data comes to onReceiveMsgCardData.
 */
public class uniMagReader {
	private final Context myContext;
	private final uniMagReaderMsg myCallback;
	private final uniMagReaderHelper myHelper;
	private final AudioHelper myAudioHelper;
	private boolean bVolumeRaised = false;
	private boolean bListening = false;
	private int nSwipeTimeout = 20;
	private String strXMLFileNameWithPath = null;
	private StructConfigParameters myLoadedProfile = null;
	private AutoConfig myAutoConfig = null;

	private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("state", 0) == 1) {
				if (intent.getIntExtra("microphone", 0) == 1) {
					myHelper.getCommandManage().getTimer().msgHeadsetPlugIn();
					myCallback.onReceiveMsgToConnect();
				}
			} else {
				disconnect();
				myHelper.getCommandManage().getTimer().msgHeadsetPlugOut();
				myCallback.onReceiveMsgDisconnected();
			}
		}
	};

	public uniMagReader(Context context, uniMagReaderMsg callback) {
		this(context, callback, false);
	}

	/** With bCommandToConnect, a reader that sends no power-up string connects by acknowledging the set-baud-rate command. */
	public uniMagReader(Context context, uniMagReaderMsg callback, boolean bCommandToConnect) {
		myContext = context;
		myCallback = callback;
		myHelper = new uniMagReaderHelper(context, callback, bCommandToConnect);
		myAudioHelper = new AudioHelper(context);
	}

	public void registerListen() {
		if (!bListening) {
			myContext.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
			bListening = true;
		}
	}

	public void unregisterListen() {
		if (bListening) {
			myContext.unregisterReceiver(headsetReceiver);
			bListening = false;
		}
	}

	public void setXMLFileNameWithPath(String path) {
		strXMLFileNameWithPath = path;
	}

	/**
	 * Loads this phone's (Build.MODEL) first profile from the profile file; with bUseTemplates, the
	 * file's templates serve a model that it does not list. Returns whether a profile was loaded.
	 */
	public boolean loadingConfigurationXMLFile(boolean bUseTemplates) {
		uniMagConfigXMLManager manager = new uniMagConfigXMLManager();
		manager.setPathFileName(strXMLFileNameWithPath);
		ConcurrentLinkedQueue<StructConfigParameters> profiles = new ConcurrentLinkedQueue<StructConfigParameters>();
		if (strXMLFileNameWithPath != null) {
			manager.ReadXMLCfgByModel(Build.MODEL, Build.MANUFACTURER, profiles);
			if (profiles.isEmpty() && bUseTemplates) {
				manager.ReadXMLCfgByModel("templates", null, profiles);
			}
		}
		myLoadedProfile = profiles.peek();
		return myLoadedProfile != null;
	}

	/**
	 * Connects with the profile, or the loaded one when it is null. While connecting or connected
	 * it starts nothing new; without the app's grant to power the reader it does not connect.
	 */
	public void connectWithProfile(StructConfigParameters profile) {
		if (StateMachine.connectedState || StateMachine.commandID == 1 || StateMachine.commandID == 2) {
			return;
		}
		StructConfigParameters use = profile != null ? profile : myLoadedProfile;
		if (use == null) {
			myCallback.onReceiveMsgFailureInfo(0, "No reader profile loaded.");
			return;
		}
		if (!raiseVolume()) {
			return;
		}
		myHelper.startAudio(use);
		myHelper.getCommandManage().connectUnimag(true);
	}

	private boolean raiseVolume() {
		if (!bVolumeRaised) {
			if (!myCallback.getUserGrant(0, "The reader is powered through the audio output: the media volume will be raised.")) {
				return false;
			}
			myAudioHelper.setVolume();
			bVolumeRaised = true;
		}
		return true;
	}

	public void setTimeoutOfSwipeCard(int seconds) {
		nSwipeTimeout = seconds;
	}

	/** Arms the card read when connected. */
	public boolean startSwipeCard() {
		if (!StateMachine.connectedState) {
			return false;
		}
		myHelper.getCommandManage().startSwipeCard(nSwipeTimeout);
		myCallback.onReceiveMsgToSwipeCard();
		return true;
	}

	public void stopSwipeCard() {
		myHelper.getCommandManage().stopSwipeCard();
	}

	public void setVerboseLoggingEnable(boolean enable) {
		myHelper.setVerboseLoggingEnable(enable);
	}

	public void setSaveLogEnable(boolean enable) {
		myHelper.setSaveLogEnable(enable);
	}

	/**
	 * Starts auto config: it tries the profiles of the file (and the generated ones) until the
	 * reader answers, then reports the profile to onReceiveMsgAutoConfigCompleted (null when none
	 * was found). Without bOverwrite the profile saved by an earlier run is reported.
	 */
	public void startAutoConfig(String strXMLFileNameWithPath, boolean bOverwrite) {
		if (bOverwrite && !raiseVolume()) {
			return;
		}
		myAutoConfig = new AutoConfig(new AutoConfigClient() {
			public void reportProgress(int percent) {
				myCallback.onReceiveMsgAutoConfigProgress(percent);
			}

			public void reportProgress(int percent, double result, String profileName) {
				myCallback.onReceiveMsgAutoConfigProgress(percent, result, profileName);
			}

			public void reportConfig(ConfigParameter parameter, boolean bFromSavedFile) {
				myHelper.setAutoConfigRunning(false);
				StructConfigParameters profile = null;
				if (parameter != null) {
					WaveformAnalyze.setConfigParameter(parameter);
					profile = WaveformAnalyze.getStructConfigParameters();
				}
				myCallback.onReceiveMsgAutoConfigCompleted(profile);
			}
		}, myContext, null);
		myAutoConfig.setUniMagReaderHelper(myHelper);
		myAutoConfig.setSupportCommands(myHelper.isCommandToConnectEnabled());
		myAutoConfig.setEnableSaveLog(myHelper.getSaveLogEnable());
		myHelper.setAutoConfigRunning(bOverwrite);
		myAutoConfig.startAutoConfig(strXMLFileNameWithPath, bOverwrite, 0);
	}

	private void disconnect() {
		myHelper.getCommandManage().getTimer().stopTimer();
		myHelper.stopAudio();
		StateMachine.reset();
	}

	/** Stops auto config, audio, timers and the headset receiver, and restores the volume. */
	public void release() {
		if (myAutoConfig != null && myAutoConfig.isAlive()) {
			myAutoConfig.safeStop();
		}
		myHelper.setAutoConfigRunning(false);
		disconnect();
		unregisterListen();
		if (bVolumeRaised) {
			myAudioHelper.resetVolume();
			bVolumeRaised = false;
		}
	}
}
