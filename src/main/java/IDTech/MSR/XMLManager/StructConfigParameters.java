/*
 * Holds one reader profile as mutable fields with defaults. uniMagConfigXMLManager.readProfile
 * fills it attribute by attribute and keeps a default wherever the attribute is absent.
 * uniMagReaderHelper then uses the values to set up the audio link: the frequencies and buffer
 * sizes for AudioTrack and AudioRecord, and the direction, thresholds, sample bounds, baud rate
 * and preamble factor for the reply parser. Every field is a primitive or a String, so clone gives
 * a copy that shares no mutable state with the original.
 */
package IDTech.MSR.XMLManager;

/**
 * A reader profile: the audio frequencies and wave directions, the baud rate, and how the
 * recorded reader audio is parsed.
 */
public class StructConfigParameters implements Cloneable {
	/**
	 * Taken from the profile element's name attribute; stays empty when that attribute is missing.
	 */
	private String modelNumber = "";
	private int frequenceOutput = 48000;
	private int frequenceInput = 48000;
	private short directionOutputWave = 0;
	private short waveDirection = 0;
	/**
	 * Default 9600; CommandManage.baudRateCode turns it into the command argument, 9600 / 2400 =
	 * 4.
	 */
	private int baudRate = 9600;
	/**
	 * A recorded sample above highThreshold or below lowThreshold marks its buffer as loud in
	 * uniMagReaderHelper.record; with the defaults, 4500 or -4100 is loud.
	 */
	private short highThreshold = 4000;
	private short lowThreshold = -4000;
	private short min = 2;
	private short max = 8;
	private short preAmbleFactor = 2;
	/**
	 * The lower bound, in bytes, for the AudioRecord buffer; the platform minimum wins when it is
	 * larger.
	 */
	private int recordBufferSize = 16384;
	/**
	 * Counted in bytes and halved into samples per read: 4096 gives reads of 2048 samples.
	 */
	private int recordReadBufferSize = 4096;
	/**
	 * 1 records from the VOICE_RECOGNITION source; any other value uses MIC.
	 */
	private short useVoiceRecognition = 0;
	/**
	 * Default 0x30, the same value uniMagReaderHelper.getShuttleChannel returns when no profile is
	 * set.
	 */
	private byte shuttleChannel = 0x30;

	public String getModelNumber() { return modelNumber; }
	public void setModelNumber(String modelNumber) { this.modelNumber = modelNumber; }
	public int getFrequenceOutput() { return frequenceOutput; }
	public void setFrequenceOutput(int frequenceOutput) { this.frequenceOutput = frequenceOutput; }
	public int getFrequenceInput() { return frequenceInput; }
	public void setFrequenceInput(int frequenceInput) { this.frequenceInput = frequenceInput; }
	public short getDirectionOutputWave() { return directionOutputWave; }
	public void setDirectionOutputWave(short directionOutputWave) { this.directionOutputWave = directionOutputWave; }
	public short getWaveDirection() { return waveDirection; }
	public void setWaveDirection(short waveDirection) { this.waveDirection = waveDirection; }
	public int getBaudRate() { return baudRate; }
	public void setBaudRate(int baudRate) { this.baudRate = baudRate; }
	public short gethighThreshold() { return highThreshold; }
	public void sethighThreshold(short highThreshold) { this.highThreshold = highThreshold; }
	public short getlowThreshold() { return lowThreshold; }
	public void setlowThreshold(short lowThreshold) { this.lowThreshold = lowThreshold; }
	public short getMin() { return min; }
	public void setMin(short min) { this.min = min; }
	public short getMax() { return max; }
	public void setMax(short max) { this.max = max; }
	public short getPreAmbleFactor() { return preAmbleFactor; }
	public void setPreAmbleFactor(short preAmbleFactor) { this.preAmbleFactor = preAmbleFactor; }
	public int getRecordBufferSize() { return recordBufferSize; }
	public void setRecordBufferSize(int recordBufferSize) { this.recordBufferSize = recordBufferSize; }
	public int getRecordReadBufferSize() { return recordReadBufferSize; }
	public void setRecordReadBufferSize(int recordReadBufferSize) { this.recordReadBufferSize = recordReadBufferSize; }
	public short getUseVoiceRecognition() { return useVoiceRecognition; }
	public void setUseVoiceRecognition(short useVoiceRecognition) { this.useVoiceRecognition = useVoiceRecognition; }
	public byte getShuttleChannel() { return shuttleChannel; }
	public void setShuttleChannel(byte shuttleChannel) { this.shuttleChannel = shuttleChannel; }

	@Override
	public StructConfigParameters clone() {
		try {
			// Object.clone copies every field; the class implements Cloneable, so the catch cannot
			// run.
			return (StructConfigParameters) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		// uniMagReaderHelper logs this text when audio starts.
		return "Profile " + modelNumber + ": output " + frequenceOutput + " Hz (direction " + directionOutputWave
				+ "), input " + frequenceInput + " Hz (direction " + waveDirection + "), " + baudRate + " baud, thresholds "
				+ lowThreshold + "/" + highThreshold + ", samples " + min + "-" + max + ", preamble factor " + preAmbleFactor
				+ ", buffers " + recordBufferSize + "/" + recordReadBufferSize + ", voice recognition " + useVoiceRecognition
				+ ", shuttle channel " + shuttleChannel;
	}
}
