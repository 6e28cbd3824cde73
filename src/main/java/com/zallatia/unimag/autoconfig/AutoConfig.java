/*
 * Searches for an audio-jack reader configuration that works on the current phone by trying
 * candidate profiles one after another on a worker thread, then reports and saves the best one.
 * The constructor picks a manufacturer-specific ConfigHelper, startAutoConfig either reports the
 * saved config or starts the thread, and run wraps configUniMagSelectBestOne with volume setup and
 * a final notify of the caller's mutex. For each profile the thread sends reader commands through
 * uniMagReaderHelper and blocks on a per-command mutex until onReceiveMsgCommandResult or
 * onReceiveMsgTimeout, called from another thread, sets bReturnedCommand and commandResult and
 * notifies it. safeStop sets askedToBeStopped, which every loop and wait polls, and wakes those
 * waits.
 */
package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.WaveformAnalyze;
import IDTech.MSR.uniMag.WaveformAnalyze.WaveformAnalyzeResult;
import IDTech.MSR.uniMag.autoConfigMsg;
import IDTech.MSR.uniMag.uniMagReaderHelper;

import android.content.Context;
import android.os.Build;

import com.zallatia.unimag.command.CommandExecutor;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.AudioHelper;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.ConfigFileUtil;
import com.zallatia.unimag.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs as its own thread and receives command replies and timeouts through the autoConfigMsg
 * callbacks; setUniMagReaderHelper must be called before start, because every command goes through
 * myUniMagReaderHelper.
 */
public class AutoConfig extends Thread implements autoConfigMsg {
	public static final String VERSION_NUMBER ="0.9";
	public static final String LOG_TAG = "AutoConfig";
	/**
	 * Public and static, so every instance and getManufacturer share the value read once in the
	 * static block; it stays "Unknown Manufacturer" if reflection fails.
	 */
	public static String manufacturer="Unknown Manufacturer";
	private static String model="Unknown Model";
	private AutoConfigClient client ;
	private Context context;
	/**
	 * Caller-supplied lock; run notifies all threads waiting on it when the search ends for any
	 * reason, so a caller can block on it until the result is in. It may be null.
	 */
	private Object mutex;
	private boolean bSaveLog=false;
	private boolean isSupportCommands = false;
	/**
	 * recordMutex and playMutex are only notified, in safeStop, to wake any thread waiting on
	 * them.
	 */
	private Object recordMutex = new Object();
	private Object playMutex = new Object();
	private uniMagReaderHelper myUniMagReaderHelper = null;
	/**
	 * Static, so the count from the last addProfiles call is shared by all instances;
	 * getCurrentExecutionPercent divides by it.
	 */
	private static int totalCount=0;
	
	/**
	 * Static and never reset by a new run: profiles up to this index are skipped on the next
	 * search, so a later instance resumes after the last profile tried until
	 * resetProfileTriedIndex sets it back to 0.
	 */
	private static int indexOfProfileTried=0;
	private ConfigHelper configHelper;
	/**
	 * Start value 1 is the ceiling in setCurrentBestProfile: only results below it can become the
	 * best one.
	 */
	private double currentBestResult=1;
	private static String bestProfileName="";
	private StructConfigParameters currentBestConfig;
	/**
	 * Stays null unless the three-argument startAutoConfig sets it; it is passed to
	 * ConfigFromXMLFile.Initial as given.
	 */
	String strXMLfilename = null;
	
	/**
	 * Reads Build.MANUFACTURER and Build.MODEL through reflection; if any of the three exceptions
	 * is caught, the remaining field keeps its "Unknown" default and the class still loads.
	 */
	static 
	{
        try{
        	Class myClass = Build.class;
			Field myfield = myClass.getField("MANUFACTURER");
			manufacturer = (String)myfield.get(new Build());
			myfield = myClass.getField("MODEL");
			model = (String)myfield.get(new Build());
        } catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
    }
	
	public static String getVersion()
	{
		return VERSION_NUMBER;		
	}
	
	/**
	 * Chooses the helper by a case-insensitive match on the manufacturer read at class load, for
	 * example "samsung" or "SAMSUNG" both give SamsungConfigHelper; any other or null manufacturer
	 * gets the base ConfigHelper. The helper later supplies the profile list through addProfiles.
	 */
	public AutoConfig (AutoConfigClient client , Context context, Object mutex)
	{			
		this.context = context;
		this.mutex=mutex;
		this.client = client;
		//try to get specific config helper accoding to the manufacturer.
		//if not found the manufacturer specific config helper, use ConfigHelper.java
		if(manufacturer!=null)
		{
			if(manufacturer.equalsIgnoreCase("Samsung"))
			{
				configHelper= new SamsungConfigHelper(manufacturer, model);
			}
			else if(manufacturer.equalsIgnoreCase("htc"))
			{
				configHelper= new HtcConfigHelper(manufacturer, model);
			}
			else if(manufacturer.equalsIgnoreCase("LGE"))
			{
				configHelper= new LGEConfigHelper(manufacturer, model);
			}
			else if(manufacturer.equalsIgnoreCase("Motorola"))
			{
				configHelper= new MotorolaConfigHelper(manufacturer, model);
			}
			else if(manufacturer.equalsIgnoreCase("Toshiba"))
			{
				configHelper = new ToshibaConfigHelper(manufacturer, model);
			}
			else{
				configHelper = new ConfigHelper(manufacturer, model);
			}
		}
		else{
			configHelper = new ConfigHelper(manufacturer, model);
		}
		
		// Naming the thread makes it easy to find in thread dumps and logcat.
		setName("AutoConfig");		
	}
	public void setUniMagReaderHelper( uniMagReaderHelper obj )
	{
		myUniMagReaderHelper = obj;
	}
	public void setEnableSaveLog(boolean b)
	{
		bSaveLog = b;
	}	
	public void setSupportCommands(boolean supportCommands)
	{
		isSupportCommands = supportCommands;
	}	
	/**
	 * Reads the last config written by ConfigFileUtil.saveConfigToFile, which each successful
	 * search does.
	 */
	public ConfigParameter getSavedConfig()
	{
		return ConfigFileUtil.getConfigFromSavedFile(context);
	}
	/**
	 * Maps profiles tried to 1..99 while the search runs, keeping 0 and 100 for before and after:
	 * with totalCount 40, indexOfProfileTried 3 gives 300/40 = 7; index 0 gives 0 and is raised to
	 * 1; index 40 gives 100 and is capped at 99. With totalCount 0 it returns 0 and avoids
	 * dividing by zero.
	 */
	private int getCurrentExecutionPercent() {
		int percent=0;
		if(totalCount!=0)
		{			
			percent = (indexOfProfileTried*100)/totalCount;
			if (percent==0) percent = 1;
			if (percent>=100) percent = 99;
		}
		return percent;
	}
	/**
	 * With overwriteSavedConfig false no search runs and the saved config is reported at once on
	 * the calling thread; otherwise the thread is started. A Thread can only be started once, so a
	 * second call with true on the same instance throws IllegalThreadStateException.
	 */
	public void startAutoConfig(boolean overwriteSavedConfig ,int method)
	{
		if( !overwriteSavedConfig )
		{
			client.reportConfig(ConfigFileUtil.getConfigFromSavedFile(context), true);
		}
		else{
			start();
		}
	}
	public void startAutoConfig(String strXMLfilename , boolean overwriteSavedConfig ,int method)
	{		
		this.strXMLfilename = strXMLfilename;
		startAutoConfig(overwriteSavedConfig, method);
	}

