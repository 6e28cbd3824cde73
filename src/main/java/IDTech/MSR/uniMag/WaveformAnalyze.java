/*
 * Scores a captured audio waveform against an idealized square version of itself and keeps a queue
 * of scores, one per configuration profile, so the best-fitting profile can be picked. A caller
 * arms the analyzer with setProfileIndex and supplies that profile's parameters. setWaveformData
 * keeps only the first capture after arming. analyzeWaveform builds a ±1 sign waveform and a
 * peak-normalized copy, queues their mean squared difference and resets the capture state.
 * chooseOneBest or chooseOneBestRapidly then picks from the queue. All state is static and shared
 * by every caller.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.util.Log;

import com.zallatia.unimag.autoconfig.ConfigParameter;

import java.util.ArrayList;
import java.util.List;

public class WaveformAnalyze {
	/**
	 * needAnalyze is set by setProfileIndex and cleared once a capture is copied; readyForAnalyze
	 * then marks that a copy is waiting for analyzeWaveform.
	 */
	public static boolean needAnalyze = false;
	public static boolean readyForAnalyze = false;
	public static class WaveformAnalyzeResult {
		public int indexOfProfile = 0;
		public double resultOfAnalyze = 0;
		public String strProfileName = "";
		public StructConfigParameters structConfigParameters = null;
		public WaveformAnalyzeResult(int _indexOfProfile, double _resultOfAnalyze) {
			indexOfProfile = _indexOfProfile;
			resultOfAnalyze = _resultOfAnalyze;
		}
	}
	private static int indexOfProfile = -1;
	public static String strProfileName = "";
	private static short[] waveformData = null;
	private static double[] waveformDataExpected = null;
	private static double[] waveformDataFromReader = null;
	public static StructConfigParameters structConfigParameters = null;
	/**
	 * Survives clearWaveform and is emptied only by clearResults, so scores from several profiles
	 * accumulate for the choosing methods.
	 */
	private static List<WaveformAnalyzeResult> queueAnalyzeResult = new ArrayList<WaveformAnalyzeResult>();

	public static List<WaveformAnalyzeResult> getqueueAnalyzeResult() {
		return queueAnalyzeResult;
	}
	/**
	 * Arms the analyzer: only a waveform passed after this call is taken, and earlier ones were
	 * ignored.
	 */
	public static void setProfileIndex(int _indexOfProfile) {
		needAnalyze = true;
		indexOfProfile = _indexOfProfile;
	}
	public static void setProfileName(String _strProfileName) {
		strProfileName = _strProfileName;
	}
	public static void setStructConfigParameters(StructConfigParameters _structConfigParameters) {
		structConfigParameters = _structConfigParameters;
	}
	/**
	 * Builds a new parameter object on each call, so results already queued keep the object they
	 * were given. The preamble factor is fixed at 2 rather than read from the source.
	 */
	public static void setConfigParameter(ConfigParameter _configParameter) {
		structConfigParameters = new StructConfigParameters();
		structConfigParameters.setModelNumber(_configParameter.getModel());
		structConfigParameters.setFrequenceOutput(_configParameter.getOutputFrequency());
		structConfigParameters.setFrequenceInput(_configParameter.getInputFrequency());
		structConfigParameters.setDirectionOutputWave(_configParameter.getOutputWaveDirection());
		structConfigParameters.setWaveDirection(_configParameter.getInputWaveDirection());
		structConfigParameters.setBaudRate(_configParameter.getBaudRate());
		structConfigParameters.sethighThreshold(_configParameter.getDataHighThreshold());
		structConfigParameters.setlowThreshold(_configParameter.getDataLowThreshold());
		structConfigParameters.setMax(_configParameter.getMaxSampleCount());
		structConfigParameters.setMin(_configParameter.getMinSampleCount());
		structConfigParameters.setPreAmbleFactor((short) 2);
		structConfigParameters.setRecordBufferSize(_configParameter.getAudioRecordBufferSize());
		structConfigParameters.setRecordReadBufferSize(_configParameter.getReadBufferSize());
	}
	public static StructConfigParameters getStructConfigParameters() {
		return structConfigParameters.clone();
	}
	/**
	 * Copies the samples, so later changes to the caller's buffer don't affect the analysis. A
	 * second call before analyzeWaveform is ignored because needAnalyze is already false.
	 */
	public static void setWaveformData(short[] _waveformData) {
		if ( (needAnalyze)&&(_waveformData != null) ) {
			waveformData = new short[_waveformData.length];
			System.arraycopy(_waveformData, 0, waveformData, 0, _waveformData.length);
			needAnalyze = false;
			readyForAnalyze = true;
		}
	}
	/**
	 * strProfileName and structConfigParameters are left in place, so they carry over to the next
	 * profile unless they are set again.
	 */
	public static void clearWaveform() {
		indexOfProfile = -1;
		waveformData = null;
		waveformDataFromReader = null;
		waveformDataExpected = null;
		needAnalyze = false;
		readyForAnalyze = false;
	}
	public static void clearResults() {
		queueAnalyzeResult.clear();
	}
	/**
	 * Returns -1 when no waveform has been captured since the last arming, or when the captured
	 * one has no negative sample; neither is queued.
	 */
	public static double analyzeWaveform() {
		if (readyForAnalyze == false) {
			return -1;
		}
		long beginTime = System.currentTimeMillis();
		createStandardWaveform();
		double result = waveformAnalyze();
		// A waveform that can't be analysed gives -1, which is no result to choose from.
		if (result < 0) {
			clearWaveform();
			return result;
		}
		// structConfigParameters must be set by this point or the baud rate check throws. The
		// record holds the same object reference, not a clone.
		WaveformAnalyzeResult r = new WaveformAnalyzeResult(indexOfProfile, result);
		r.strProfileName = strProfileName;
		r.structConfigParameters = structConfigParameters;
		// Lower baud rates get a small penalty, so with equal fits the faster rate scores lower.
		// For example, a raw 0.10 at 2400 becomes 0.14, which is above chooseOneBestRapidly's 0.13
		// limit.
		if (r.structConfigParameters.getBaudRate() == 4800) {
			result += 0.02;
			r.resultOfAnalyze += 0.02;
		} else if (r.structConfigParameters.getBaudRate() == 2400) {
			result += 0.04;
			r.resultOfAnalyze += 0.04;
		}
		queueAnalyzeResult.add(r);
		
		// Resets the capture state so each capture is scored once; setProfileIndex must be called
		// again before the next capture is accepted.
		clearWaveform();
		Log.d("***~~~***", "===================================");
		Log.d("***~~~***", "Waveform Analyze last " + Common.getTimeInfoMs(beginTime) + " s");
		return result;
	}
	public static WaveformAnalyzeResult chooseOneBest() {
		return chooseOneBestdefault();
	}
	/**
	 * Returns the lowest score, or the earliest one on ties since only a strictly smaller value
	 * replaces it. Returns null for an empty queue. The queue itself is left unchanged.
	 */
	public static WaveformAnalyzeResult chooseOneBestdefault() {
		WaveformAnalyzeResult r = null;
		int nSize = queueAnalyzeResult.size();
		if (nSize <= 0) {
		} else if (nSize == 1) {
			if (queueAnalyzeResult.get(0).resultOfAnalyze <= 0.30) {
				r = queueAnalyzeResult.get(0);
			}
		} else {
			int nIndex = 0;
			WaveformAnalyzeResult r1 = queueAnalyzeResult.get(nIndex);
			double val = r1.resultOfAnalyze;
			for (int i=1;i<nSize;i++) {
				WaveformAnalyzeResult r2 = queueAnalyzeResult.get(i);
				if (val > r2.resultOfAnalyze) {
					val = r2.resultOfAnalyze;
					nIndex = i;
				}
			}
			// The smallest deviation is still rejected above 0.30, as a single one is, so a poor
			// fit returns null instead of the least bad profile.
			if (val > 0.30) {
			} else {
				r = queueAnalyzeResult.get(nIndex);
			}
		}
		return r;
	}
	/**
	 * Looks only at the most recently queued result and accepts it under a stricter limit of 0.13.
	 */
	public static WaveformAnalyzeResult chooseOneBestRapidly() {
		WaveformAnalyzeResult r = null;
		int nSize = queueAnalyzeResult.size();
		if (nSize > 0) {
			r = queueAnalyzeResult.get(nSize-1);
			if (r.resultOfAnalyze > 0.13) {
				r = null;
			}
		}
		return r;
	}
	/**
	 * Squares a waveform without touching the analyzer state: positive samples become the largest
	 * sample, negative ones the smallest, and zero stays zero. For example, {30, -5, 0, 12} gives
	 * {30, -5, 0, 30}.
	 */
	public static short[] calibrationWaveformData(short[] waveformRealData) {
		int len = waveformRealData.length;
		short max = 0, min = 0;
		short[] dataCalibrated = new short[len];
		int i;
		for (i=0;i<len;i++) {
			short d = waveformRealData[i];
			if (d > max) {
				max = d;
			}
			if (d < min) {
				min = d;
			}
		}
		for(i=0;i<len;i++){
			short d = waveformRealData[i];
			if (d > 0) {
				dataCalibrated[i] = max;
			} else if (d < 0) {
				dataCalibrated[i] = min;
			} else {
				dataCalibrated[i] = 0;
			}
		}
		return dataCalibrated;
	}
	/**
	 * Peaks start at 0, so max stays 0 when no sample is positive and min stays 0 when none is
	 * negative.
	 */
	private static void createStandardWaveform() {
		int len = waveformData.length;
		short max = 0, min = 0;
		waveformDataExpected = new double[len];
		int i;
		for (i=0;i<len;i++) {
			short d = waveformData[i];
			if (d > max) {
				max = d;
			}
			if (d < min) {
				min = d;
			}
			if (d > 0) {
				waveformDataExpected[i] = 1;
			} else if (d < 0) {
				waveformDataExpected[i] = -1;
			} else {
				waveformDataExpected[i] = 0;
			}
		}
		
		normalizeWaveform(max, min);
	}
	/**
	 * With no negative sample, waveformDataFromReader stays null, which makes waveformAnalyze
	 * return -1. This also covers an empty capture and avoids dividing by a zero min. max is only
	 * divided by when a positive sample exists, so it is nonzero then.
	 */
	private static void normalizeWaveform(short max, short min) {
		if (min == 0) {
			return;
		}
		int len = waveformData.length;
		waveformDataFromReader = new double[len];
		int i;
		for(i=0;i<len;i++){
			short d = waveformData[i];
			if (d > 0) {
				// Positive samples map into (0, 1] and negative ones into [-1, 0), so each
				// deviation from ±1 is the sample's shortfall from its own peak.
				waveformDataFromReader[i] = (double)d/max;
			} else if (d < 0) {
				waveformDataFromReader[i] = -(double)d/min;
			} else {
				waveformDataFromReader[i] = 0;
			}
		}
		return;
	}
	/**
	 * For example, samples {100, 50, -200, 0} give expected {1, 1, -1, 0} and normalized {1, 0.5,
	 * -1, 0}. The only deviation is 0.5, which squares to 0.25, and divided by 4 samples gives
	 * 0.0625.
	 */
	private static double waveformAnalyze() {
		if ( (waveformDataFromReader == null)||(waveformDataExpected == null) ) {
			return -1;
		}
		int len = waveformData.length;
		double result = 0;
		int i;
		for(i=0;i<len;i++){
			double d = waveformDataFromReader[i] - waveformDataExpected[i];
			result += d*d;
		}
		result = result/len; // mean squared deviation, 0 means identical waveforms
		waveformData = null;
		waveformDataFromReader = null;
		waveformDataExpected = null;
		return result;
	}

}
