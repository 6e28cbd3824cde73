/*
 * Collects recorded audio chunks and tries to decode a data frame from them. Callers feed byte
 * chunks through addByteArray, which queues each one and, when storage is present and saving is
 * enabled, forwards it with the current output frequency and baud rate to a SaveWorker that is
 * created and started once. parseData or parseDataSDK then drains the whole queue into one buffer,
 * converts it to 16-bit samples and decodes it. With a ConfigHelper, parseData steps through
 * amplitude bases, derives thresholds for each, finds a preamble and decodes until the data begins
 * with "IDTSPPMSR"; with a fixed ConfigParameter it makes a single attempt.
 */
package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.WaveformAnalyze;
import IDTech.MSR.uniMag.UniMagTools.wavParser;

import com.zallatia.unimag.parser.DataDecoder;
import com.zallatia.unimag.parser.PreambleParser;
import com.zallatia.unimag.util.DataUtil;
import com.zallatia.unimag.util.FileUtil;
import com.zallatia.unimag.util.Log;
import com.zallatia.unimag.util.SaveWorker;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WaveformParser {
	public static final String LOG_TAG = "AutoConfig";
	
	private String manufacturer = "Unknown Manufacturer";
	private String model = "Unknown Model";
	/**
	 * Set by the second constructor; in helper mode parseData replaces it with the helper's
	 * current parameter for every amplitude base tried. addByteArray reads it only when
	 * configHelper is null.
	 */
	private ConfigParameter configParameter = null;
	/**
	 * A null value selects fixed-parameter mode in both addByteArray and parseData.
	 */
	private ConfigHelper configHelper = null;
	
	/**
	 * Used both as the threshold fraction of the amplitude base and as the margin on the sample
	 * count: an amplitude base of 1000 gives data thresholds of -600 and 600.
	 */
	public static final double sampleCountVariance = 0.6;
	
	private boolean saveWaveformData = true;
	private boolean saveWaveSampleData = false;
	/**
	 * Guards saveWorker.start() so the worker is started only on the first forwarded chunk.
	 */
	private boolean saveWorkerStarted = false;
	private SaveWorker saveWorker;
	
	/**
	 * Read only by parseDataSDK, which takes all its wavParser settings from it, so it must be set
	 * before that method is called.
	 */
	private StructConfigParameters _myConfigParams = null;	
    /**
     * A concurrent queue lets one thread add chunks while another drains them in a parse call.
     */
    private AbstractQueue<byte[]> byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();
    
    /** 
    * Constructor. 
    * @param  manufacturer Manufacturer.
    * @param  model Model.
    * @param  configHelper ConfigHelper need to specify which config to use.
    */
	public WaveformParser(String manufacturer, String model, ConfigHelper configHelper) throws InvalidParameterException {
		this.manufacturer = manufacturer;
		this.model = model;
		// Helper mode needs the helper, because configParameter stays null until parseData fetches
		// one from it.
		if (configHelper == null)
		{
			throw new InvalidParameterException("ConfigParamter can not be null");
		}
		
		this.configHelper = configHelper;
	}

	/** 
    * Constructor. 
    * @param  manufacturer Manufacturer.
    * @param  model Model.
    * @param  configParameter ConfigParameter to use to parse the waveform.
    */	
	public WaveformParser(String manufacturer, String model, ConfigParameter configParameter) throws InvalidParameterException {
		this.manufacturer = manufacturer;
		this.model = model;
		// A null helper is what makes addByteArray and parseData use the fixed configParameter.
		this.configHelper = null;
		this.configParameter = configParameter;
	}
	
	/** 
    * Enable or disable saving the recorded wave data
    * @param bSaveLog true: enable saving; false: disable saving
    */
	public void setEnableSaveLog(boolean bSaveLog){
		// The flag is copied into the SaveWorker only when that worker is created, so later calls
		// only decide whether new chunks are forwarded.
		saveWaveformData = bSaveLog;
	}
	
	public void setStructConfigParameters(StructConfigParameters myConfigParams)
	{
		_myConfigParams = myConfigParams;
	}
	
	/** 
    * Add byte array for parsing;  This function can also be used to save the byte array to a file
    * @param byteArray:  	byte array read by the AudioRecord instance
    * @param sampleRate:  	the sample rate used to create the AudioRecord instance
    * @param bufferSize:  	the buffer size used to create the AudioRecord instance
    * @param readBufferSize:the buffer size used to read from the AudioRecord instance.
    */
	public void addByteArray(byte[] byteArray, int sampleRate, int bufferSize, int readBufferSize) {

		if (byteArray != null)
		{
			// Every non-null chunk is queued for parsing, whether or not it is also saved.
			byteArrayQueue.add(byteArray);
			
			if (FileUtil.isSDCardPresent() && (saveWaveformData || saveWaveSampleData))
			{
				if (saveWorker == null)
				{
					saveWorker = new SaveWorker(this.manufacturer, this.model);
					saveWorker.setEnableSaveLog(saveWaveformData);
				}
				
				// The frequency and baud rate stored with the chunk come from the helper's current
				// settings or from the fixed parameter, matching the mode chosen in the
				// constructor.
				if (configHelper != null) //use configHelper to get parameters
				{
					saveWorker.addByteArray(byteArray, sampleRate, bufferSize, readBufferSize, 
							configHelper.getCurrentOutputFrequency(), configHelper.getCurrentBaudRate());
				}
				else //use ConfigParameter to get parameters
				{
					saveWorker.addByteArray(byteArray, sampleRate, bufferSize, readBufferSize, 
							configParameter.getOutputFrequency(), configParameter.getBaudRate());
				}

				if (saveWorkerStarted == false)
				{
					saveWorker.start();
					saveWorkerStarted = true;
				}
			}
		}
	}

	/** 
    * Parsing audio data using wavParser
    * @return true: the decoded data starts with "IDTSPPMSR"; 
    * 		  false: otherwise, or no data was read
    */
	public boolean parseDataSDK() throws ConfigRetryException, InvalidDataException, InvalidParameterException, ConfigMinorAdjustmentException{
    	// Takes a snapshot of the queued chunks and sums their lengths, so the combined buffer can
    	// be allocated once at the exact size.
    	Object arr [] = byteArrayQueue.toArray();
    	byte byteArrays[][] = new byte[arr.length][];
    	int totalSize = 0;
    	for(int i=0; i<arr.length; i++){
    		byteArrays[i] = (byte[]) arr[i];
    		totalSize += byteArrays[i].length;
    	}
    	
    	//Copy data from the queue into a byte array
    	byte[] byteArray = new byte[totalSize];
    	int currentPosition = 0;
    	for(int i=0; i<byteArrays.length; i++){
    		byte[] byteArrayTemp = byteArrays[i];
    		System.arraycopy(byteArrayTemp, 0, byteArray, currentPosition, byteArrayTemp.length);
    		currentPosition += byteArrayTemp.length;
    	}
    	
    	// Emptying the queue means each parse call sees only the chunks added since the previous
    	// call.
    	byteArrayQueue.clear();
    	
    	// With no chunks, or only empty ones, totalSize is 0 and the method reports failure
    	// without decoding.
    	if (byteArray.length <= 0)
    	{
    		Log.w(LOG_TAG, "No data was read from the recorder thread.");
    		return false;
    	}
    	
    	Log.d(LOG_TAG,"Detecting preamble for the array size [" + byteArray.length + "]");
    	
    	short[]  readData = DataUtil.convertByteArrayToShortArray(byteArray);
    	byte[] dataByteArray = null;
    	
    	wavParser myWavParser = new wavParser();
    	
		// All decoder settings come from _myConfigParams; the input frequency is passed both as
		// the audio frequency and as the sample rate.
		myWavParser.setFrequenceAudio(_myConfigParams.getFrequenceInput());
		myWavParser.setParserSwitch(_myConfigParams.getWaveDirection());
		
		myWavParser.sethighThreshold(_myConfigParams.gethighThreshold());
		myWavParser.setlowThreshold(_myConfigParams.getlowThreshold());
		myWavParser.setMin(_myConfigParams.getMin());
		myWavParser.setMax(_myConfigParams.getMax());
		myWavParser.setSampleRate(_myConfigParams.getFrequenceInput());
		myWavParser.setBaudRate(_myConfigParams.getBaudRate());
		myWavParser.setPreAmbleFactor(_myConfigParams.getPreAmbleFactor());
		
		// The whole sample buffer is handed to wavParser in one call, with its length.
		dataByteArray = myWavParser.wavDataParser(readData, readData.length);
		if (dataByteArray != null && dataByteArray.length > 0)
		{
			Log.d(LOG_TAG, "Byte Array:\n" + DataUtil.printByte(dataByteArray, 8));
			Log.i(LOG_TAG, "Config Parameter:\n" + configParameter);
			
			String dataString = new String(dataByteArray);
			Log.w(LOG_TAG, "Real Data String:\n" + dataString);
			// Only decoded bytes that start with this prefix make the method return true; any
			// other result, including null or empty output, gives false.
			if (dataString.startsWith("IDTSPPMSR"))
			{
				Log.w(LOG_TAG, "Real Data String is incorrect! Try the next amplitude value!");
				return true;
			}
		}
    	
    	return false;
}
	
	/** 
    * Parsing audio data using Config Parameter
    * @return true: data has been decoded (with a ConfigHelper, only data starting with "IDTSPPMSR" is accepted); 
    * 		  false: no data was read
    * @throws ConfigRetryException 			no usable data was decoded; the caller should try the next input frequency
    */
    public boolean parseData() throws ConfigRetryException, InvalidDataException, InvalidParameterException, ConfigMinorAdjustmentException{
    	Object arr [] = byteArrayQueue.toArray();
    	byte byteArrays[][] = new byte[arr.length][];
    	int totalSize = 0;
    	for(int i=0; i<arr.length; i++){
    		byteArrays[i] = (byte[]) arr[i];
    		totalSize += byteArrays[i].length;
    	}
    	
    	//Copy data from the queue into a byte array
    	byte[] byteArray = new byte[totalSize];
    	int currentPosition = 0;
    	for(int i=0; i<byteArrays.length; i++){
    		byte[] byteArrayTemp = byteArrays[i];
    		System.arraycopy(byteArrayTemp, 0, byteArray, currentPosition, byteArrayTemp.length);
    		currentPosition += byteArrayTemp.length;
    	}
    	
    	byteArrayQueue.clear();
    	
    	if (byteArray.length <= 0)
    	{
    		Log.w(LOG_TAG, "No data was read from the recorder thread.");
    		return false;
    	}
    	
    	Log.d(LOG_TAG,"Detecting preamble for the array size [" + byteArray.length + "]");
    	
    	short[]  readData = DataUtil.convertByteArrayToShortArray(byteArray);

    	// Holds the amplitude base for the current attempt; in helper mode a value of 0 from the
    	// helper ends the search.
    	int currentAmplitudeBase = 0;
    	
    	if (configHelper != null) //use configHelper to find preamble
    	{
    		// Each pass tries one amplitude base; the loop leaves only when the helper returns 0,
    		// a decode succeeds, or an exception other than ConfigMinorAdjustmentException is
    		// thrown.
    		while ((currentAmplitudeBase = this.configHelper.getNextAmplitudeBase()) != 0)
    		{
		    	Log.d(LOG_TAG,"Trying amplitude base [" + currentAmplitudeBase + "]");
		    	this.configParameter = configHelper.getCurrentConfigParameter(); //get new config parameter based on new amplitude base
				// Worked example for an amplitude base of 1000: data thresholds -600 and 600,
				// start thresholds -360 and 360 (another 0.6 factor), end thresholds -180 and 180
				// (factor 0.3).
				short dataLowThreshold = (short)((int)(currentAmplitudeBase * sampleCountVariance) * -1);
				short dataHighThreshold = (short)(currentAmplitudeBase * sampleCountVariance);
				int startLowThreshold = (int)(dataLowThreshold * sampleCountVariance);
				int startHighThreshold = (int)(dataHighThreshold * sampleCountVariance);
				int endLowThreshold = (int)(dataLowThreshold * 0.3);
				int endHighThreshold = (int)(dataHighThreshold * 0.3);
				int maxSampleCount = 0;
				int minSampleCount = 0;
				
				int samplesPerCycle = 0;
				
				// Both values must be non-zero to avoid dividing by zero; if either is 0,
				// samplesPerCycle stays 0 and so does maxSampleCount.
				if (this.configParameter.getBaudRate() != 0 && this.configParameter.getInputFrequency() != 0)
				{
					samplesPerCycle = this.configParameter.getInputFrequency() / this.configParameter.getBaudRate();
				}
				
				// For example, an input frequency of 48000 at 2400 baud gives 20 samples per cycle
				// and a maximum count of (int)(20 * 1.6) = 32.
				maxSampleCount = (int)(samplesPerCycle * (1 + sampleCountVariance));
				minSampleCount = 0;
				
				this.configParameter.setStartLowThreshold((short)startLowThreshold);
				this.configParameter.setStartHighThreshold((short)startHighThreshold);
				this.configParameter.setEndLowThreshold((short)endLowThreshold);
				this.configParameter.setEndHighThreshold((short)endHighThreshold);
				this.configParameter.setDataLowThreshold(dataLowThreshold);
				this.configParameter.setDataHighThreshold(dataHighThreshold);
				this.configParameter.setMinSampleCount((short)minSampleCount);
				this.configParameter.setMaxSampleCount((short)maxSampleCount);
				
				// A new parser is built for each amplitude base because the thresholds were just
				// written into configParameter.
				PreambleParser preambleParser = new PreambleParser(configParameter);
		    	int preambleIndex = preambleParser.findPreamble(readData);
		    	
		    	// An index of 0 or below counts as no preamble, and the loop moves on to the next
		    	// amplitude base.
		    	if (preambleIndex > 0) 
		    	{
		    		Log.i(LOG_TAG,"===> FOUND PREAMBLE");
		    		Log.d(LOG_TAG,"Data Start Position = " + preambleIndex);
		    		
		    		
		    		DataDecoder decoder = new DataDecoder(configParameter);
		    		byte [] dataByteArray = null;
		    		int i = 0;
		    		int dataStartPosition=preambleIndex;
		    		try {
			    		int waveformLength = 0;
						// The waveform ends where ten consecutive samples lie within a tenth of the data thresholds
						for(i = dataStartPosition; i < readData.length-10; i++) 
						{
							if (readData[i] > configParameter.getDataLowThreshold()/10 && 
								readData[i+1] > configParameter.getDataLowThreshold()/10 && 
								readData[i+2] > configParameter.getDataLowThreshold()/10 && 
								readData[i+3] > configParameter.getDataLowThreshold()/10 && 
								readData[i+4] > configParameter.getDataLowThreshold()/10 && 
								readData[i+5] > configParameter.getDataLowThreshold()/10 &&
								readData[i+6] > configParameter.getDataLowThreshold()/10 && 
								readData[i+7] > configParameter.getDataLowThreshold()/10 && 
								readData[i+8] > configParameter.getDataLowThreshold()/10 && 
								readData[i+9] > configParameter.getDataLowThreshold()/10 && 
								readData[i] < configParameter.getDataHighThreshold()/10 && 
								readData[i+1] < configParameter.getDataHighThreshold()/10 && 
								readData[i+2] < configParameter.getDataHighThreshold()/10 && 
								readData[i+3] < configParameter.getDataHighThreshold()/10 && 
								readData[i+4] < configParameter.getDataHighThreshold()/10 && 
								readData[i+5] < configParameter.getDataHighThreshold()/10 &&
								readData[i+6] < configParameter.getDataHighThreshold()/10 && 
								readData[i+7] < configParameter.getDataHighThreshold()/10 && 
								readData[i+8] < configParameter.getDataHighThreshold()/10 && 
								readData[i+9] < configParameter.getDataHighThreshold()/10) 
							{
								// With data thresholds of -600 and 600, the bounds here are -60
								// and 60; the first run of ten samples strictly inside them marks
								// the end. The loop stops ten samples short of the buffer end, so
								// i+9 stays in range.
								waveformLength = i - dataStartPosition;
								break;
							}
										
						}		
						// If no quiet run is found, or it starts right at the preamble index, the
						// length stays 0 and no waveform is stored.
						if(0 < waveformLength) 
						{
							short[] waveformData = new short[waveformLength];
							for(int s = 0; s < waveformLength; s++)
							{
								waveformData[s] = readData[dataStartPosition+s];
							}
							WaveformAnalyze.setWaveformData(waveformData);
						}
						
						//Start decoding the data
			    		dataByteArray = decoder.parseData(readData, preambleIndex);
		    		} catch (ConfigMinorAdjustmentException cmae) {
		    			// A minor adjustment request skips this amplitude base and moves to the
		    			// next one.
		    			continue;
		    		}
		    		 
		    		if (dataByteArray != null && dataByteArray.length > 0)
		    		{
		    			Log.d(LOG_TAG, "Byte Array:\n" + DataUtil.printByte(dataByteArray, 8));
		    			Log.i(LOG_TAG, "Config Parameter:\n" + this.configParameter);
		    			
		    			String dataString = new String(dataByteArray);
		    			Log.w(LOG_TAG, "Real Data String:\n" + dataString);
		    			// A wrong prefix does not stop the search; the loop goes on to the next
		    			// amplitude base.
		    			if (dataString.startsWith("IDTSPPMSR") == false)
		    			{
		    				Log.w(LOG_TAG, "Real Data String is incorrect! Try the next amplitude value!");
		    			}
		    			else
		    			{
		    				return true;
		    			}
		    		}
		    	}
    		}
    	}
    	else //use ConfigParameter to find preamble
    	{
	    	// Fixed mode makes a single attempt with the thresholds already set in
	    	// configParameter.
	    	currentAmplitudeBase = configParameter.getAmplitudeBase();
	    	
	    	Log.d(LOG_TAG,"Trying amplitude base [" + currentAmplitudeBase + "]");
			
			PreambleParser preambleParser = new PreambleParser(configParameter);
	    	// Uses the two-argument findPreamble overload, unlike the helper branch.
	    	int preambleIndex = preambleParser.findPreamble(true, readData);
	    	
	    	if (preambleIndex > 0) 
	    	{
	    		Log.i(LOG_TAG,"===> FOUND PREAMBLE");
	    		Log.d(LOG_TAG,"Data Start Position = " + preambleIndex);
	    		
	    		
	    		DataDecoder decoder = new DataDecoder(configParameter);
	    		byte [] dataByteArray = null;
	    		int i = 0;
	    		int dataStartPosition=preambleIndex;
	    		try {
		    		int waveformLength = 0;
					// Same end-of-waveform search as in the helper branch: ten consecutive samples
					// inside a tenth of the data thresholds.
					for(i = dataStartPosition; i < readData.length-10; i++) 
					{
						if (readData[i] > configParameter.getDataLowThreshold()/10 && 
							readData[i+1] > configParameter.getDataLowThreshold()/10 && 
							readData[i+2] > configParameter.getDataLowThreshold()/10 && 
							readData[i+3] > configParameter.getDataLowThreshold()/10 && 
							readData[i+4] > configParameter.getDataLowThreshold()/10 && 
							readData[i+5] > configParameter.getDataLowThreshold()/10 &&
							readData[i+6] > configParameter.getDataLowThreshold()/10 && 
							readData[i+7] > configParameter.getDataLowThreshold()/10 && 
							readData[i+8] > configParameter.getDataLowThreshold()/10 && 
							readData[i+9] > configParameter.getDataLowThreshold()/10 && 
							readData[i] < configParameter.getDataHighThreshold()/10 && 
							readData[i+1] < configParameter.getDataHighThreshold()/10 && 
							readData[i+2] < configParameter.getDataHighThreshold()/10 && 
							readData[i+3] < configParameter.getDataHighThreshold()/10 && 
							readData[i+4] < configParameter.getDataHighThreshold()/10 && 
							readData[i+5] < configParameter.getDataHighThreshold()/10 &&
							readData[i+6] < configParameter.getDataHighThreshold()/10 && 
							readData[i+7] < configParameter.getDataHighThreshold()/10 && 
							readData[i+8] < configParameter.getDataHighThreshold()/10 && 
							readData[i+9] < configParameter.getDataHighThreshold()/10) {
					
							waveformLength = i - dataStartPosition;
							
							break;
						}
					}
					if(0 < waveformLength) {
						short[] waveformData= new short[waveformLength];
						
						for(int s = 0; s < waveformLength; s++)
						{
							waveformData[s] = readData[dataStartPosition+s];
						}
						
						WaveformAnalyze.setWaveformData(waveformData);
					}
	    			dataByteArray = decoder.parseData(readData, preambleIndex);
					 
	    		} catch (ConfigMinorAdjustmentException cmae) {
	    		}

	    		// If the decoder threw ConfigMinorAdjustmentException, dataByteArray is still
	    		// null, so this is skipped and the method ends with ConfigRetryException.
	    		if (dataByteArray != null && dataByteArray.length > 0)
	    		{
	    			Log.d(LOG_TAG, "Byte Array:\n" + DataUtil.printByte(dataByteArray, 8));
	    			Log.i(LOG_TAG, "Config Parameter:\n" + this.configParameter);
	    			
	    			String dataString = new String(dataByteArray);
	    			Log.w(LOG_TAG, "Real Data String:\n" + dataString);
	    			if (dataString.startsWith("IDTSPPMSR") == false)
	    			{
	    				Log.w(LOG_TAG, "Real Data String is incorrect! Try the next amplitude value!");
	    			}
	    			// In fixed mode any non-empty decode returns true; a wrong prefix is only
	    			// logged.
	    			return true;
	    		}
	    	}
    	}
    	
    	Log.i(LOG_TAG,"PREAMBLE NOT FOUND");
    	
    	// Reached when the helper runs out of amplitude bases, when no preamble is found, or when
    	// decoding gives no bytes; the "InputFrequency" message tells the caller which setting to
    	// move on.
    	throw new ConfigRetryException("InputFrequency");
    }
}