	/**
	 * Writes a header and one row per queued analyze result to both logcat and the clean log file;
	 * an empty list writes nothing.
	 */
	private void WriteWaveformAnalyzeResultsInfo(List<WaveformAnalyzeResult> queueAnalyzeResult)
	{
		int Qsize=queueAnalyzeResult.size();
		if(Qsize>0)
		{			
			Log.d("***~~~***", ">>>>>>>>****Waveform Analyze Results Info("+Qsize+")****>>>>>>>>");	
			Log.d("***~~~***", "Index:   Result:    InputFreq:   Baud Rate:  Buffersize:   Profile:");
			CommUtil.WriteCleanLogIntoFile(">>>>>>>>****Waveform Analyze Results Info("+Qsize+")****>>>>>>>>");
			CommUtil.WriteCleanLogIntoFile("Index:   Result:   InputFreq:    Baud Rate:  Buffersize: Profile:");
			for(int i=0;i<Qsize;i++)
			{
				WaveformAnalyzeResult queueResult=queueAnalyzeResult.get(i);
				WriteWaveformAnalyzeProfileInfo(i,queueResult);
			}
		}
	}
	/**
	 * The file row marks profiles with voice recognition enabled by appending "(VG)" to the
	 * result; the logcat row never has the marker.
	 */
	private void WriteWaveformAnalyzeProfileInfo(int i,WaveformAnalyzeResult queueResult )
	{
		String profileName=queueResult.strProfileName;
		String strResult= Common.getDoubleValue(queueResult.resultOfAnalyze);  		
		int baudRate=queueResult.structConfigParameters.getBaudRate();
		int freq=queueResult.structConfigParameters.getFrequenceInput();
		int bufferSize=queueResult.structConfigParameters.getRecordBufferSize();
		int voice_recognition=queueResult.structConfigParameters.getUseVoiceRecognition();		
		if(voice_recognition==0)
		{
			CommUtil.WriteCleanLogIntoFile("No.("+(i)+") , "+strResult+" , "+freq+" , "+baudRate+" , "+bufferSize+" , "+profileName);
		}
		else{
			CommUtil.WriteCleanLogIntoFile("No.("+(i)+") , "+strResult+"(VG) , "+freq+" , "+baudRate+" , "+bufferSize+" , "+profileName);
		}	   
		Log.d("***~~~***", "No.("+(i)+") , "+strResult+" , "+freq+" , "+baudRate+" , "+bufferSize+" , "+profileName);		
	}	
	@Override
	public void run()
	{
		try
		{
			// Cleared at the start of each run so the polling checks below start from not stopped.
			askedToBeStopped= false;
			AudioHelper audioHelper=new AudioHelper(context);
			if(null == audioHelper){
				return;
			}
			// The volume is set before the search and restored after it, also when
			// configUniMagSelectBestOne throws.
			audioHelper.setVolume();
			try
			{
				configUniMagSelectBestOne();
			}
			finally
			{
				audioHelper.resetVolume();
			}
		}
		catch(Exception ex)
		{
			/*
			 * if there's an exception thrown out and the auto config was not asked to terminate by us
			 * notify client there's an exception, config failed. 
			 */
			Log.e(LOG_TAG, "Autoconfig aborted due to Throwable: ");
			ex.printStackTrace();
			// A failure caused by a stop request is not reported, because safeStop's caller
			// already knows the search ended; any other exception gets a null config.
			if(!askedToBeStopped())
				client.reportConfig(null, false);
		}
		finally
		{
			Log.d(LOG_TAG, "MainThread is done. Notify the calling thread.");
			CommUtil.closeLogFile();
			// Wakes whoever waits on the caller's mutex only after the log file is closed, so the
			// result and log are complete when it wakes.
			if(mutex!=null)
			{
				try
				{
					synchronized(mutex)
					{
						mutex.notifyAll();
					}
				}
				catch(IllegalMonitorStateException ex){ }
			}
		}
	}
	
