/*
 * A serializable bundle of one reader profile's audio settings; any field that is never set keeps
 * its default. CommUtil fills it from an XML profile, PreambleParser and DataDecoder turn it into
 * wavParser settings, and ConfigFileUtil writes it to a file and reads it back as a Java object.
 * Its toString is the text that PreambleParser's log shows.
 */
package com.zallatia.unimag.autoconfig;

import java.io.Serializable;

/**
 * One auto-config candidate (and its result): the audio frequencies and wave directions, the
 * baud rate, and the thresholds and sample counts that the reader's audio is parsed with.
 */
public class ConfigParameter implements Serializable {
	/**
	 * Fixed, so that a profile saved by ConfigFileUtil still reads back after a compatible class
	 * change. A field added later reads back as Java's zero or null default, not as the
	 * initializer here, because deserialization runs no field initializers.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the constructor and read only by toString; there is no getter for it.
	 */
	private String manufacturer;
	private String model;
	private int outputFrequency = 48000;
	/**
	 * PreambleParser passes this both as wavParser's sample rate and as its audio frequency.
	 */
	private int inputFrequency = 48000;
	private short outputWaveDirection = 0;
	/**
	 * DataDecoder decodes with wavDataParser2SUpDown when this is 0, and with wavDataParser2S for
	 * any other value.
	 */
	private short inputWaveDirection = 0;
	private int baudRate = 9600;
	/**
	 * PreambleParser passes the data thresholds and the min/max sample counts on as wavParser's
	 * high/low thresholds and run lengths.
	 */
	private short dataHighThreshold = 4000;
	private short dataLowThreshold = -4000;
	/**
	 * PreambleParser does not hand the start/end thresholds, amplitudeBase or the buffer sizes to
	 * wavParser. CommUtil's conversion also leaves the start/end thresholds and amplitudeBase at
	 * these defaults.
	 */
	private short startHighThreshold = 0;
	private short startLowThreshold = 0;
	private short endHighThreshold = 0;
	private short endLowThreshold = 0;
	private short maxSampleCount = 8;
	private short minSampleCount = 2;
	private int audioRecordBufferSize = 16384;
	private int readBufferSize = 4096;
	private int amplitudeBase = 0;
	private short preambleFactor = 2;
	private byte shuttleChannel = 0x30;

	public ConfigParameter(String manufacturer, String model) {
		this.manufacturer = manufacturer;
		this.model = model;
	}

	public String getModel() { return model; }
	public int getOutputFrequency() { return outputFrequency; }
	public void setOutputFrequency(int outputFrequency) { this.outputFrequency = outputFrequency; }
	public int getInputFrequency() { return inputFrequency; }
	public void setInputFrequency(int inputFrequency) { this.inputFrequency = inputFrequency; }
	public short getOutputWaveDirection() { return outputWaveDirection; }
	public void setOutputWaveDirection(short outputWaveDirection) { this.outputWaveDirection = outputWaveDirection; }
	public short getInputWaveDirection() { return inputWaveDirection; }
	public void setInputWaveDirection(short inputWaveDirection) { this.inputWaveDirection = inputWaveDirection; }
	public int getBaudRate() { return baudRate; }
	public void setBaudRate(int baudRate) { this.baudRate = baudRate; }
	public short getDataHighThreshold() { return dataHighThreshold; }
	public void setDataHighThreshold(short dataHighThreshold) { this.dataHighThreshold = dataHighThreshold; }
	public short getDataLowThreshold() { return dataLowThreshold; }
	public void setDataLowThreshold(short dataLowThreshold) { this.dataLowThreshold = dataLowThreshold; }
	public short getStartHighThreshold() { return startHighThreshold; }
	public void setStartHighThreshold(short startHighThreshold) { this.startHighThreshold = startHighThreshold; }
	public short getStartLowThreshold() { return startLowThreshold; }
	public void setStartLowThreshold(short startLowThreshold) { this.startLowThreshold = startLowThreshold; }
	public short getEndHighThreshold() { return endHighThreshold; }
	public void setEndHighThreshold(short endHighThreshold) { this.endHighThreshold = endHighThreshold; }
	public short getEndLowThreshold() { return endLowThreshold; }
	public void setEndLowThreshold(short endLowThreshold) { this.endLowThreshold = endLowThreshold; }
	public short getMaxSampleCount() { return maxSampleCount; }
	public void setMaxSampleCount(short maxSampleCount) { this.maxSampleCount = maxSampleCount; }
	public short getMinSampleCount() { return minSampleCount; }
	public void setMinSampleCount(short minSampleCount) { this.minSampleCount = minSampleCount; }
	public int getAudioRecordBufferSize() { return audioRecordBufferSize; }
	public void setAudioRecordBufferSize(int audioRecordBufferSize) { this.audioRecordBufferSize = audioRecordBufferSize; }
	public int getReadBufferSize() { return readBufferSize; }
	public void setReadBufferSize(int readBufferSize) { this.readBufferSize = readBufferSize; }
	public int getAmplitudeBase() { return amplitudeBase; }
	public void setAmplitudeBase(int amplitudeBase) { this.amplitudeBase = amplitudeBase; }
	public short getPreambleFactor() { return preambleFactor; }
	public void setPreambleFactor(short preambleFactor) { this.preambleFactor = preambleFactor; }
	public byte getShuttleChannel() { return shuttleChannel; }
	public void setShuttleChannel(byte shuttleChannel) { this.shuttleChannel = shuttleChannel; }

	@Override
	public String toString() {
		// Leaves out the start/end thresholds, the preamble factor and the shuttle channel, so two
		// parameters that differ only in those log the same text.
		return manufacturer + " " + model + ": output " + outputFrequency + " Hz (direction " + outputWaveDirection
				+ "), input " + inputFrequency + " Hz (direction " + inputWaveDirection + "), " + baudRate
				+ " baud, data thresholds " + dataLowThreshold + "/" + dataHighThreshold + ", samples " + minSampleCount
				+ "-" + maxSampleCount + ", buffers " + audioRecordBufferSize + "/" + readBufferSize + ", amplitude base "
				+ amplitudeBase;
	}
}
