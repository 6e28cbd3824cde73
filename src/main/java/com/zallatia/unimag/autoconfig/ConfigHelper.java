/*
 * Steps through combinations of output frequency, input frequency, audio buffer factor, read
 * buffer factor and amplitude like nested counters, with each level held in its own queue.
 * Refilling a level through its populate method also refills every level below it, in the chain
 * input → audio buffer → read buffer → amplitude. Each getNext method advances its own level only
 * once the level below it is empty. Each chosen value is written into one ConfigParameter, which
 * also holds the thresholds and sample counts that callers set. Baud rates come from a separate
 * queue that is filled once, and getNextAmplitudeBase drives the progress count.
 */
package com.zallatia.unimag.autoconfig;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConfigHelper {
    /**
     * Candidate values for each level, tried in array order; the getters below return these arrays
     * themselves, and ConfigFromXMLFile.addProfiles iterates them.
     */
    protected static int[] OUTPUT_FREQUENCY_LIST = new int[] {48000, 44100, 24000};
    protected static int[] INPUT_FREQUENCY_LIST = new int[] {48000, 44100, 32000, 24000, 22050};
    
    protected static int[] AUDIO_BUFFER_FACTOR = new int[] {16};
    protected static int[] READ_BUFFER_FACTOR = new int[] {4};
    /**
     * Buffer sizes are rounded down to a multiple of this value and never go below it.
     */
    protected static int BUFFER_SIZE_UNIT = 1024;

    protected static int[] AMPLITUDE_SET = new int[] {30000, 25000, 20000, 15000, 10000, 8500, 5500, 3000};
    
    protected static int[] BAUD_RATE_LIST = new int[] {9600, 4800, 2400};
    
    private AbstractQueue<Integer> outputFrequencyQueue;
    private AbstractQueue<Integer> inputFrequencyQueue;
    private AbstractQueue<Integer> audioBufferFactorQueue;
    private AbstractQueue<Integer> readBufferFactorQueue;
    private AbstractQueue<Integer> amplitudeBaseQueue;
    private AbstractQueue<Integer> baudRateQueue;
    
    /**
     * Value last polled at each level; null means the level has no current value, so the next call
     * must poll.
     */
    private Integer currentOutputFrequency;
    private Integer currentInputFrequency;
    
    private Integer currentAudioBufferFactor;
    
    /**
     * A single mutable record, updated in place by every getNext method and setter;
     * getCurrentConfigParameter returns this same object.
     */
    private ConfigParameter currentConfigParameter;
    
    /**
     * Incremented only by getNextAmplitudeBase, once for each amplitude tried.
     */
    private int currentPermutationPosition;
    private int totalPermutationCount;

    public ConfigHelper(String manufacturer, String model){
        outputFrequencyQueue = new ConcurrentLinkedQueue<Integer>();
        inputFrequencyQueue = new ConcurrentLinkedQueue<Integer>();
        
        audioBufferFactorQueue = new ConcurrentLinkedQueue<Integer>();
        readBufferFactorQueue = new ConcurrentLinkedQueue<Integer>();
        
        amplitudeBaseQueue = new ConcurrentLinkedQueue<Integer>();
        
        baudRateQueue = new ConcurrentLinkedQueue<Integer>();
        
        currentConfigParameter = new ConfigParameter(manufacturer, model);
        
        currentPermutationPosition = 0;
        
        // Populating the input frequencies cascades down to the amplitude queue, so all nested
        // levels start full.
        populateOutputFrequencyQueue();
        populateInputFrequencyQueue();
        
        // Filled once here; nothing else in this class calls populateBaudRateQueue after
        // getNextBaudRate drains the queue.
        populateBaudRateQueue();
        
        // The total is the product of the nested list lengths, 5 * 3 * 1 * 1 * 8 = 120 with the
        // defaults. Baud rates are not nested with the others, so they are not counted.
        totalPermutationCount = INPUT_FREQUENCY_LIST.length 
        						* OUTPUT_FREQUENCY_LIST.length 
        						* AUDIO_BUFFER_FACTOR.length 
        						* READ_BUFFER_FACTOR.length 
        						* AMPLITUDE_SET.length;
    }

    public int getAllPermutationCount() {
        return totalPermutationCount;
    }

    /**
     * Same 1..99 clamp as ConfigFromXMLFile: with the default total of 120, 30 amplitudes tried
     * gives 25, and none tried gives 1.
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
    public int[] getOutputFrequencies(){
    	return OUTPUT_FREQUENCY_LIST;
    }
    public int[] getInputFrequencies(){
    	return INPUT_FREQUENCY_LIST;
    }
    public int[] getBaudRates(){
    	return BAUD_RATE_LIST;
    }
    /**
     * Leaves the lower levels alone; only currentOutputFrequency is reset, so the next
     * getNextOutputFrequency polls.
     */
    public void populateOutputFrequencyQueue() {
        outputFrequencyQueue.clear();
        currentOutputFrequency = null;
        for(int i = 0; i < OUTPUT_FREQUENCY_LIST.length; i++) {
            outputFrequencyQueue.add(OUTPUT_FREQUENCY_LIST[i]);
        }
    }

    /**
     * Stays on the current output frequency while input frequencies remain queued, and moves on
     * once the input queue is empty. Returns 0 when the output queue is exhausted, leaving the
     * stored value unchanged.
     */
    public int getNextOutputFrequency() {
        int result;
        Integer nextInputFrequency = inputFrequencyQueue.peek();
        if(nextInputFrequency == null || currentOutputFrequency == null) {
            currentOutputFrequency = outputFrequencyQueue.poll();
            if(currentOutputFrequency == null) {
                result = 0;
            } else {
                result = currentOutputFrequency;
                currentConfigParameter.setOutputFrequency(currentOutputFrequency);
                // The input queue is refilled here only when currentInputFrequency is null, which
                // holds after populateInputFrequencyQueue or after getNextInputFrequency has
                // returned 0.
                if(currentInputFrequency == null) {
                    populateInputFrequencyQueue();
                }
            }
        } else {
            result = currentOutputFrequency;
            currentConfigParameter.setOutputFrequency(currentOutputFrequency);
        }
        return result;
    }        

    /**
     * Looks ahead without consuming; an empty queue falls back to the first list entry, 48000 with
     * the defaults.
     */
    public int peekNextOutputFrequency() {
        if(outputFrequencyQueue != null && outputFrequencyQueue.size() > 0) {
            return outputFrequencyQueue.peek();
        } else {
            return OUTPUT_FREQUENCY_LIST[0];
        }
    }

    public int getCurrentOutputFrequency() {
        return currentConfigParameter.getOutputFrequency();
    }

    protected void populateInputFrequencyQueue() {
        inputFrequencyQueue.clear();
        currentInputFrequency = null;
        for(int i = 0; i < INPUT_FREQUENCY_LIST.length; i++) {
            inputFrequencyQueue.add(INPUT_FREQUENCY_LIST[i]);
        }
        populateAudioBufferFactor();
    }

    /**
     * Same pattern one level down: keeps the current input frequency while audio buffer factors
     * remain, otherwise polls the next one and refills the audio factor level and everything
     * beneath it. Returns 0 and clears the current value once the queue is exhausted.
     */
    public int getNextInputFrequency() {
        int result;
        Integer nextAudioBufferFactor = audioBufferFactorQueue.peek();
        if(nextAudioBufferFactor == null || currentInputFrequency == null) {
            currentInputFrequency = inputFrequencyQueue.poll();
            if(currentInputFrequency == null) {
                result = 0;
            } else {
                result = currentInputFrequency;
                currentConfigParameter.setInputFrequency(currentInputFrequency);
                populateAudioBufferFactor();
            }
        } else {
            result = currentInputFrequency;
        }
        return result;
    }
    
    public int getCurrentInputFrequency() {
        return currentConfigParameter.getInputFrequency();
    }
    
    /**
     * Resets currentAudioBufferFactor so that the next getNextAudioBufferFactor polls again.
     */
    private void populateAudioBufferFactor() {
        audioBufferFactorQueue.clear();
        currentAudioBufferFactor = null;
        for(int i = 0; i < AUDIO_BUFFER_FACTOR.length; i++) {
            audioBufferFactorQueue.add(AUDIO_BUFFER_FACTOR[i]);
        }
        populateReadBufferFactor();
    }

    /**
     * Advances when the read factor queue is empty or no factor is current, refilling the read
     * factor and amplitude levels; with the single default factor 16, the second advance returns
     * 0.
     */
    private int getNextAudioBufferFactor() {
        int result = 0;
        
        Integer nextReadBufferFactor = readBufferFactorQueue.peek();
        if(nextReadBufferFactor == null || currentAudioBufferFactor == null) {
            currentAudioBufferFactor = audioBufferFactorQueue.poll();
            if(currentAudioBufferFactor == null) {
                result = 0;
            } else {
                result = currentAudioBufferFactor;
                populateReadBufferFactor();                
            }
        } else {
            result = currentAudioBufferFactor;
        }
        return result;
    }  
    
    /**
     * Example: minimum 3000 and factor 16 give 48000 / 1024 = 46, so the size is 46 * 1024 =
     * 47104; a product under 1024 gives 1024. A factor of 0 returns 0 and keeps the stored size.
     */
    public int getNextAudioBufferSize(int minimumBufferSize) {
        int result = 0;
        
        int factor = getNextAudioBufferFactor();
        if(factor != 0) {
            result = ((minimumBufferSize * factor / BUFFER_SIZE_UNIT) * BUFFER_SIZE_UNIT);
            if(result == 0) {
                result = BUFFER_SIZE_UNIT;
            }
            currentConfigParameter.setAudioRecordBufferSize(result);
        }
        return result;
    }

    /**
     * Unlike the levels above, this level keeps no current value, so each getNextReadBufferFactor
     * call consumes one entry.
     */
    private void populateReadBufferFactor() {
        readBufferFactorQueue.clear();
        
        for(int i = 0; i < READ_BUFFER_FACTOR.length; i++) {
            readBufferFactorQueue.add(READ_BUFFER_FACTOR[i]);
        }
        populateAmplitudeBase();
    }

    private int getNextReadBufferFactor() {
        int result = 0;
        
        Integer resultObject = readBufferFactorQueue.poll();
        if(resultObject != null) {
            result = resultObject.intValue();
        }
        return result;
    }
    
    /**
     * Relies on getNextAudioBufferSize having stored a size first. Example: 47104 / 4 = 11776, and
     * 11776 / 1024 = 11, giving 11264; results under 1024 become 1024.
     */
    public int getNextReadBufferSize() {
        int result = 0;
        
        int factor = getNextReadBufferFactor();
        if(factor != 0) {
            result = (currentConfigParameter.getAudioRecordBufferSize() / factor / BUFFER_SIZE_UNIT) * BUFFER_SIZE_UNIT;
            if(result == 0) {
                result = BUFFER_SIZE_UNIT;
            }
            currentConfigParameter.setReadBufferSize(result);
        }
        return result;
    }

    private void populateAmplitudeBase() {
        amplitudeBaseQueue.clear();
        
        for(int i = 0; i < AMPLITUDE_SET.length; i++) {
            amplitudeBaseQueue.add(AMPLITUDE_SET[i]);
        }
    }

    /**
     * Counts the call toward progress even when the queue is empty and 0 is returned; the stored
     * amplitude then keeps its last value.
     */
    public int getNextAmplitudeBase() {
        int result = 0;
        currentPermutationPosition++;
        Integer resultObject = amplitudeBaseQueue.poll();
        if(resultObject == null) {
            result = 0;
        } else {
            result = resultObject.intValue();
            currentConfigParameter.setAmplitudeBase(resultObject);
        }
        return result;
    }
    
    public int getCurrentAmplitudeBase() {
        return currentConfigParameter.getAmplitudeBase();
    }

    protected void populateBaudRateQueue() {
        baudRateQueue.clear();
        for(int i = 0; i < BAUD_RATE_LIST.length; i++) {
            baudRateQueue.add(BAUD_RATE_LIST[i]);
        }
    }
    
    /**
     * Independent of the nested levels; returns 0 once all three rates have been taken.
     */
    public int getNextBaudRate() {
        int result = 0;
        Integer resultObject = baudRateQueue.poll();
        if(resultObject == null) {
            result = 0;
        } else {
            result = resultObject.intValue();
            currentConfigParameter.setBaudRate(resultObject.intValue());
        }
        return result;
    }
    
    public int getCurrentBaudRate() {
        return currentConfigParameter.getBaudRate();
    }
    
    /**
     * These setters and getters pass straight through to the shared ConfigParameter, and nothing
     * here checks the values.
     */
    public void setCurrentMinSampleCount(short currentMinSampleCount) {
        currentConfigParameter.setMinSampleCount(currentMinSampleCount);
    }
    
    public short getCurrentMinSampleCount() {
        return currentConfigParameter.getMinSampleCount();
    }
    
    public void setCurrentMaxSampleCount(short currentMaxSampleCount) {
        currentConfigParameter.setMaxSampleCount(currentMaxSampleCount);
    }
    
    public short getCurrentMaxSampleCount() {
        return currentConfigParameter.getMaxSampleCount();
    }
    
    public void setCurrentInputWaveDirection(short currentInputWaveDirection) {
        currentConfigParameter.setInputWaveDirection(currentInputWaveDirection);
    }
    
    public short getCurrentInputWaveDirection() {
        return currentConfigParameter.getInputWaveDirection();
    }
    
    public void setCurrentOutputWaveDirection(short currentOutputWaveDirection) {
        currentConfigParameter.setOutputWaveDirection(currentOutputWaveDirection);
    }

    public short getCurrentOutputWaveDirection() {
        return currentConfigParameter.getOutputWaveDirection();
    }

    public void setCurrentStartLowThreshold(short currentStartLowThreshold) {
        currentConfigParameter.setStartLowThreshold(currentStartLowThreshold);
    }

    public short getCurrentStartLowThreshold() {
        return currentConfigParameter.getStartLowThreshold();
    }

    public void setCurrentStartHighThreshold(short currentStartHighThreshold) {
        currentConfigParameter.setStartHighThreshold(currentStartHighThreshold);
    }
    
    public short getCurrentStartHighThreshold() {
        return currentConfigParameter.getStartHighThreshold();
    }

    public void setCurrentEndLowThreshold(short currentEndLowThreshold) {
        currentConfigParameter.setEndLowThreshold(currentEndLowThreshold);
    }
    
    public short getCurrentEndLowThreshold() {
        return currentConfigParameter.getEndLowThreshold();
    }

    public void setCurrentEndHighThreshold(short currentEndHighThreshold) {
        currentConfigParameter.setEndHighThreshold(currentEndHighThreshold);
    }
    
    public short getCurrentEndHighThreshold() {
        return currentConfigParameter.getEndHighThreshold();
    }

    public void setCurrentDataLowThreshold(short currentDataLowThreshold) {
        currentConfigParameter.setDataLowThreshold(currentDataLowThreshold);
    }
    
    public short getCurrentDataLowThreshold() {
        return currentConfigParameter.getDataLowThreshold();
    }

    public void setCurrentDataHighThreshold(short currentDataHighThreshold) {
        currentConfigParameter.setDataHighThreshold(currentDataHighThreshold);
    }
    
    public short getCurrentDataHighThreshold() {
        return currentConfigParameter.getDataHighThreshold();
    }

    public void setCurrentPreambleFactor(short currentPreambleFactor) {
        currentConfigParameter.setPreambleFactor(currentPreambleFactor);
    }
    
    public short getCurrentPreambleFactor() {
        return currentConfigParameter.getPreambleFactor();
    }
    
    /**
     * Package-private; returns the live object, so later getNext calls change what the caller
     * sees.
     */
    ConfigParameter getCurrentConfigParameter() {
    	return currentConfigParameter;
    }
}