	/**
	 * Cancels any pending set-baud-rate command on the reader helper; it is called after each
	 * command wait, whatever the command was.
	 */
	private void stopEveryThing()
	{
		myUniMagReaderHelper.cancelCommandSetBaudRate();
		
	}
	/**
	 * Lock for the set-baud-rate reply; onReceiveMsgCommandResult and onReceiveMsgTimeout with
	 * command ID 5 notify it.
	 */
	private Object  sendCmdSetBaudrateMutex = new Object ();
	/**
	 * Sends the set-baud-rate command with output wave direction 0 and, if no reply comes, again
	 * with direction 1, storing the direction that answered in p. Returns 2 when either attempt
	 * got a reply, 1 when both failed, and 0 when stopped or when the first wait ends early
	 * through a stop or interrupt.
	 */
	private int trySetBaudrate( ConfigParameter p )
	{
		//set baudrate
		int ret = 0;
		int baudrate = p.getBaudRate() ;
		int outputFreq = p.getOutputFrequency(); 
		int inputFQ = p.getInputFrequency();				
		Log.i( LOG_TAG , "TRY Set baud rate ["+ baudrate +"]" );
		Log.i( LOG_TAG , "TRY with Output/Input Frequencies = ["+ outputFreq +"/" +inputFQ+"]" );
		if( !askedToBeStopped() )
		{
			myUniMagReaderHelper.AutoConfigSetParameters(p );
			// Cleared before sending so a reply left over from an earlier command cannot count as
			// this one's answer.
			bReturnedCommand = false ;
			myUniMagReaderHelper.setAutoConfigMsgReceiver( this );
			myUniMagReaderHelper.sendCommandSetBaudrateForAutoCfg( 0 );
			Log.d("***~~~***", "***=== sending the set baud rate command (0)");

			// The send happens before taking the lock, so a reply arriving before wait is entered
			// only sets bReturnedCommand; the flag, not the notify, decides success after the
			// wait.
			synchronized( sendCmdSetBaudrateMutex )
			{
				if(!mutexWaitProcess(sendCmdSetBaudrateMutex))
				{
					return 0;
				}
				stopEveryThing();					
			}
			Log.d("***~~~***", "***===  command end");
			
			if( bReturnedCommand )
			{
				Log.d("***~~~***", "***=== set baud rate okay...");
				String returnCommand = Common.getHexStringFromBytes( commandResult );
				Log.w( LOG_TAG , "Found result - [" + returnCommand + "]" );
				CommUtil.WriteLogIntoFile("set baud rate okay - ["+ new String( commandResult ) +"]" );
				// Records which output direction got the reply so the config built from p later
				// uses it.
				p.setOutputWaveDirection( (short) 0 );
				if( !askedToBeStopped() )
				{
					ret = 2;
				}
			}
			else
			{
				if( !askedToBeStopped() )
				{
					myUniMagReaderHelper.AutoConfigSetParameters(p);
					bReturnedCommand = false ;
					myUniMagReaderHelper.setAutoConfigMsgReceiver( this );
					myUniMagReaderHelper.sendCommandSetBaudrateForAutoCfg( 1 );		
					Log.d("***~~~***", "***=== sending the set baud rate command (1)");

					synchronized( sendCmdSetBaudrateMutex )
					{				
						try 
						{
							// The second attempt waits once for at most three seconds; a reply or
							// timeout notify ends this wait early.
							sendCmdSetBaudrateMutex.wait( 3000 );
							stopEveryThing();
						}
						catch (InterruptedException ex) { }
					}		
					Log.d("***~~~***", "***===  send baud rate command end");
					if( bReturnedCommand )
					{						
						Log.d("***~~~***", "***=== set baud rate okay...");
						String returnCommand = Common.getHexStringFromBytes( commandResult );
						Log.w( LOG_TAG , "Found result - [" + returnCommand + "]" );
						CommUtil.WriteLogIntoFile("set baud rate okay - ["+ new String( commandResult ) +"]" );
						p.setOutputWaveDirection( (short) 1 );
						if( !askedToBeStopped() )
						{
							ret = 2;
						}
					}else
					{
						if( !askedToBeStopped() )
						{
							ret  = 1;
						}
					}
				}
			}
		}
		return ret;  
	}
	// Waits up to eight one-second periods on the given mutex; false if stopped or interrupted.
	private boolean mutexWaitProcess(Object Mutex) {
		if( !askedToBeStopped() )
		{			
			try 
			{				
				for(int i =0; i< 8; i++)
				{
					if(!askedToBeStopped())
						Mutex.wait(1000);	
					else
						return false;
				}		
				return true;
			}
			catch (InterruptedException ex) 
			{
				Log.d("##### Notified #####", "##### Notified #####");
				return false;
			}
		} 		
		return false;
	}

