package com.zallatia.unimag.parser;

import IDTech.MSR.uniMag.UniMagTools.wavParser;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.util.Log;

/**
 * Finds the end of a reply's preamble in recorded samples, with wavParser's search set from a
 * ConfigParameter.
 */
public class PreambleParser {
	private final ConfigParameter configParameter;

	public PreambleParser(ConfigParameter configParameter) {
		this.configParameter = configParameter;
	}

	/** wavParser set from the parameter: input direction, data thresholds, sample counts, rates. */
	static wavParser createParser(ConfigParameter p) {
		wavParser parser = new wavParser();
		parser.setParserSwitch(p.getInputWaveDirection());
		parser.sethighThreshold(p.getDataHighThreshold());
		parser.setlowThreshold(p.getDataLowThreshold());
		parser.setMin(p.getMinSampleCount());
		parser.setMax(p.getMaxSampleCount());
		parser.setSampleRate(p.getInputFrequency());
		parser.setFrequenceAudio(p.getInputFrequency());
		parser.setBaudRate(p.getBaudRate());
		parser.setPreAmbleFactor(p.getPreambleFactor());
		return parser;
	}

	public int findPreamble(short[] data) {
		return findPreamble(false, data);
	}

	/** The index where the data starts after the preamble, or -1; with bLog the result is logged. */
	public int findPreamble(boolean bLog, short[] data) {
		int index = createParser(configParameter).wavPreAmbleProcess(data, data.length);
		if (bLog) {
			Log.d("PreambleParser", "Preamble end " + index + " of " + data.length + " samples, " + configParameter);
		}
		return index;
	}
}
