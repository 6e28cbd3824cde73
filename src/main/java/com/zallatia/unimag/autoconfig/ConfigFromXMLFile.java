/*
 * Builds a queue of StructConfigParameters profiles and hands them out one at a time. Initial
 * reads the "templates" section of an XML file through uniMagConfigXMLManager.
 * addProfilesWithMicParam then keeps each template and appends a copy with voice recognition
 * switched off. addProfiles appends every combination of baud rate, output frequency and input
 * frequency taken from a ConfigHelper. getNextConfig polls the queue and advances
 * currentPermutationPosition, which isSearchTemplatesFinished and getCurrentExecutionPercent
 * compare with the counts recorded while the queue was filled.
 */
package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.XMLManager.uniMagConfigXMLManager;
import IDTech.MSR.uniMag.Common;

import android.os.Build;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConfigFromXMLFile {
	/**
	 * Widens the expected samples-per-bit count: the maximum is the rounded per-bit count times
	 * 1.6, truncated to short.
	 */
	public final static double sampleCountVariance = 0.6;

	/**
	 * Shared by the loaders and getNextConfig; polling removes each profile, so each one is handed
	 * out only once.
	 */
	private AbstractQueue<StructConfigParameters> configParameters;
	/**
	 * Counts getNextConfig calls, including calls that found the queue empty.
	 */
	private int currentPermutationPosition;
	/**
	 * Set only by addProfiles, so it stays 0 after Initial alone, which keeps
	 * getCurrentExecutionPercent at 0.
	 */
	private int totalPermutationCount;
    private String modelNumber;
    /**
     * Queue size after addProfilesWithMicParam: twice the template count, or the template count
     * alone on the sch-i400 model.
     */
    private int templatesStep;
    /**
     * Number of templates read from XML, which form the first part of the queue and keep their
     * voice recognition setting.
     */
    private int templatesStepWithVoiceRecognition;

    public ConfigFromXMLFile(){
    	configParameters = new ConcurrentLinkedQueue<StructConfigParameters>();
    	currentPermutationPosition = 0;
    	totalPermutationCount = 0;
    	modelNumber = null;
    	templatesStep = 0;
    	templatesStepWithVoiceRecognition = 0;
    }
	/**
	 * Returns false only when the file exists but yields no profiles; a missing file leaves the
	 * queue untouched and returns true. The manufacturer argument is not used.
	 */
	public boolean Initial(String strXMLfilename, String manufacturer){
		
		if(Common.isFileExist(strXMLfilename)){
			uniMagConfigXMLManager xmlManager = new uniMagConfigXMLManager();
			xmlManager.setPathFileName(strXMLfilename);
			// Clears before reading so that a repeated call does not keep profiles from an earlier
			// file.
			configParameters.clear();
			xmlManager.ReadXMLCfgByModel("templates", null, configParameters);
			addProfilesWithMicParam();
			if(configParameters.size() <=0){
				return false;
			}
		}
		return true;
	}

    public int addProfiles(ConfigHelper configHelper) {
        for(int baudRate : configHelper.getBaudRates()) { 
        	for(int outputFrequency : configHelper.getOutputFrequencies()) {
                for(int inputFrequency : configHelper.getInputFrequencies()) {
                	StructConfigParameters configParameter = new StructConfigParameters();
                	configParameter.setBaudRate(baudRate);
                	configParameter.setFrequenceInput(inputFrequency);
                	configParameter.setFrequenceOutput(outputFrequency);
                	// Example: 48000 Hz at 9600 baud gives round(5.0) = 5, max (short)(5 * 1.6) =
                	// 8, and since 8 > 5 the minimum becomes 2; 22050 Hz at 9600 baud gives 2, max
                	// 3, minimum 0.
                	short minSampleCount = (short) Math.round(1.0f * inputFrequency / baudRate);
                	short maxSampleCount = (short) (minSampleCount * (1 + sampleCountVariance));
                	// The per-bit count is replaced here by a fixed floor of 2 or 0, chosen from
                	// the maximum.
                	minSampleCount = (short) ((maxSampleCount > 5) ? 2 : 0);
                	configParameter.setMin(minSampleCount);
                	configParameter.setMax(maxSampleCount);
                	configParameter.setModelNumber(baudRate+"_"+outputFrequency+"_"+inputFrequency);
                	configParameter.setUseVoiceRecognition((short) 1);
                	configParameters.add(configParameter);
                }
            }
        }
        // Counts the whole queue, so any templates already loaded are included along with the 3 ×
        // 3 × 5 = 45 combinations from the default lists.
        totalPermutationCount = configParameters.size();
        return configParameters.size();
    }

    /**
     * Does nothing on an empty queue, so both template counters keep their previous values.
     */
    private void addProfilesWithMicParam(){
    	if(configParameters.size()==0)
    		return;
    	List<StructConfigParameters> configParametersForListCache = new ArrayList<StructConfigParameters>();
    	StructConfigParameters myStructConfigParameters;
    	// Drains the queue into a list so the templates can be walked twice: once re-added as
    	// read, once cloned.
    	while((myStructConfigParameters = configParameters.poll())!=null){
    		configParametersForListCache.add(myStructConfigParameters);
    	}
    	
    	int listSize = configParametersForListCache.size();
    	for (int i = 0; i < listSize; i++) {
    		StructConfigParameters structConfigParameter = configParametersForListCache.get(i);
    		configParameters.add(structConfigParameter);
    	}
    	templatesStepWithVoiceRecognition = listSize;
    	
    	if (Build.MODEL.equalsIgnoreCase("sch-i400")) { // on this model the profiles added above are dropped again
    		configParameters = new ConcurrentLinkedQueue<StructConfigParameters>();
    	}
    	
    	for (int i = 0; i < listSize; i++) {
    		StructConfigParameters structConfigParameter = configParametersForListCache.get(i);
    		// Clones the template so that switching off voice recognition does not alter the copy
    		// queued in the first pass.
    		StructConfigParameters tempConfigParameter = structConfigParameter.clone();
    		tempConfigParameter.setUseVoiceRecognition((short) 0);
    		configParameters.add(tempConfigParameter);
    	}
    	templatesStep = configParameters.size();
	}
    
	/**
	 * Finished when getNextConfig has been called exactly one time more than the queue length, for
	 * example on the 21st call with 20 profiles queued.
	 */
	public boolean isSearchTemplatesFinished(){ 
		return isSearchTemplatesWithVoiceRecognitionFinished() || 
				(currentPermutationPosition == templatesStep + 1);
	}
	
	/**
	 * Applies only when the model number was set to sch-i400 (case ignored), and then stops one
	 * call after the voice recognition templates.
	 */
	private boolean isSearchTemplatesWithVoiceRecognitionFinished() {
		return (currentPermutationPosition == templatesStepWithVoiceRecognition + 1) &&
				(modelNumber != null) && (modelNumber.compareToIgnoreCase("sch-i400") == 0);
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

    public int getProfileCount() {
        return totalPermutationCount;
    }

    /**
     * Clamps to 1..99 while a total is known; for example, 3 of 45 gives 300 / 45 = 6, position 0
     * shows 1, and 45 or more shows 99.
     */
    public int getCurrentExecutionPercent() {
        int percent = 0;
        if(totalPermutationCount != 0) {
            percent = currentPermutationPosition * 100 / totalPermutationCount;
            if(percent == 0) {
                percent = 1;
            } else if (percent >= 100) {
                percent = 99;
            }
        }
        return percent;
    }

    /**
     * Increments the position before polling, so a call on an empty queue still counts and returns
     * null.
     */
    public StructConfigParameters getNextConfig() {
        currentPermutationPosition++;
        return configParameters.poll();
    }
}