	/**
	 * Guards askedToBeStopped and is also what safeStop waits on until the worker thread polls the
	 * flag.
	 */
	private Object stopConfigMutex = new Object();
	private boolean askedToBeStopped = false;
	/**
	 * One lock per command so each callback wakes only the wait for its own command: long string
	 * is command ID 6, settings 4, power-up string 3.
	 */
	private Object sendCmdGetLongStringMutex = new Object();
	private Object sendCmdGetSettingsMutex = new Object();
	private Object sendCmdGetPowerStringMutex=new Object ();
	/**
	 * Walks the profile list once. For each usable profile it may set the baud rate, finds an
	 * input wave direction that gets a power-up reply, then with command support finds an output
	 * direction that gets a long-string reply, analyzes the waveform and records the best score.
	 * If WaveformAnalyze.chooseOneBestRapidly picks a winner the config is saved and reported at
	 * once; otherwise after the loop chooseOneBest is tried, then the best scored profile, and
	 * finally a null config is reported.
	 */
	private void configUniMagSelectBestOne() throws Exception
	{

		Log.i(LOG_TAG, "Start to configure " + model + " by " + manufacturer);	
		CommUtil.WriteLogIntoFile("****** ===== Start to auto configure "+model+" ===== ********");

		if(askedToBeStopped())
			return;
	
		client.reportProgress(0);		
		CommUtil.createLogFile(context);
		CommUtil.setEnableSaveLog(bSaveLog);
		// Clears results kept by WaveformAnalyze from an earlier run, so the choosing calls below
		// only weigh this run's profiles.
		WaveformAnalyze.clearResults();
		int baudRate=0;
		int failureCount=0;
		int successCount=0;
		// Each entry is a one-element array holding the milliseconds one profile attempt took,
		// later averaged by getAverageInfo.
		List<long[]> failedTime=new ArrayList<long[]>();
		List<long[]> SucceededTime=new ArrayList<long[]>();			 
		Common.getCurrentTime();		 
		ConfigFromXMLFile myConfigFromXMLFile =new ConfigFromXMLFile();
		StructConfigParameters myStructConfigParameters=null;
		
		// Both start at -1, meaning not yet found; once a profile gets a reply with a direction,
		// later profiles only try that direction.
		int outWavDirection = -1;
		int inWavDirection = -1;		
		myConfigFromXMLFile.Initial(strXMLfilename , manufacturer);
		ConfigParameter parameter;
		int currentIndex=0;
		int count_of_profile_tried = 0;
		// totalCount must be set before the loop, because the progress percentage divides by it.
		totalCount=myConfigFromXMLFile.addProfiles(configHelper);
		Log.i(LOG_TAG, "** total count "+totalCount);
		while(((myStructConfigParameters=myConfigFromXMLFile.getNextConfig())!=null)&&!askedToBeStopped())
		{
			short d1, d2;
			// The previous profile's baud rate decides whether the set-baud-rate command is
			// needed; the first profile compares against 0, so it always differs.
			int prevBaudRate=baudRate;
			baudRate=myStructConfigParameters.getBaudRate();	
			// Counts every profile the loop visits, including ones skipped below; the summary
			// later subtracts successCount from it.
			failureCount++;
			currentIndex++;
			// Skips profiles already tried by an earlier run, because indexOfProfileTried is
			// static. Example: after a run that stopped at the fifth profile, the next run skips
			// currentIndex 1 to 5 and resumes at 6.
			if(currentIndex<=indexOfProfileTried)
				continue;
			indexOfProfileTried++;
			
			//without command support, only 9600 baud profiles are tried
			if(!isSupportCommands && 9600 != baudRate)
				continue;
			
			//not supported frequency
			if(!Common.checkFrequencySupported(myStructConfigParameters.getFrequenceInput(),
					myStructConfigParameters.getFrequenceOutput()))
			{
				Log.i(LOG_TAG, "checkFrequencySupported , continue, skipped output/input freq: " + 
						myStructConfigParameters.getFrequenceOutput()+"/"+
						myStructConfigParameters.getFrequenceInput());	
				CommUtil.WriteLogIntoFile("** checkFrequencySupported , continue, skipped output/input freq: " + 
						myStructConfigParameters.getFrequenceOutput()+"/"+
						myStructConfigParameters.getFrequenceInput());
				continue;
			}
			
			//not enough sample point
			if((myStructConfigParameters.getFrequenceInput()/myStructConfigParameters.getBaudRate())< 3)
			{
				Log.i(LOG_TAG, "Skip profile: not enough sample points (input freq/baud rate: "+
						myStructConfigParameters.getFrequenceInput()+"/"+
						myStructConfigParameters.getBaudRate());
				CommUtil.WriteLogIntoFile("Skip profile: not enough sample points (input freq/baud rate: "
						+ myStructConfigParameters.getFrequenceInput()+"/"+
						myStructConfigParameters.getBaudRate());
				continue;
			}						
		
			if(askedToBeStopped())
				return;
			
			client.reportProgress( getCurrentExecutionPercent() );
			CommUtil.WriteLogIntoFile("****** TRY "+myStructConfigParameters.getModelNumber()+" PROFILE********");
			CommUtil.WriteLogIntoFile("****** PROFILE Index: "+indexOfProfileTried+"/"+totalCount+"********");
			Log.i("***~~~***", "****** TRY "+myStructConfigParameters.getModelNumber()+" PROFILE********");
			Log.i("***~~~***", "****** PROFILE Index: "+indexOfProfileTried+"/"+totalCount+"********");
			Log.w(LOG_TAG, myStructConfigParameters.toString());
			long beginTime;
			parameter = CommUtil.getConfigParameterFromStruct(manufacturer,
					myStructConfigParameters.getModelNumber(),
					myStructConfigParameters);
			byte shuttleChannelType = parameter.getShuttleChannel( );
			// With command support, once one profile has passed the long-string step, later
			// profiles are only tried when their shuttle channel byte is 0x30.
			if(	shuttleChannelType != 0x30 && 0 < count_of_profile_tried && isSupportCommands)
			{
				continue;
			}
		    beginTime=Common.getCurrentTime();		
			//try to set baud rate 
			if( null != parameter )
				parameter.setPreambleFactor((short)2);
			// The baud rate is only sent when it changes between consecutive profiles, since the
			// reader keeps the last one set.
			if( isSupportCommands && prevBaudRate != baudRate )	
			 {
				trySetBaudrate(parameter);
			}
			else
				Log.i(LOG_TAG, "setBaudRate command skipped");
		
		
				try
				{
					/*
					 * Identify the set of configs that is likely the one.
					 */
					if(!isSupportCommands){
						// Without command support the profile index is set here; with it, it is
						// set before each long-string attempt instead.
						WaveformAnalyze.setProfileIndex(currentIndex);
					}
					boolean search_success = false;
					// Tries input wave direction 1, then 0, stopping at the first one that gets a
					// power-up reply; once inWavDirection is known only that value is tried.
					for(d2 = 1; d2 >= 0 && !askedToBeStopped() && !search_success; d2--) {
						if( inWavDirection >= 0 && inWavDirection != d2){
							Log.i(LOG_TAG, "inWaveDirection skipped: "+ d2);
							continue;
						}
						Log.i(LOG_TAG, "Trying with input wave direction: "+ d2);
						parameter.setInputWaveDirection( (short) d2 );
						myStructConfigParameters.setWaveDirection( d2);
						
						myUniMagReaderHelper.AutoConfigSetParameters(parameter );
						// Cleared before each send so only a reply to this request sets it; the
						// helper's receiver is set again because the helper may have been given
						// new parameters.
						bReturnedCommand = false ;
						myUniMagReaderHelper.setAutoConfigMsgReceiver( this );
		
						if( askedToBeStopped() )
							break;
						myUniMagReaderHelper.sendCommandGetPowerupString4AutoConfig();
						Log.d("***~~~***", "***=== Geting power up string command");
						synchronized( sendCmdGetPowerStringMutex )
						{				
							// A stop or interrupt during the wait ends the direction search with
							// search_success still false, so this profile is not analyzed.
							if(!mutexWaitProcess( sendCmdGetPowerStringMutex ))
							{
								break;
							}
							stopEveryThing();
						}		
						Log.d("***~~~***", "***===  command end");
						// A missing reply counts as a failed attempt for timing and the other
						// direction is tried next.
						if( !bReturnedCommand )
						{									
							Log.d("***~~~***", "***=== failed to get powerup string, continue");
							CommUtil.WriteLogIntoFile("failed to get powerup string, continue - " );
							long timeLast = Common.getTimeLastMs(beginTime);
							long[] timevalue=new long[1];
							timevalue[0]= timeLast;
							failedTime.add(timevalue);
							continue;
						}
						search_success = true;
						inWavDirection = d2;
						Log.i(LOG_TAG, "Found input wave direction: "+ d2);
					}
					if( search_success )
					{
						Log.d("***~~~***", "***=== Get the powerup string, now checking the format...");
						String powerUpString = Common.getHexStringFromBytes( commandResult );						
						Log.w( LOG_TAG , "Get Power up string result : [" + powerUpString+ "]" );
						CommUtil.WriteLogIntoFile("Get Powerup String: ["+ new String( commandResult ) +"]" );
						if(askedToBeStopped())
						{
							return;
						}
						String powerUpStringCheck = new String( commandResult );
						// The reply is checked as text, not hex, for the "IDT" prefix; any other
						// reply ends this profile without analysis or timing entry.
						if(powerUpStringCheck.startsWith("IDT"))
						{
							CommUtil.WriteLogIntoFile("Get Power up string okay. Begin to get long string.");
							if( isSupportCommands  ){
								boolean bSearchingDirection = true;
								// Tries output wave direction 1, then 0, or only the direction
								// already found; bSearchingDirection turns false after one
								// successful analysis.
								for(d1 = 1; d1 >= 0 && !askedToBeStopped()  && bSearchingDirection ; d1--) {
									if(-1 == outWavDirection || outWavDirection == d1){
										parameter.setOutputWaveDirection( (short) d1 );
										myStructConfigParameters.setDirectionOutputWave( d1 );
									}
									else 
										{
											Log.i(LOG_TAG, "outWaveDirection skipped: "+ d1);
											continue;
										}
									Log.w( LOG_TAG , "Testing out wave direction: [" + d1 + "]" );
									CommUtil.WriteLogIntoFile("Testing out wave direction: [" + d1 + "]" );
									WaveformAnalyze.setProfileIndex(currentIndex);
									myUniMagReaderHelper.AutoConfigSetParameters(parameter );
									bReturnedCommand = false ;
									myUniMagReaderHelper.setAutoConfigMsgReceiver( this );
									
									if( askedToBeStopped() )
										break;
									myUniMagReaderHelper.sendCommandGetLongString4AutoConfig();
									Log.d("***~~~***", "***=== Get long string command");
									synchronized( sendCmdGetLongStringMutex )
									{				
										if(!mutexWaitProcess( sendCmdGetLongStringMutex ))
										{
											break;
										}
										stopEveryThing();		
									}		
									Log.d("***~~~***", "***===  command end");
									if( !bReturnedCommand )
									{
										// Waveform data captured for a rejected reply is cleared
										// so it does not feed the analysis of the next attempt.
										WaveformAnalyze.clearWaveform();
										Log.d("***~~~***", "***=== Incorrect long string Format, continue");
										CommUtil.WriteLogIntoFile("Incorrect long string Format - " );
									}
									else
									{
										// Stored as soon as a long-string reply arrives, before
										// the settings step below, so later profiles only try this
										// direction.
										outWavDirection = d1;
										// A long-string reply whose first byte is 0x15 is treated
										// as the older-firmware case, and the settings command is
										// sent to get data for the analysis instead.
										if( commandResult[0] == 0x15){
											Log.i(LOG_TAG , "Reader with older firmware detected.");
											CommUtil.WriteLogIntoFile("Reader with older firmware detected.");
											WaveformAnalyze.clearWaveform();
											WaveformAnalyze.setProfileIndex(currentIndex);	
											bReturnedCommand = false ;
											myUniMagReaderHelper.sendCommandGetSetting4AutoConfig();
											Log.d("***~~~***", "***=== Get settings command");
											synchronized( sendCmdGetSettingsMutex )
											{				
												if(!mutexWaitProcess( sendCmdGetSettingsMutex ))
												{
													break;
												}
												stopEveryThing();
											}		
											Log.d("***~~~***", "***===  command end");
											if(!bReturnedCommand)
											{
												WaveformAnalyze.clearWaveform();
												Log.d("***~~~***", "***=== Incorrect settings Format, continue");
												CommUtil.WriteLogIntoFile("Incorrect settings Format - " );
												// Here continue moves to the next output direction;
												// a failed settings reply does not count as a tried
												// profile.
												continue;
											}	
										}
										count_of_profile_tried++;
										successCount++;

										double result=0;
										WaveformAnalyze.setProfileName(myStructConfigParameters.getModelNumber());
										WaveformAnalyze.setStructConfigParameters(myStructConfigParameters);
										// The analysis reads the waveform captured during the
										// command exchange and returns a score where lower is
										// better, as setCurrentBestProfile expects.
										result = WaveformAnalyze.analyzeWaveform();	
		
										Log.d("***~~~***", "***********************************");
										Log.d("***~~~***", "***=== Current Found long string / settings result");
										Log.w(LOG_TAG,  "Long string / settings data - [" + 
												Common.getHexStringFromBytes(commandResult) + "]" );
										CommUtil.WriteLogIntoFile("Found long string / Settings result - ["+ Common.getHexStringFromBytes(commandResult) +"]");
										Log.d("***~~~***", "****** Okay for "+myStructConfigParameters.getModelNumber()+" PROFILE, ("+indexOfProfileTried+"/"+totalCount+")********");
										Log.d("***~~~***", "****** Analyze result = "+ Common.getDoubleValue(result) +"********");
										CommUtil.WriteLogIntoFile("****** Okay for "+myStructConfigParameters.getModelNumber()+" PROFILE, ("+indexOfProfileTried+"/"+totalCount+")********");
										CommUtil.WriteLogIntoFile("****** Analyze result = "+ Common.getDoubleValue(result) +"********");

										// Example: scores 0.4, 0.2 and 0.3 in that order make the
										// first two the best in turn and leave 0.2 kept.
										if(setCurrentBestProfile(myStructConfigParameters.getModelNumber(),result,myStructConfigParameters))
										{
											Log.d("***~~~***", "new best profile found ("+myStructConfigParameters.getModelNumber()+") with result value: "+Common.getDoubleValue(result));
										}
										client.reportProgress( getCurrentExecutionPercent() , result , myStructConfigParameters.getModelNumber());
										
										// A non-null result means WaveformAnalyze is already
										// confident in one profile, so the search ends early and
										// the rest of the list is not tried.
										WaveformAnalyzeResult waa = WaveformAnalyze.chooseOneBestRapidly();
										if( null != waa )
										{													
											CommUtil.WriteLogIntoFile("********** CHOOSED ONE BEST FROM 3 RESULTS**********");
											List<WaveformAnalyzeResult> queueAnalyzeResult=WaveformAnalyze.getqueueAnalyzeResult();		
											WriteWaveformAnalyzeResultsInfo(queueAnalyzeResult);
											

											Log.d("***~~~***", "********** CHOOSED ONE BEST FROM 3 RESULTS**********");
											Log.d("***~~~***", "**** Index of Profile = " + waa.indexOfProfile + " ***");	
											Log.d("***~~~***", "**** Analyze result = "+ Common.getDoubleValue(waa.resultOfAnalyze) +" ***");
											Log.d("***~~~***", "**** Profile Name = " + waa.strProfileName + " ***");
										
											// The reported config is built from the chosen queued
											// result, which need not be the profile just tried.
											parameter =CommUtil.getConfigParameterFromStruct( 
														manufacturer, 
														waa.strProfileName , 
														waa.structConfigParameters );


											try 
											{
												//open for save last good config
												ConfigFileUtil.saveConfigToFile(context, parameter);
											}
											catch (IOException e1) 
											{
												Log.d("***~~~***", "***=== saveConfigToFile:"+e1.toString());
											}		
											Log.d("***~~~***", "***=== reportConfig");	
											client.reportConfig(parameter, false);
											CommUtil.closeLogFile();
											return;
											
										}
										long timeLast = Common.getTimeLastMs(beginTime);
										long[] timevalue=new long[1];
										timevalue[0]= timeLast;
										SucceededTime.add(timevalue);
										bSearchingDirection = false;
									}										
								}
								// Neither output direction produced an analyzed result, so the
								// attempt is timed as a failure.
								if( bSearchingDirection )
								{
									long timeLast = Common.getTimeLastMs(beginTime);
									long[] timevalue=new long[1];
									timevalue[0]= timeLast;
									failedTime.add(timevalue);
								}
							}else{
								//read setting command not support										
								successCount++;
								Log.d("***~~~***", "***=== Search the profile okay without support commands.");
								CommUtil.WriteLogIntoFile("search the profile okay without support commands.");
								Log.d("***~~~***", "***=== WriteLogIntoFile");
								double result=0;
								WaveformAnalyze.setProfileName(myStructConfigParameters.getModelNumber());
								WaveformAnalyze.setStructConfigParameters(myStructConfigParameters);
								result = WaveformAnalyze.analyzeWaveform();											
								Log.d("***~~~***", "****** Okay for "+myStructConfigParameters.getModelNumber()+" PROFILE, ("+indexOfProfileTried+"/"+totalCount+")********");
								Log.d("***~~~***", "****** Analyze result = "+ Common.getDoubleValue(result) +"********");
								CommUtil.WriteLogIntoFile("****** Okay for "+myStructConfigParameters.getModelNumber()+" PROFILE, ("+indexOfProfileTried+"/"+totalCount+")********");
								CommUtil.WriteLogIntoFile("****** Analyze result = "+ Common.getDoubleValue(result) +"********");
								if( myStructConfigParameters.getUseVoiceRecognition() == 1  )
								{
									CommUtil.WriteLogIntoFile("****** PROFILE With Voice Recognition******");
								}	
			
								if(setCurrentBestProfile(myStructConfigParameters.getModelNumber(),result,myStructConfigParameters))
								{
									Log.d("***~~~***", "new best profile found ("+myStructConfigParameters.getModelNumber()+") with result value: "+Common.getDoubleValue(result));
								}
								client.reportProgress( getCurrentExecutionPercent() , result , myStructConfigParameters.getModelNumber());
								
								long timeLast = Common.getTimeLastMs(beginTime);
								long[] timevalue=new long[1];
								timevalue[0]= timeLast;
								SucceededTime.add(timevalue);
								

								WaveformAnalyzeResult waa = WaveformAnalyze.chooseOneBestRapidly();	
								if(waa!=null)
								{
									Log.d("***~~~***", "********** CHOOSED ONE BEST RAPIDLY**********");
									Log.d("***~~~***", "**** Index of Profile = " + waa.indexOfProfile + " ***");	
									Log.d("***~~~***", "**** Analyze result = "+ Common.getDoubleValue(waa.resultOfAnalyze) +" ***");
									Log.d("***~~~***", "**** Profile Name = " + waa.strProfileName + " ***");
									CommUtil.WriteLogIntoFile("********** CHOOSED ONE BEST RAPIDLY**********");
									List<WaveformAnalyzeResult> queueAnalyzeResult=WaveformAnalyze.getqueueAnalyzeResult();		
									WriteWaveformAnalyzeResultsInfo(queueAnalyzeResult);									
									parameter =CommUtil.getConfigParameterFromStruct(
																manufacturer,
																waa.strProfileName , 
																waa.structConfigParameters );
									try 
									{
										//open for save last good config
										ConfigFileUtil.saveConfigToFile(context, parameter);
									}
									catch (IOException e1) 
									{
										Log.d("***~~~***", "***=== saveConfigToFile:"+e1.toString());
									}		
									Log.d("***~~~***", "***=== reportConfig");	
									client.reportConfig(parameter, false);
									CommUtil.closeLogFile();
									return;	
								}
							}
						}
					}
				}				
				catch(Exception e)
				{
					// Any exception while trying one profile is logged and the loop moves on to
					// the next profile instead of ending the search.
					AudioControl.setStillPlayingAudio(true);
					Log.d(LOG_TAG,e.getMessage());
				}
			
		}//while end for process
		// After all profiles, chooseOneBest weighs every queued result; only if it returns null
		// does the search fall back to the best score kept by setCurrentBestProfile.
		if(!askedToBeStopped()){
			WaveformAnalyzeResult waa = WaveformAnalyze.chooseOneBest();	
			if(null != waa)
			{
				CommUtil.WriteCleanLogIntoFile("********** TO CHOOSED ONE BEST FROM PROFILES **********");
				Log.d("***~~~***", "**********CHOOSED ONE BEST**********");
				Log.d("***~~~***", "**** Index of Profile = " + waa.indexOfProfile + " ***");	
				Log.d("***~~~***", "**** Analyze result = "+ waa.resultOfAnalyze +" ***");
				Log.d("***~~~***", "**** Profile Name = " + waa.strProfileName + " ***");
				List<WaveformAnalyzeResult> queueAnalyzeResult=WaveformAnalyze.getqueueAnalyzeResult();		
				WriteWaveformAnalyzeResultsInfo(queueAnalyzeResult);
				CommUtil.WriteCleanLogIntoFile("********** CHOOSED ONE BEST, <"+waa.strProfileName +"> be selected"+"**********");
	
				parameter =CommUtil.getConfigParameterFromStruct( 
											manufacturer, 
											waa.strProfileName , 
											waa.structConfigParameters );
				Log.d("***~~~***", "***=== reportConfig, input Freq="+parameter.getInputFrequency());
				Log.d("***~~~***", "***=== reportConfig, input baud rate="+parameter.getBaudRate());
				Log.d("***~~~***", "***=== reportConfig, buffersize="+parameter.getReadBufferSize());
				CommUtil.WriteLogIntoFile("___________To Connect___________");
				CommUtil.WriteLogIntoFile("***=== reportConfig, input Freq="+parameter.getInputFrequency());
				CommUtil.WriteLogIntoFile("***=== reportConfig, input baud rate="+parameter.getBaudRate());
				CommUtil.WriteLogIntoFile("***=== reportConfig, buffersize="+parameter.getReadBufferSize());
				CommUtil.WriteCleanLogIntoFile("Time cost info on " + model );
				// sub is profiles visited minus profiles that succeeded; those without a
				// failedTime entry were skipped. Example: 10 visited, 2 succeeded and 3 timed
				// failures give sub 8, of which 5 were skipped.
				int sub = failureCount-successCount;

				if( sub -failedTime.size() > 0 ){
					CommUtil.WriteCleanLogIntoFile(sub+" profiles failed, " + "include "+(sub-failedTime.size())+" skipped"); 					
					CommUtil.WriteCleanLogIntoFile(failedTime.size()+" profiles tried and failed,"+"average time:" +getAverageInfo(failedTime)+",failedTime size="+failedTime.size()); 
				}
				else
					CommUtil.WriteCleanLogIntoFile(sub+" profiles tried and failed,"+"average time:" +getAverageInfo(failedTime)+",failedTime size="+failedTime.size());
				CommUtil.WriteCleanLogIntoFile(successCount+" profiles succeeded,"+"average time:" +getAverageInfo(SucceededTime)+",SucceededTime size="+SucceededTime.size());
				try 
				{
					//open for save last good config
					ConfigFileUtil.saveConfigToFile(context, parameter);
				}
				catch (IOException e1) 
				{
					Log.d("***~~~***", "***=== saveConfigToFile:"+e1.toString());
				}		
				Log.d("***~~~***", "***=== reportConfig");	
				client.reportConfig(parameter, false);
				CommUtil.closeLogFile();
			}
			else
			{
				if(!askedToBeStopped())
				{	
					// The fallback uses the profile with the lowest score below 1, with the name
					// stored alongside it.
					if(currentBestConfig!=null)
					{
						parameter=CommUtil.getConfigParameterFromStruct(manufacturer, bestProfileName, currentBestConfig);
						try 
						{
							ConfigFileUtil.saveConfigToFile(context, parameter);
						}
						catch (IOException e1) 
						{
							Log.d("***~~~***", "***=== saveConfigToFile:"+e1.toString());
						}
						Log.d("***~~~***","End of search, best profile has been selected: "+bestProfileName+"(result: "+currentBestResult);
						client.reportConfig(parameter, false);
						// This return skips the summary log lines below; run still closes the log
						// file in its finally block.
						return;
					}
					else
					{
						if(!askedToBeStopped())
							client.reportConfig(null, false);
					}				
		
					CommUtil.WriteCleanLogIntoFile("Time cost info on " + model );
					CommUtil.WriteCleanLogIntoFile("Totally "+failureCount+" profiles failed,"+"average time:" +getAverageInfo(failedTime));	
					CommUtil.WriteCleanLogIntoFile("===== Summary of No.3 stageprofiles count =====");
					CommUtil.WriteCleanLogIntoFile("***MainThread completes processing audio data***");
					CommUtil.closeLogFile();	
					Log.d(LOG_TAG, "MainThread completes processing audio data");
				}
			}
		}
	}

