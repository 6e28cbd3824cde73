package com.zallatia.unimag.parser;

import com.zallatia.unimag.autoconfig.ConfigMinorAdjustmentException;
import com.zallatia.unimag.autoconfig.ConfigParameter;

import java.util.Arrays;

/**
 * Decodes a reply's data from the end of its preamble, with wavParser's decoder for the
 * parameter's input wave direction.
 */
public class DataDecoder {
	private final ConfigParameter configParameter;

	public DataDecoder(ConfigParameter configParameter) {
		this.configParameter = configParameter;
	}

	/** Throws when nothing decodes from there: the thresholds want adjusting. */
	public byte[] parseData(short[] data, int dataStart) throws ConfigMinorAdjustmentException {
		byte[] result = null;
		if (dataStart < data.length) {
			short[] rest = Arrays.copyOfRange(data, dataStart, data.length);
			if (configParameter.getInputWaveDirection() == 0) {
				result = PreambleParser.createParser(configParameter).wavDataParser2SUpDown(rest, rest.length);
			} else {
				result = PreambleParser.createParser(configParameter).wavDataParser2S(rest, rest.length);
			}
		}
		if (result == null || result.length == 0) {
			throw new ConfigMinorAdjustmentException("No data at amplitude base " + configParameter.getAmplitudeBase());
		}
		return result;
	}
}