	/**
	 * Sums the milliseconds and divides as long before converting, so the fraction is dropped:
	 * 1500 and 2501 give 4001/2 = 2000, then 2.0 seconds, formatted as "2.000000 s". An empty list
	 * gives an empty string.
	 */
	private String getAverageInfo(List<long[]> timevalue) 
	{
		int count=timevalue.size();
		long value=0;
		if(count>0)
		{
			for(int i=0;i<count;i++)
			{
				long[] time=timevalue.get(i);
				value+=time[0];
			}
			float averageValue= value/count;
				
			averageValue = averageValue  / 1000;
			return (String.format("%03f s", averageValue));
		}
		return "";
	}

	/**
	 * Returns true only when the score replaced the kept best; name and config are stored together
	 * so the fallback after the loop can rebuild the config.
	 */
	private boolean setCurrentBestProfile(String name,double result,StructConfigParameters structConfig)
	{
		boolean updated=false;
		// A lower analyze result is better, and a result of 1 or more, or a failed one (below 0), is
		// never kept. currentBestResult starts at 1 for each auto config.
		if(result>=1 || result<0)
			return updated;
		if(result<currentBestResult)
		{
			currentBestResult=result;
			currentBestConfig=structConfig.clone();
			bestProfileName=name;
			updated=true;
		}
		return updated;
	}

	/**
	 * Must be called before a new search that should start from the first profile, since the index
	 * survives across instances.
	 */
	public static void resetProfileTriedIndex()
	{
		indexOfProfileTried=0;
	}

	/**
	 * Wakes threads waiting for the set-baud-rate, power-up and long-string replies; each woken
	 * wait then sees the stop flag or an unset bReturnedCommand.
	 */
	public void notifyAllMutex()
	{
		synchronized( sendCmdSetBaudrateMutex )
		{								
			sendCmdSetBaudrateMutex.notifyAll();
		}		
		synchronized( sendCmdGetPowerStringMutex )
		{								
			sendCmdGetPowerStringMutex.notifyAll();
		}
		synchronized( sendCmdGetLongStringMutex )
		{								
			sendCmdGetLongStringMutex.notifyAll();
		}
	}
	/**
	 * Call from a thread other than the worker. It cancels the pending command and wakes the
	 * waits, sets the stop flag under stopConfigMutex, then blocks up to three seconds until the
	 * worker's next askedToBeStopped call notifies stopConfigMutex. After that it stops the
	 * command executor and wakes the play and record locks.
	 */
	public void safeStop()
	{
		stopEveryThing();
		notifyAllMutex();
		Log.d("***---***", "safe stop the auto config thread");		
		synchronized( stopConfigMutex )
		{
			askedToBeStopped = true;
		}	
		AudioControl.setStillPlayingAudio(false);
	
			
		// Waits are woken a second time after the flag is set, so a wait entered between the first
		// notify and the flag change still ends promptly.
		Log.d("***--1--***", "sendCmdSetBaudrateMutex.notifyAll()");
		synchronized( sendCmdSetBaudrateMutex )
		{
			try{
				sendCmdSetBaudrateMutex.notifyAll();
			}
			catch(Exception e)
			{
				
			}
		}
		Log.d("***--2--***", "sendCmdGetPowerStringMutex.notifyAll()");
		synchronized( sendCmdGetPowerStringMutex )
		{
			try{
				sendCmdGetPowerStringMutex.notifyAll();
			}
			catch(Exception e)
			{
				
			}
		}
		Log.d("***--3--***", "sendCmdGetSettingMutex.notifyAll()"); 
		synchronized( sendCmdGetLongStringMutex )
		{
			try{
				sendCmdGetLongStringMutex.notifyAll();
			}
			catch(Exception e)
			{ }
		}
		Log.d("***--4--***", "stopConfigMutex.wait()");

		synchronized( stopConfigMutex )
		{
			// Waiting is only needed while the flag is set; the worker's next poll of
			// askedToBeStopped notifies this lock and ends the wait early.
			if( askedToBeStopped )
			{
				try { 
					stopConfigMutex.wait( 3000 ); 
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
			}
		}
		Log.d("***--5--***", "stopConfigMutex.wait() finished.");
		
		if( null != commandExecutor )
			commandExecutor.stop();
		if( null != playMutex )
		{
			synchronized( playMutex )
			{
				playMutex.notifyAll();
			}		
		}		
		if( null != recordMutex )
		{
			synchronized(recordMutex )
			{
				recordMutex.notifyAll();
			}	
		}
		Log.d("***---***", "okay to stop the auto config thread");
	}
	/**
	 * Besides reading the flag, each call while stopped notifies stopConfigMutex, which is how
	 * safeStop learns that the worker has seen the stop request.
	 */
	private boolean askedToBeStopped()
	{
		synchronized( stopConfigMutex )
		{	
			if( askedToBeStopped )
				stopConfigMutex.notifyAll();
		}
		return askedToBeStopped;
	}

	private CommandExecutor commandExecutor;
	/**
	 * Holds the copy of the last accepted reply; it is written by the callback thread and read by
	 * the worker after its wait ends.
	 */
	private byte[] commandResult = null;
	/**
	 * Set by the callbacks and cleared by the worker before each send; the worker reads it after
	 * its wait to decide whether the command succeeded.
	 */
	private boolean bReturnedCommand = false ;
	public static String getManufacturer() {
		return manufacturer;
	}
	public static String getModel() {
		return model;
	}
	@Override
	public void onReceiveMsgCommandResult(int commandID, byte[] result) {
		Log.d("***~~~***", "Auto Config => onReceiveMsgCommandResult: "+  Common.getHexStringFromBytes(result));
		if( 6 == commandID )
		{
			//long string
			if( checkFormat( commandID,  result ) )
			{
				bReturnedCommand = true ;
				// The reply bytes are copied into a new array, so the worker reads its own array
				// and not the buffer passed in.
				commandResult = new byte[ result.length ];
				System.arraycopy(result, 0, commandResult, 0, result.length);	
				if( null != this.sendCmdGetLongStringMutex )
				{
					synchronized( sendCmdGetLongStringMutex )
					{
						Log.d("***~~~***", "Auto Config => sendCmdGetLongStringMutex.notifyAll, command okay");				
						sendCmdGetLongStringMutex.notifyAll();
					}	
				}
			}
		}
		else if( 4 == commandID )
		{
			//get settings
			if( checkFormat( commandID,  result ) )
			{
				bReturnedCommand = true ;
				commandResult = new byte[ result.length ];
				System.arraycopy(result, 0, commandResult, 0, result.length);			
				if( null != this.sendCmdGetSettingsMutex )
				{
					synchronized( sendCmdGetSettingsMutex )
					{
						Log.d("***~~~***", "Auto Config => sendCmdGetSettingsMutex.notifyAll, command okay");				
						sendCmdGetSettingsMutex.notifyAll();
					}
				}	
			}
		}
		else if( 3 == commandID )
		{
			//power up string
			bReturnedCommand = true ;
			{
				commandResult = new byte[ result.length ];
				System.arraycopy(result, 0, commandResult, 0, result.length);	
				if( null != this.sendCmdGetPowerStringMutex )
				{
					synchronized( sendCmdGetPowerStringMutex )
					{
						Log.d("***~~~***", "Auto Config => sendCmdGetLongStringMutex.notifyAll, command okay");				
						sendCmdGetPowerStringMutex.notifyAll();
					}		
				}
			}
		}	
		else if( 5 == commandID )
		{
			//set baud rate
			bReturnedCommand = true ;
			{				
				commandResult = new byte[ result.length ];
				System.arraycopy(result, 0, commandResult, 0, result.length);	
				if( null != this.sendCmdSetBaudrateMutex )
				{
					synchronized( sendCmdSetBaudrateMutex )
					{
						Log.d("***~~~***", "Auto Config => sendCmdSetBaudrateMutex.notifyAll, command okay");				
						sendCmdSetBaudrateMutex.notifyAll();
					}	
				}
			}
		}
	}
	@Override
	public void onReceiveMsgTimeout(int commandID, String message) {
		bReturnedCommand = false ;
		if( 6 == commandID )
		{
			//long string
			if( null != this.sendCmdGetLongStringMutex )
			{
				synchronized( sendCmdGetLongStringMutex )
				{
					Log.d("***~~~***", "Auto Config => sendCmdGetLongStringMutex.notifyAll, timeout");				
					sendCmdGetLongStringMutex.notifyAll();
				}	
				
			}
		}
		else if( 4 == commandID )
		{
			//get settings
			if( null != this.sendCmdGetSettingsMutex )
			{
				synchronized( sendCmdGetSettingsMutex )
				{
					Log.d("***~~~***", "Auto Config => sendCmdGetSettingsMutex.notifyAll, timeout");				
					sendCmdGetSettingsMutex.notifyAll();
				}
				
			}
		}
		else if( 3 == commandID )
		{
			//power up string
			if( null != this.sendCmdGetPowerStringMutex )
			{
				synchronized( sendCmdGetPowerStringMutex )
				{
					Log.d("***~~~***", "Auto Config => sendCmdGetPowerStringMutex.notifyAll, timeout");				
					sendCmdGetPowerStringMutex.notifyAll();
				}	
				
			}
		}
		else if( 5 == commandID )
		{
			//set baud rate
			if( null != this.sendCmdSetBaudrateMutex )
			{
				synchronized( sendCmdSetBaudrateMutex )
				{
					Log.d("***~~~***", "Auto Config => sendCmdSetBaudrateMutex.notifyAll, timeout");				
					sendCmdSetBaudrateMutex.notifyAll();
				}	
				
			}
		}
	}
	/**
	 * Checks the reply shape per command ID. Long string must equal the fixed expected hex text or
	 * start with byte 0x15; settings must be longer than four bytes, start with 0x06 0x02 and have
	 * 0x03 as the second-to-last byte; set baud rate must start with 0x06. Unknown command IDs
	 * return false.
	 */
	private boolean checkFormat(int commandID, byte[] result) {
		final String waitingLongString_1st_LongFormat = "06024142434445464748494a4b4c4d4e4f505152535455565758595a6162636465666768696a6b6c6d6e6f70717273747576030d";
		if( 6 == commandID )
		{
			//long string
			if( Common.getHexStringFromBytes(result).equals( waitingLongString_1st_LongFormat ) )
			{
				Log.i(LOG_TAG, "Long string response format is correct");
				return true;
			}
			else if( result[0] == 0x15 )
			{
				Log.i(LOG_TAG, "Long string response is 15");
				return true;
			}
		}
		else if( 4 == commandID )
		{
			//get settings
			if( result.length > 4 && result[0] == 0x06 && result[1] == 0x02 && result[result.length-2] == 0x03 )
			{
				Log.i(LOG_TAG, "Get Settings response format is correct");
				return true;
			}
		}
		else if( 3 == commandID )
		{
			//power up string
			if( result.length > 3 && Common.getHexStringFromBytes(result).startsWith("IDT") )
			{
				Log.i(LOG_TAG, "Get Powerup String response format is correct");
				return true;
			}
		}	
		else if( 5 == commandID )
		{
			//set baud rate
			if( result.length > 0 && result[0]==0x06)
			{
				Log.i(LOG_TAG, "Set baud rate response format is correct");
				return true ;
			}
		}
		return false  ;
	}

}
