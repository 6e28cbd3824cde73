/*
 * Decodes 16-bit PCM sample buffers into bytes. wavDataParser first cuts the loud burst out of a
 * buffer with wavSearchData. wavgetDataFromWaveParser then finds where the preamble ends with
 * wavPreAmbleProcess, and one of two pulse-width decoders, picked by iParserSwitch, turns the
 * samples after it into bytes, which also go to the receiver set by setMsgReceiver. A burst that
 * runs into the end of a buffer is held in _listData and joined with the burst that opens the next
 * buffer, so buffers must be passed in sequence. The thresholds, minNum, maxNum, rates and parser
 * switch are shared settings read on every call, and a found preamble can halve the thresholds for
 * this and later calls. When log saving is on, each burst is also written as a WAV file and older
 * files are pruned, while convertBBWave separately squares a waveform into ±30000 levels at its
 * turning points.
 */
package IDTech.MSR.uniMag.UniMagTools;

import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * An instance keeps state between calls (held burst parts, continuation flags, adjusted
 * thresholds, the log file counter), so results depend on earlier calls on the same instance.
 */
public class wavParser {
	/**
	 * 0 selects wavDataParser2SUpDown and, in the preamble search, rising zero crossings with
	 * positive slots read as 1; 1 selects wavDataParser2S; any nonzero value uses falling
	 * crossings and inverted slots in the preamble search, and values other than 0 and 1 decode
	 * nothing.
	 */
	private int iParserSwitch = 0;
	
	private short _Low = 0;
	private short _High = 0;
	private short __Low = 0;
	private short __High = 0;
	/**
	 * A sample strictly above highThreshold or strictly below lowThreshold counts as signal for
	 * the preamble trigger and the pulse decoders; wavDynamicAdjustThreshold may replace both
	 * values after a preamble is found.
	 */
	private short highThreshold = 4000;
	private short lowThreshold = -4000;
	private double device_Apm_Base = 0;
	/**
	 * _LeftFlag: the last burst began within the first 10 samples of its buffer; _RightFlag: it
	 * reached within 15 samples of the buffer end; _LastFlag: parts are held in _listData waiting
	 * for the rest of a burst.
	 */
	private boolean _LeftFlag = false;
	private boolean _RightFlag = false;
	private boolean _LastFlag = false;
	/**
	 * A run whose sample count is strictly between minNum and maxNum is short and fills one slot;
	 * every other count is long and fills two. With both at their default 0, no run is short.
	 */
	private int minNum = 0;
	private int maxNum = 0;
	/**
	 * sampleRate and baudRate give the samples per bit in the preamble search (48000/9600 = 5 by
	 * default); frequenceAudio sizes the preamble windows and is the rate written into saved WAV
	 * headers.
	 */
	private int sampleRate = 48000;
	private int baudRate = 9600;
	private short preAmbleFactor = 10;
	private int frequenceAudio = 32000;
	
	/**
	 * Extremes of the last preamble check window, kept for wavDynamicAdjustThreshold.
	 */
	private short currentMaxAmp = 0;
	private short currentMinAmp = 0;
	/**
	 * Counter appended to saved file names; it runs from 0 to 1000 and then wraps to 0.
	 */
	private int fileIndex = 0;
	
	/**
	 * Returns the index in wavData where data after the preamble begins, or -1. It waits for a
	 * sample beyond the thresholds, checks a window further on for a balanced two-level signal,
	 * then reads successive 10-slot characters. At least one exact preamble character followed by
	 * a character within one slot of the stop pattern gives the result. Also sets currentMaxAmp
	 * and currentMinAmp.
	 */
	public int wavPreAmbleProcess(short[] wavData, int len){
		// The cast applies to the rate ratio before multiplying, so with defaults 32000/9600 =
		// 3.33 truncates to 3, giving 3*15*20 = 900 samples; each check begins 900/5 = 180 samples
		// after its trigger.
		int iPreambleLength = (int)((float)frequenceAudio/baudRate)*15*20;
		double Apm_Variation = 0.4;
		int preAmbleUnitLengthInBit = 10;
		int samplePerBit = sampleRate/baudRate;
		// Samples per 10-slot character: 48000*10/9600 = 50 by default. The fast check window
		// below is 3*10 = 30 samples.
		int BitsSamples = sampleRate*preAmbleUnitLengthInBit/baudRate;
		double tolerance = 1;
		int scanIndex = 0;
		int lastCheckPos = 0;
		int PA_FastCheckLimit = (int)((float)frequenceAudio/baudRate)*10;
		
		// Expected bit pattern of a preamble character
		short[] oneByteArray_Bw = new short[preAmbleUnitLengthInBit];
		oneByteArray_Bw[0] = 1; oneByteArray_Bw[1] = 1; oneByteArray_Bw[4] = 1; oneByteArray_Bw[5] = 1; oneByteArray_Bw[8] = 1;
		short[] oneByteArray_Fw = new short[preAmbleUnitLengthInBit];
		// Expected bit pattern of the character that ends the preamble
		short[] oneByteArray_stopChar = new short[preAmbleUnitLengthInBit];
		oneByteArray_stopChar[0] = 1; oneByteArray_stopChar[2] = 1; oneByteArray_stopChar[3] = 1; oneByteArray_stopChar[5] = 1; oneByteArray_stopChar[8] = 1;
		boolean bFoundPreAmble = false;
		// Each trigger sample tests the window that starts iPreambleLength/5 later; a failed
		// window moves the scan past itself, while a passed one reads characters until they stop
		// matching.
		do {
			if (wavData[scanIndex]>highThreshold||wavData[scanIndex]<lowThreshold) {
				int checkPos = scanIndex + iPreambleLength/5;
				int indexOfLastBitStartLocation = checkPos;
				// Running out of samples for the window ends the whole search, not just this
				// trigger.
				if (checkPos+PA_FastCheckLimit>=len) {
					return -1;
				}
				int posNum = 0;
				int negNum = 0;
				int per40Num = 0;
				short minAmp = wavData[checkPos];
				short maxAmp = minAmp;
				for (int _i = checkPos; _i < checkPos+PA_FastCheckLimit; _i++) {
					if (wavData[_i] > maxAmp) {
						maxAmp = wavData[_i];
					}
					if (wavData[_i] < minAmp) {
						minAmp = wavData[_i];
					}
				}
				currentMaxAmp = maxAmp;
				currentMinAmp = minAmp;
				// Reference levels at 1/1.4 of each extreme, pushed out by 5; e.g. max 7000 gives
				// t_h1 = 5005 and min -7000 gives t_l1 = -5005.
				short t_h1 = (short)(maxAmp/1.4+5);
				short t_l1 = (short)(minAmp/1.4-5);
				
				double tt_h1 = t_h1;
				double tt_l1 = t_l1;
				
				double device_Apm_Hg = 0.0;
				double device_Apm_lw = 0.0;
				double device_Apm_NHg = 0.0;
				double device_Apm_Nlw = 0.0;
				// Each band is ±40% of its reference level, and the sign test keeps the lower
				// bound below the upper one. For 5005 the band is 3003 to 7007, for -5005 it is
				// -7007 to -3003.
				if (t_h1 > 0) {
					device_Apm_Hg = tt_h1*(1.0+Apm_Variation);
					device_Apm_lw = tt_h1*(1.0-Apm_Variation);
				}
				else{
					device_Apm_lw = tt_h1*(1.0+Apm_Variation);
					device_Apm_Hg = tt_h1*(1.0-Apm_Variation);
				}
				
				if (t_l1 > 0) {
					device_Apm_NHg = tt_l1*(1.0+Apm_Variation);
					device_Apm_Nlw = tt_l1*(1.0-Apm_Variation);
				}
				else{
					device_Apm_Nlw = tt_l1*(1.0+Apm_Variation);
					device_Apm_NHg = tt_l1*(1.0-Apm_Variation);
				}
				
				// Sorts the window into samples in the positive band, samples in the negative
				// band, and the rest.
				for (int _i = checkPos; _i < checkPos+PA_FastCheckLimit; _i++) {
					if (wavData[_i] > device_Apm_lw && wavData[_i] < device_Apm_Hg) {
						posNum++;
					}
					else if (wavData[_i] > device_Apm_Nlw && wavData[_i] < device_Apm_NHg) {
						negNum++;
					}
					else
						per40Num++;
				}
				// With a 30-sample window this needs at least 6 samples in each band and at most 6
				// outside both.
				if (posNum>=0.2*PA_FastCheckLimit && negNum>=0.2*PA_FastCheckLimit && per40Num<=0.2*PA_FastCheckLimit) {
					while (true) {
						int indexJump = 0;
						// Looks back up to two characters (100 samples by default) for the
						// crossing that starts the character, clipped at index 0.
						int tmp = BitsSamples * 2;
						if (checkPos - tmp < 0) {
							tmp = checkPos;
						}
						short _ylow = 0;
						// Search backwards for the zero crossing where the character starts
						for (int _i = checkPos-1; _i >= checkPos-tmp; _i--) {
							if(iParserSwitch == 0 ){
								// A rising crossing between _i and _i+1 is accepted when the
								// 2*samplePerBit samples ending at _i are not mostly below zero:
								// with 10 samples, n below zero gives indexJump = 2n-10, so n may
								// be at most 7.
								if (wavData[_i]<_ylow && wavData[_i+1]>_ylow) {
									for (int _j = _i; _j > _i-samplePerBit*2; _j--) {
										if (wavData[_j]<_ylow) {
											indexJump++;
										}
										else{
											indexJump--;
										}
									}
									if (indexJump<=samplePerBit) {
										checkPos = _i + 1;
										break;
									}
								}
							}
							else if (wavData[_i]>_ylow && wavData[_i+1]<_ylow) {
								// Mirror case for nonzero iParserSwitch: a falling crossing,
								// accepted when indexJump < samplePerBit, so with 10 samples at
								// most 7 may be above zero.
								for (int _j = _i; _j > _i-samplePerBit*2; _j--) {
									if (wavData[_j]>_ylow) {
										indexJump++;
									}
									else{
										indexJump--;
									}
								}
								if (indexJump<samplePerBit) {
									checkPos = _i + 1;
									break;
								}
							}
							// Reset so each candidate crossing is scored on its own.
							indexJump = 0;
						}
						// When alignment lands on the same position as for the last character,
						// reading stops and the outer scan resumes one sample after the trigger;
						// this keeps the loop from rereading one character forever.
						if (lastCheckPos == checkPos) {
							break;
						}
						lastCheckPos = checkPos;
						int index = 0;
						// A character plus one bit must fit, 50 + 5 = 55 samples past checkPos by
						// default, or the search gives up with -1.
						int nLengths = checkPos + BitsSamples + samplePerBit;
						if (nLengths >= len) {
							return -1;
						}
						int bitPos = checkPos;
						int p;
						// Read one character as a sequence of half-bit polarities
						while (bitPos < nLengths) {
							p = 0;
							short Pos_Neg_Indicator;
							if (wavData[bitPos] > 0)
								Pos_Neg_Indicator = 1;
							else 
								Pos_Neg_Indicator = -1;
							
							int nextPos = bitPos;
							while (nextPos <= wavData.length-1) {
								if (wavData[nextPos] == 0) {
									nextPos++;
									continue;
								}
								if (wavData[nextPos] * Pos_Neg_Indicator > 0) {
									p++;
									nextPos++;
									continue;
								}
								if (p > minNum && p < maxNum) {
									oneByteArray_Fw[index] = Pos_Neg_Indicator;
									index++;
								}
								else{
									oneByteArray_Fw[index] = Pos_Neg_Indicator;
									// A long run reached at slot 8 or 9 fills only one slot, so
									// index never passes 10; e.g. at index 8 it sets slot 8 and
									// index becomes 9.
									if (index+2 < preAmbleUnitLengthInBit) {
										oneByteArray_Fw[index+1] = Pos_Neg_Indicator;
										index += 2;
									}
									else {
										index++;
									}
								}
								// Together with bitPos++ below, the next run starts at nextPos,
								// the first sample of opposite sign.
								bitPos = nextPos - 1;
								break;
							}
							if (index >= preAmbleUnitLengthInBit) {
								// Maps polarity to bits: with iParserSwitch 0 a positive slot is 1
								// and a negative one 0; any other value inverts this.
								for (index = preAmbleUnitLengthInBit-1; index >= 0; index--) {
									if (oneByteArray_Fw[index] == 1)  
										oneByteArray_Fw[index] = (iParserSwitch == 0)?(short)1:(short)0;
									else
										oneByteArray_Fw[index] = (iParserSwitch == 0)?(short)0:(short)1;
								}
								break;
							}
							bitPos++;
						}

						// Counts slots that differ from the preamble pattern; with tolerance 1
						// only an exact match counts as a preamble character.
						int result = 0;
						for (p = 0; p < preAmbleUnitLengthInBit; p++) {
							result += oneByteArray_Bw[p] ^ oneByteArray_Fw[p];
						}

						if (result >= tolerance) {
							result = 0;
							// A non-preamble character may differ from the stop pattern in at most
							// one slot; anything else ends the search with -1.
							for (p = 0; p < preAmbleUnitLengthInBit; p++) {
								result += oneByteArray_stopChar[p] ^ oneByteArray_Fw[p];
							}

							if (result > tolerance) {
								return -1;
							}

							if (bFoundPreAmble) {
								// The result is the position just after the last preamble
								// character plus two character lengths, e.g. 1200 + 2*50 = 1300 by
								// default. A stop character with no preamble character before it
								// gives -1.
								return BitsSamples*2 + indexOfLastBitStartLocation;
							}
							return -1;
						}
						
						// On an exact match the next character is read from just after this one,
						// and the match is recorded.
						checkPos = bitPos + 1;
						indexOfLastBitStartLocation = checkPos;
						Arrays.fill(oneByteArray_Fw, (short)0);
						bFoundPreAmble = true;
					}
				}
				else {
					// Failed window: the scan resumes just after it, since the do-while adds one.
					scanIndex = checkPos;
					Arrays.fill(oneByteArray_Fw, (short)0);
				}
			}
		} while (++scanIndex < len);
		
		return -1;
	}
	
	/**
	 * Sets the thresholds to half the last preamble window's extremes, but only while both current
	 * thresholds lie strictly between 1000 and 20000 in size; e.g. extremes 7000 and -6800 give
	 * 3500 and -3400. A threshold moved outside that range is not adjusted again unless reset
	 * through sethighThreshold or setlowThreshold.
	 */
	private void wavDynamicAdjustThreshold(){
		if ((highThreshold < 20000)&&(lowThreshold > -20000)&&(highThreshold > 1000)&&(lowThreshold < -1000)) {
			highThreshold = (short)(currentMaxAmp/2);
			lowThreshold = (short)(currentMinAmp/2);
		}
	}

	public void set_Low(short __Low) {
		this._Low = __Low;
	}

	public void set_High(short __High) {
		this._High = __High;
	}

	public void set__Low(short ___Low) {
		this.__Low = ___Low;
	}

	public void set__High(short __High) {
		this.__High = __High;
	}

	public void sethighThreshold(short highThreshold) {
		this.highThreshold = highThreshold;
	}

	public void setlowThreshold(short lowThreshold) {
		this.lowThreshold = lowThreshold;
	}

	public void setdevice_Apm_Base(double Apm_Base) {
		this.device_Apm_Base = Apm_Base;
	}

	public void setMin(short num) {
		minNum = num;
	}
  
	public void setMax(short num) {
		maxNum = num;
	}
  
	public void setSampleRate(int num) {
		sampleRate = num;
	} 
  
	public void setBaudRate(int num) {
		baudRate = num;
	} 
	
	public void setPreAmbleFactor(short num) {
		preAmbleFactor = num;
	} 
	
	/**
	 * Returns the burst of this buffer to decode now, or null when it holds the burst for the next
	 * buffer or has nothing to return. A burst reaching the buffer end is copied into _listData. A
	 * later burst starting within 10 samples of its buffer start is taken as its continuation and
	 * joined to it, and a buffer with no burst flushes whatever is held.
	 */
	private short[] wavSearchData(short[] wavOriginData, int len){		
		int startindex = 0;
		boolean bStringStart = false;
		boolean bStringNoData = true;
		boolean bFindEndWithValidateData = false;
		int iIndex = 0;
		int pageLength = 10;		
		int CursorPos = 0;
		short[] wavValidateData;
		
		while (!bStringStart) {  // Find str start
			if (!bStringStart) {
				// Index 0 is never tested, because iIndex is raised before the first check.
				iIndex ++;
			}
			// Fewer than 10 samples left without a loud sample means the buffer has no burst.
			if (iIndex+pageLength > len) {
				bStringStart = true;
				bStringNoData = true;
				continue;
			}
			if ((wavOriginData[iIndex] >= lowThreshold ) && (wavOriginData[iIndex] <= highThreshold)) {
				continue;
			}
			// The burst starts one sample before its first loud sample.
			startindex = iIndex - 1;
			
			// Find str end: eight quiet samples in a row
			boolean bStringEnd = false;
			// Quiet runs are looked for at startindex+28 and then every 8 samples; if none is
			// found before the last 10 samples, the burst runs to the end of the buffer.
			int endIndex = startindex + pageLength*2;
			while (!bStringEnd) {
				if (!bStringEnd) {
					endIndex += 8;
				}
				if (endIndex+pageLength > len) {
					bStringEnd = true;
					bStringNoData = false;
					CursorPos = len - startindex;
					continue;
				}
				// Quiet here means strictly inside the thresholds, while the start search counts a
				// sample equal to a threshold as quiet.
				if ((wavOriginData[endIndex] < highThreshold) && (wavOriginData[endIndex] >lowThreshold) && (wavOriginData[endIndex+1] < highThreshold) && (wavOriginData[endIndex+1] >lowThreshold) && (wavOriginData[endIndex+2] < highThreshold) && (wavOriginData[endIndex+2] >lowThreshold) && (wavOriginData[endIndex+3] < highThreshold) && (wavOriginData[endIndex+3] >lowThreshold) && (wavOriginData[endIndex+4] < highThreshold) && (wavOriginData[endIndex+4] >lowThreshold) && (wavOriginData[endIndex+5] < highThreshold) && (wavOriginData[endIndex+5] >lowThreshold) && (wavOriginData[endIndex+6] < highThreshold) && (wavOriginData[endIndex+6] >lowThreshold) && (wavOriginData[endIndex+7] < highThreshold) && (wavOriginData[endIndex+7] >lowThreshold)){			
					CursorPos = endIndex - startindex ;
					bStringEnd = true;
					bStringNoData = false;
				}						
			}
			bStringStart = true;
		}
		
		short[] wavData2 = null;
		if (!bStringNoData) {
			// Extend the swipe up to the last sample outside the thresholds
			int indexEnd10;
			for (indexEnd10 = len - 1; indexEnd10 > startindex; indexEnd10--) {
				if ((wavOriginData[indexEnd10] < lowThreshold) || (wavOriginData[indexEnd10] > highThreshold)) {
					bFindEndWithValidateData = true;
					break;
				}
			}
			// The burst only grows: e.g. start 99 and a quiet run at 300 give 201 samples, but a
			// loud sample at 900 makes it 801, ending just before that sample.
			if (bFindEndWithValidateData && indexEnd10 > startindex + CursorPos) {
				CursorPos = indexEnd10 - startindex;
			}
			
			// A start within 10 samples marks this burst as a possible continuation of one held
			// from the previous buffer.
			if (startindex < 10) {
				_LeftFlag = true;
			}
			else{
				_LeftFlag = false;
			}
						
			// An end within 15 samples of the buffer end is stretched to the end and marks the
			// burst as unfinished.
			if (CursorPos + startindex > len - 15) {
				CursorPos =len - startindex;
				_RightFlag = true;
			}
			else{
				_RightFlag = false;
			}
			
			// Nothing held: an unfinished burst is held and null returned, while a finished one is
			// returned at once.
			if (!_LastFlag) {				
				if (_RightFlag) {
					int nLength = CursorPos;
					wavValidateData = new short[nLength];
					System.arraycopy(wavOriginData, startindex, wavValidateData, 0, nLength);
					_listData.add(wavValidateData);
					_LastFlag = true;
					return null;
				}
				else{
					wavData2 = new short[CursorPos];
					System.arraycopy(wavOriginData, startindex, wavData2, 0, CursorPos);
					_LastFlag = false;
					return wavData2;
				}
			}
			else{
				// A held part followed by a swipe that starts fresh is decoded on its own first,
				// with bInternal false, before this buffer is handled.
				if (!_LeftFlag) {
					_LastFlag = false;
					int totalLen = 0;
					for (int j = 0; j < _listData.size(); j++) {
						totalLen += _listData.get(j).length;
					}
					if(totalLen > 0){
						short[] theData = new short[totalLen];
						int copiedLen = 0;
						for (int j = 0; j < _listData.size(); j++) {
							System.arraycopy(_listData.get(j), 0, theData, copiedLen, _listData.get(j).length);
							copiedLen += _listData.get(j).length;
						}
						// Its decoded bytes reach the receiver only; the return value is dropped.
						wavgetDataFromWaveParser(theData, theData.length,false);
						_listData.clear();
					}
					
					if (_RightFlag) {
						int nLength = CursorPos;
						wavValidateData = new short[nLength];
						System.arraycopy(wavOriginData, startindex, wavValidateData, 0, nLength);
						_listData.add(wavValidateData);
						_LastFlag = true;
						return null;
					}
					else{
						wavData2 = new short[CursorPos];
						System.arraycopy(wavOriginData, startindex, wavData2, 0, CursorPos);
						_LastFlag = false;
						return wavData2;
					}
				}
				else{				
					// Continuation of the held burst that is still unfinished, so it is added and
					// held again.
					if (_RightFlag) {
						int nLength = CursorPos;
						wavValidateData = new short[nLength];
						System.arraycopy(wavOriginData, startindex, wavValidateData, 0, nLength);
						_listData.add(wavValidateData);
						_LastFlag = true;
						return null;
					}
					else{
						// Continuation that ends here: it is joined after the held parts in
						// arrival order and the whole is returned.
						int nLength = CursorPos;
						wavValidateData = new short[nLength];
						System.arraycopy(wavOriginData, startindex, wavValidateData, 0, nLength);
						_listData.add(wavValidateData);					
						int totalLen = 0;
						for (int j = 0; j < _listData.size(); j++) {
							totalLen += _listData.get(j).length;
						}
						_LastFlag = false;
						if(totalLen > 0){
							wavData2 = new short[totalLen];
							System.arraycopy(_listData.get(0), 0, wavData2, 0, _listData.get(0).length);
							int copiedLen = _listData.get(0).length;
							for (int j = 1; j < _listData.size(); j++) {
								System.arraycopy(_listData.get(j), 0, wavData2, copiedLen, _listData.get(j).length);
								copiedLen += _listData.get(j).length;
							}
							_listData.clear();
							return wavData2;					
						}					
					}
				}
			}
		}
		else {
			// No burst in this buffer: whatever is held is returned as one array, so a held burst
			// is decoded once a quiet buffer follows.
			if (_listData.size() > 0) {
				int totalLen = 0;
				for (int j = 0; j < _listData.size(); j++) {
					totalLen += _listData.get(j).length;
				}
				if(totalLen > 0){
					wavData2 = new short[totalLen];
					System.arraycopy(_listData.get(0), 0, wavData2, 0, _listData.get(0).length);
					int copiedLen = _listData.get(0).length;
					for (int j = 1; j < _listData.size(); j++) {
						System.arraycopy(_listData.get(j), 0, wavData2, copiedLen, _listData.get(j).length);
						copiedLen += _listData.get(j).length;
					}
					_LastFlag = false;
					
					if(_mReaderHelper != null)_mReaderHelper.WriteLogIntoFile("No string: old data return= "+_listData.size());
					_listData.clear();
					return wavData2;			
				}
			}
		}
		return null;	
	}
	
	/**
	 * When true, each burst passed to wavgetDataFromWaveParser is also saved as a WAV file;
	 * writethedata logs through the receiver, so setMsgReceiver should be called before saving is
	 * enabled.
	 */
	private boolean _bSaveLog = false;
	public void setSaveLogEnable(boolean bEnable){
		_bSaveLog = bEnable;
	}
	/**
	 * Decodes bytes for iParserSwitch 0 from a pulse train that starts high. Each edge ends a run
	 * counted in samePosKeepCount; a short run advances bitPos one slot, a long run two. Slot
	 * positions set dataStartBit, the four data flags and dataBitStopBit, and when start and stop
	 * are both set the flags form a nibble, high nibble first. Every second nibble completes a
	 * byte. Returns null when no byte completes; len must be at least 1 and at most
	 * wavDataNew.length.
	 */
	public byte[] wavDataParser2SUpDown(short[] wavDataNew, int len){
		short[] wavData = new short[len];
		System.arraycopy(wavDataNew, 0, wavData, 0, len);
		List<Byte> arrayList = new ArrayList<Byte>();
		byte[] array = null;
		// The copy's last sample is zeroed; with lowThreshold <= 0 <= highThreshold it can never
		// count as an edge.
		wavData[len-1] = 0;
		int loggerPos;
		// Skip to the first sample above the high threshold
		for (loggerPos = 0; loggerPos < len && wavData[loggerPos] <= highThreshold; loggerPos++) {
		}
		// Stepping back one makes the loop start on that first high sample; when no sample is
		// above the threshold the loop starts at len and decodes nothing.
		loggerPos --;
		if(loggerPos<len){
			boolean dataStartBit = true;
			int bitPos = 1;
			// samePosKeepCount starts at -1 so the first sample brings it to 0; it counts samples
			// since the last edge, quiet ones included.
			int samePosKeepCount = -1;
			// newBit_0 true waits for the signal to drop below lowThreshold, false waits for it to
			// rise above highThreshold; samples between the thresholds change nothing.
			boolean newBit_0 = true;
			boolean dataBit2 = false;
			boolean dataBit8 = false;
			boolean dataBit32 = false;
			boolean dataBit128 = false;
			boolean dataBitStopBit = false;
			int highNibble = 0;
			boolean bDataStart = true;
			for (int pos = loggerPos + 1; pos < len; pos++) {
				samePosKeepCount++;
				// More than 10 slots ends decoding, and any bytes found so far are returned.
				if (bitPos > 10) {
					break;
				}
				
				short a1 = wavData[pos];
				if (newBit_0) {		
					if (a1 < lowThreshold) {	
						newBit_0 = false;
						int numOfOne;
						// Low-going edge after a short run: the run counts as one slot, and the
						// slot it ended in sets that position's flag.
						if ((samePosKeepCount > minNum)&&(samePosKeepCount < maxNum)) {
							switch (bitPos) {
	    						case 0:
	    							dataStartBit = false;
	    							break;
	    						case 2:
	    							dataBit2 = true;
	    							break;
	    						case 4:
		    						dataBit8 = true;
	    							break;
	    						case 6:
		    						dataBit32 = true;
	    							break;
	    						case 8:
		    						dataBit128 = true;
	    							numOfOne = 0;
	    							// Looks ahead maxNum+2 samples; if at least maxNum are below
	    							// lowThreshold, the run is taken as the stop bit, half of it
	    							// is skipped and one more slot is counted. E.g. with maxNum 8,
	    							// 10 samples are checked and 9 low ones skip 4 samples.
	    							for (int i=0; i<maxNum+2; i++) {
	    								if ((pos + i < len)&&(wavData[pos +i] <lowThreshold))  {
	    									numOfOne++;
	    								}
	    							}
	    							if (numOfOne >= maxNum) {
	    								pos += numOfOne/2;
	    								dataBitStopBit = true;
	    								bitPos++;
	    							}
	    							break;
	    						case 9:
	    							dataBitStopBit = true;
	    							break; 
	    						default:
	    							break;
							}
							bitPos++;
	    					samePosKeepCount = 0;
						}
						else {
							switch (bitPos) {
	    						case 0:
	    							dataStartBit = true;
	    							break;
	    						case 1:
		    						dataBit2 = true;
	    							break;
	    						case 2:
		    						dataBit2 = false;
	    							break;
	    						case 3:
		    						dataBit8 = true;
	    							break;
	    						case 4:
		    						dataBit8 = false;
	    							break;
	    						case 5:
		    						dataBit32 = true;
	    							break; 
	    						case 6:
		    						dataBit32 = false;
	    							break;
	    						case 7:
		    						dataBit128 = true;
	    							numOfOne = 0;
	    							for (int i=0; i<maxNum+2; i++) {
	    								if ((pos + i < len)&&(wavData[pos +i] <lowThreshold))  {
	    									numOfOne++;
	    								}
	    							}
	    							if (numOfOne >= maxNum) {
	    								pos += numOfOne/2;
	    								dataBitStopBit = true;
	    								bitPos++;
	    							}
	    							break;
	    						case 8:
		    						dataBit128 = false;
		    						dataBitStopBit = true;
	    							break; 
	    						default:
	    							// An unexpected slot position ends decoding: pos = len stops
	    							// the loop after its increment.
	    							pos = len;
	    							break;
							}
							bitPos += 2;
	    					samePosKeepCount = 0;
						}
						if (dataStartBit && dataBitStopBit) {
							if (bDataStart) {
								// High nibble
								highNibble = 0;
								bDataStart = false;														
								// E.g. dataBit2 and dataBit32 give high nibble 0x50; if the next
								// character has only dataBit8, the low nibble is 0x02 and the byte
								// is 0x52.
								if (dataBit2) 	highNibble += 0x10;
								if (dataBit8) 	highNibble += 0x20;
								if (dataBit32) 	highNibble += 0x40;
								if (dataBit128) 	highNibble += 0x80;	
							}
							else{
								// Low nibble completes the byte
								bDataStart = true;
								int lowNibble = 0;
								if (dataBit2) 	lowNibble += 0x01;
								if (dataBit8) 	lowNibble += 0x02;
								if (dataBit32) 	lowNibble += 0x04;
								if (dataBit128) 	lowNibble += 0x08;	
								// Precedence makes this (lowNibble + highNibble) & 0xff.
								byte a = (byte)(lowNibble + highNibble & 0xff);
								arrayList.add(a);
							}
							// Clears all flags and the slot count for the next character; the byte
							// in progress keeps its high nibble.
							dataStartBit = false;
							dataBit2 = false;
							dataBit8 = false;
							dataBit32 = false;
							dataBit128 = false;
							dataBitStopBit = false;
							newBit_0 = false;
							samePosKeepCount = 0;
							bitPos = 0;
						}	
					}
	            }
				else if (a1 > highThreshold) {
					newBit_0 = true;
					// High-going edge after a short run: slot 0 sets dataStartBit, even slots 2 to
					// 8 clear their data flag, and a slot past 8 ends decoding.
					if ((samePosKeepCount > minNum)&&(samePosKeepCount < maxNum)) {
						switch (bitPos) {
    						case 0:
    							dataStartBit = true;
    							break;
    						case 1:
    						case 3:
    						case 5:
    						case 7:
    							break;
    						case 2:
	    						dataBit2 = false;
    							break;
    						case 4:
	    						dataBit8 = false;
    							break;
    						case 6:
	    						dataBit32 = false;
    							break;
    						case 8:
	    						dataBit128 = false;
    							break;
    						default:
    							pos = len;
    							break;
						}
						bitPos++;
    					samePosKeepCount = 0;
					}
					else {
						switch (bitPos) {
    						// Case 0 runs on into case 1, so a long run in slot 0 clears both
    						// dataStartBit and dataBit2.
    						case 0:
    							dataStartBit = false;
    						case 1:
	    						dataBit2 = false;
    							break;
    						case 2:
	    						dataBit2 = true;
    							break;
    						case 3:
	    						dataBit8 = false;
    							break;
    						case 4:
	    						dataBit8 = true;
    							break;
    						case 5:
	    						dataBit32 = false;
    							break; 
    						case 6:
	    						dataBit32 = true;
    							break;
    						case 7:
	    						dataBit128 = false;
    							break;
    						default:
    							pos = len;
    							break;
						}
						bitPos += 2;
    					samePosKeepCount = 0;
					}
				}
			}
			// Copies the collected bytes out in decode order.
			if (arrayList.size() > 0) {
				array = new byte[arrayList.size()];				
				for (int i=0; i<arrayList.size(); i++) {
					array[i] = arrayList.get(i).byteValue();
				}
				arrayList.clear();
				return array;
			}
			return null;
		}
		return null;	
	}
	
	/**
	 * Same decoder as wavDataParser2SUpDown with polarity swapped, used for iParserSwitch 1: it
	 * first waits for a sample below lowThreshold, edges in the waiting state are rises above
	 * highThreshold, and the stop-bit look-ahead counts samples above highThreshold.
	 */
	public byte[] wavDataParser2S(short[] wavDataNew, int len){
		short[] wavData = new short[len];
		System.arraycopy(wavDataNew, 0, wavData, 0, len);
		List<Byte> arrayList = new ArrayList<Byte>();
		byte[] array = null;
		wavData[len-1] = 0;
		int loggerPos;
		// Skip to the first sample below the low threshold
		for (loggerPos = 0; loggerPos < len && wavData[loggerPos] >= lowThreshold; loggerPos++) {
		}
		// As in the other decoder, the loop starts on the first sample below lowThreshold, or
		// decodes nothing when there is none.
		loggerPos --;
		if(loggerPos<len){
			boolean dataStartBit = true;
			int bitPos = 1;
			int samePosKeepCount = -1;
			boolean newBit_0 = true;
			boolean dataBit2 = false;
			boolean dataBit8 = false;
			boolean dataBit32 = false;
			boolean dataBit128 = false;
			boolean dataBitStopBit = false;
			int highNibble = 0;
			boolean bDataStart = true;
			for (int pos = loggerPos + 1; pos < len; pos++) {
				samePosKeepCount++;
				if (bitPos > 10) {
					break;
				}
				
				short a1 = wavData[pos];
				if (newBit_0) {		
					if (a1 > highThreshold) {	
						newBit_0 = false;
						int numOfOne;
						if ((samePosKeepCount > minNum)&&(samePosKeepCount < maxNum)) {
							switch (bitPos) {
	    						case 0:
	    							dataStartBit = false;
	    							break;
	    						case 2:
	    							dataBit2 = true;
	    							break;
	    						case 4:
		    						dataBit8 = true;
	    							break;
	    						case 6:
		    						dataBit32 = true;
	    							break;
	    						case 8:
		    						dataBit128 = true;
	    							numOfOne = 0;
	    							for (int i=0; i<maxNum+2; i++) {
	    								// Counts samples above highThreshold here, mirroring the
	    								// other decoder's look-ahead.
	    								if ((pos + i < len)&&(wavData[pos +i] >highThreshold))  {
	    									numOfOne++;
	    								}
	    							}
	    							if (numOfOne >= maxNum) {
	    								pos += numOfOne/2;
	    								dataBitStopBit = true;
	    								bitPos++;
	    							}
	    							break;
	    						case 9:
	    							dataBitStopBit = true;
	    							break; 
	    						default:
	    							break;
							}
							bitPos++;
	    					samePosKeepCount = 0;
						}
						else {
							switch (bitPos) {
	    						case 0:
	    							dataStartBit = true;
	    							break;
	    						case 1:
		    						dataBit2 = true;
	    							break;
	    						case 2:
		    						dataBit2 = false;
	    							break;
	    						case 3:
		    						dataBit8 = true;
	    							break;
	    						case 4:
		    						dataBit8 = false;
	    							break;
	    						case 5:
		    						dataBit32 = true;
	    							break; 
	    						case 6:
		    						dataBit32 = false;
	    							break;
	    						case 7:
		    						dataBit128 = true;
	    							numOfOne = 0;
	    							for (int i=0; i<maxNum+2; i++) {
	    								if ((pos + i < len)&&(wavData[pos +i] >highThreshold))  {
	    									numOfOne++;
	    								}
	    							}
	    							if (numOfOne >= maxNum) {
	    								pos += numOfOne/2;
	    								dataBitStopBit = true;
	    								bitPos++;
	    							}
	    							break;
	    						case 8:
		    						dataBit128 = false;
		    						dataBitStopBit = true;
	    							break; 
	    						default:
	    							pos = len;
	    							break;
							}
							bitPos += 2;
	    					samePosKeepCount = 0;
						}
						if (dataStartBit && dataBitStopBit) {
							if (bDataStart) {
								// High nibble
								highNibble = 0;
								bDataStart = false;														
								if (dataBit2) 	highNibble += 0x10;
								if (dataBit8) 	highNibble += 0x20;
								if (dataBit32) 	highNibble += 0x40;
								if (dataBit128) 	highNibble += 0x80;	
							}
							else{
								// Low nibble completes the byte
								bDataStart = true;
								int lowNibble = 0;
								if (dataBit2) 	lowNibble += 0x01;
								if (dataBit8) 	lowNibble += 0x02;
								if (dataBit32) 	lowNibble += 0x04;
								if (dataBit128) 	lowNibble += 0x08;	
								byte a = (byte)(lowNibble + highNibble & 0xff);
								arrayList.add(a);
							}
							dataStartBit = false;
							dataBit2 = false;
							dataBit8 = false;
							dataBit32 = false;
							dataBit128 = false;
							dataBitStopBit = false;
							newBit_0 = false;
							samePosKeepCount = 0;
							bitPos = 0;
						}	
					}
	            }
				else if (a1 < lowThreshold) {
					newBit_0 = true;
					if ((samePosKeepCount > minNum)&&(samePosKeepCount < maxNum)) {
						switch (bitPos) {
    						case 0:
    							dataStartBit = true;
    							break;
    						case 1:
    						case 3:
    						case 5:
    						case 7:
    							break;
    						case 2:
	    						dataBit2 = false;
    							break;
    						case 4:
	    						dataBit8 = false;
    							break;
    						case 6:
	    						dataBit32 = false;
    							break;
    						case 8:
	    						dataBit128 = false;
    							break;
    						default:
    							pos = len;
    							break;
						}
						bitPos++;
    					samePosKeepCount = 0;
					}
					else {
						switch (bitPos) {
    						// Case 0 runs on into case 1 here as well.
    						case 0:
    							dataStartBit = false;
    						case 1:
	    						dataBit2 = false;
    							break;
    						case 2:
	    						dataBit2 = true;
    							break;
    						case 3:
	    						dataBit8 = false;
    							break;
    						case 4:
	    						dataBit8 = true;
    							break;
    						case 5:
	    						dataBit32 = false;
    							break; 
    						case 6:
	    						dataBit32 = true;
    							break;
    						case 7:
	    						dataBit128 = false;
    							break;
    						default:
    							pos = len;
    							break;
						}
						bitPos += 2;
    					samePosKeepCount = 0;
					}
				}
			}
			if (arrayList.size() > 0) {
				array = new byte[arrayList.size()];				
				for (int i=0; i<arrayList.size(); i++) {
					array[i] = arrayList.get(i).byteValue();
				}
				arrayList.clear();
				return array;
			}
			return null;
		}
		return null;	
	}
	
	public void setParserSwitch(int opt) {
		iParserSwitch = opt;
	}
	
	public int getParserSwitch() {
		return iParserSwitch;
	}
	private uniMagSDKToolsHelper _mReaderHelper = null;
	/**
	 * Entry point for one buffer. Bursts of 50 samples or fewer, held bursts and empty buffers
	 * give null; otherwise it returns the decoded bytes, which wavgetDataFromWaveParser also hands
	 * to the receiver. fileLength bounds the burst search and must not exceed wavData.length.
	 */
	public byte[] wavDataParser(short[] wavData, int fileLength){
		byte[] res = null;
		short[] wavValidateData = wavSearchData(wavData, fileLength);
		if(wavValidateData == null || wavValidateData.length <= 50){
			return null;
		}
		res = wavgetDataFromWaveParser(wavValidateData, wavValidateData.length, true);
		
		return res;
	}
	
	/**
	 * Decodes one burst: finds the preamble end, optionally saves the burst, then runs the decoder
	 * for iParserSwitch on the samples after the preamble. The length is taken from wavData
	 * itself. bInternal only changes the saved file name; it is false for held parts flushed by
	 * wavSearchData.
	 */
	public byte[] wavgetDataFromWaveParser(short[] wavData, int len, boolean bInternal){ 
		int length = wavData.length;
		byte[] res = null;
		short[] wavRealData = null;
		String strFileName = null;
		
		// The preamble search runs before the save, so bursts with no preamble are still saved and
		// logged.
		int index = wavPreAmbleProcess(wavData,length);
		if(_bSaveLog){
			strFileName = writethedata(wavData,wavData.length, bInternal);
		}		
		if(_mReaderHelper != null)_mReaderHelper.WriteLogIntoFile("preAmbleEndPnt is "+String.valueOf(index)+", total length is "+String.valueOf(length)+", iParserSwitch is "+String.valueOf(iParserSwitch)+", file is "+strFileName);
		// nothing is decoded when no preamble is found, or when nothing follows it
		if(index != -1 && index < length){
			// Threshold adjustment is skipped when the device model name starts with adr63,
			// ignoring case; otherwise it takes effect before this burst is decoded and stays for
			// later calls.
			if(!Build.MODEL.toLowerCase().startsWith("adr63")){
				wavDynamicAdjustThreshold();
			}
			// index < length keeps this positive, so wavRealData is set before the decoder reads
			// it.
			int realDataLen = length-index;
			if(realDataLen>0){
				wavRealData = new short[realDataLen];
				System.arraycopy(wavData, index, wavRealData, 0, realDataLen);
			}
			
			// Values of iParserSwitch other than 0 and 1 leave res null.
			switch (iParserSwitch) {
			case 0:
				res = wavDataParser2SUpDown(wavRealData, wavRealData.length);
				break;
			case 1:
				res = wavDataParser2S(wavRealData, wavRealData.length);
				break;
			default:
				break;
			}
			// The decoded bytes go to the receiver set by setMsgReceiver, when there is one.
			if(res != null && res.length > 0 && _mReaderHelper != null){
				_mReaderHelper.ProcessCommandReturn(res);	
			}
			
			return res;
		}
		return res;
		
	}
	
	public void setFrequenceAudio(int fq) {
		frequenceAudio = fq;
	}
	
	private String _strSaveLogFilePath = null;
	/**
	 * Saves samples as a mono 16-bit WAV file in the log directory and returns its name without
	 * the directory, whether or not writing worked. Older files are pruned first. Names hold day,
	 * hour, minute, second, frequenceAudio and fileIndex, and bInternal false adds an X_ prefix.
	 */
	private String writethedata(short[] data, int nDataLength, boolean bInternal)
	{
		deleteOldLogFiles();
		Calendar c = Calendar.getInstance();
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		
		// Day, hour and minute are padded to two digits so deleteOldLogFiles can compare names as
		// strings.
		String strFileN = String.format("OOPCM_%02d_%02d_%02d_%d_%d_%d.wav", mDay, mHour, mMinute, second,frequenceAudio, fileIndex);
		_mReaderHelper.WriteLogIntoFile("FileName="+strFileN);	
		fileIndex++;
		if (fileIndex > 1000) {
			fileIndex = 0;
		}
		String strFileName = null;
		if (bInternal) {
			strFileName = _strSaveLogFilePath +File.separator+ strFileN;
		}
		else{
			strFileName = _strSaveLogFilePath +File.separator+ "X_" + strFileN;
		}
		
		RandomAccessFile wavWriter;
	    try {
	    	wavWriter = new RandomAccessFile(strFileName, "rw");
	    } catch (FileNotFoundException e2) {
	    	e2.printStackTrace();
	    	return strFileN;
	    }
		
		byte[] wav_template = new byte[] { // 44 bytes
		        'R', 'I', 'F', 'F', // Chunk ID
		        '0', 0, 0, 0, // Chunk size, in little-endian byte order,
		        // populated later
		        'W', 'A', 'V', 'E', // Format
		        'f', 'm', 't', ' ', // Subchunk 1 ID
		        (byte) 16, 0, 0, 0, // Subchunk 1 size, good ol' PCM
		        (byte) 1, 0, // Audio Format (PCM)
		        (byte) 1, 0, // Number of channels (1)
		        (byte) 0x80, (byte) 0xBB, 0, 0, // Sample rate - 48000Hz
		        0, (byte) 0x77, 1, 0, // Byte rate =  #Bits per sample * Sample rate * #Channels / 8 
		        (byte) 2, 0, // Block align (== NumChannels * BitsPerSample/8)
		        (byte) 16, 0, // Bits per sample
		        'd', 'a', 't', 'a', // Subchunk 2 ID
		        0, 0, 0, 0 // Subchunk 2 size, populated later
		        };
		        
		try {
			wavWriter.write(wav_template);
		} catch (IOException e1) {
			e1.printStackTrace();
			return strFileN;
		}
		
		// Two bytes per sample, low byte first, as WAV expects.
		int dataBlock = nDataLength*2;
		byte[] realBuffer = new byte[dataBlock];
		for (int i = 0; i < nDataLength ; i++) {
			realBuffer[i * 2] = (byte) (data[i] & 0xff);
			realBuffer[i * 2 + 1] = (byte) ((data[i] >> 8) & 0xff);
		}
		
		try {
			wavWriter.write(realBuffer);
		} catch (IOException e) {
			e.printStackTrace();
			return strFileN;
		}
		
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return strFileN;
		}
		
		// Patches the header in place. The RIFF size is header plus data minus 8, e.g. 1000
		// samples give 44 + 2000 - 8 = 2036, and the rate fields get frequenceAudio and twice it,
		// since each mono sample takes 2 bytes.
		try {
			wavWriter.seek(4); // to the size location
			long wavelength = wav_template.length + dataBlock -8;
			byte[] byteWaveLength = new byte[] {
	                (byte) ( 0xff & wavelength),
	                (byte) ((wavelength >> 8) & 0xff),
	                (byte) ((wavelength >> 16) & 0xff),
	                (byte) ((wavelength >> 24) & 0xff)}; 
			wavWriter.write(byteWaveLength);
			
			wavWriter.seek(24); // to the sample rate location
            byteWaveLength[0] = (byte) (frequenceAudio & 0xff);
            byteWaveLength[1] = (byte) ((frequenceAudio >> 8) & 0xff);
            byteWaveLength[2] = (byte) ((frequenceAudio >> 16) & 0xff);
            byteWaveLength[3] = (byte) ((frequenceAudio >> 24) & 0xff); 
			wavWriter.write(byteWaveLength);
			
			int frqA_2 = frequenceAudio*2;			
			wavWriter.seek(28); // to the byte rate location
            byteWaveLength[0] = (byte) (frqA_2 & 0xff);
            byteWaveLength[1] = (byte) ((frqA_2 >> 8) & 0xff);
            byteWaveLength[2] = (byte) ((frqA_2 >> 16) & 0xff);
            byteWaveLength[3] = (byte) ((frqA_2 >> 24) & 0xff); 
			wavWriter.write(byteWaveLength);
			
			// set datablock
			wavWriter.seek(40);// set ob datablock location
			byteWaveLength[0] = (byte) (dataBlock & 0xff);
			byteWaveLength[1] = (byte) ((dataBlock >> 8) & 0xff);
			byteWaveLength[2] = (byte) ((dataBlock >> 16) & 0xff);
            byteWaveLength[3] = (byte) ((dataBlock >> 24) & 0xff); 
			wavWriter.write(byteWaveLength);

			wavWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strFileN;
	}	
	
	public void setMsgReceiver(uniMagSDKToolsHelper mr){
		_mReaderHelper = mr;
	} 
	
	/**
	 * Directory used for saved WAV files and by both delete methods, which do nothing while it is
	 * null.
	 */
	public void setSaveLogFilePath(String strSLFP){
		_strSaveLogFilePath = strSLFP;
	} 
	
	/**
	 * Deletes every WAV file whose name starts with OOP or X_OOP and every .txt file starting with
	 * Log_ in the log directory; it does nothing when the path is not a directory.
	 */
	public void deleteLogFiles(){
		if (_strSaveLogFilePath == null) {
			return;
		}
		File logDir = null;
		try {
			logDir = new File(_strSaveLogFilePath);
			if (logDir.isDirectory()) {
				File[] loglists = logDir.listFiles(new FilenameFilter() {
				    @Override
				    public boolean accept(File dir, String name) {
				        return (name.endsWith(".wav") && name.startsWith("OOP"))||(name.endsWith(".wav") && name.startsWith("X_OOP"))||(name.endsWith(".txt") && name.startsWith("Log_"));
				    }
				});
				for (int i=0; i<loglists.length; i++) {
					loglists[i].delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	
	/**
	 * Deletes files starting with OOP or X_OOP whose names sort before the current day, hour and
	 * minute; writethedata runs it before each save.
	 */
	public void deleteOldLogFiles(){
		if (_strSaveLogFilePath == null) {
			return;
		}
		File logDir = null;
		try {
			logDir = new File(_strSaveLogFilePath);
			if (logDir.isDirectory()) {
				File[] loglists = logDir.listFiles(new FilenameFilter() {
				    @Override
				    public boolean accept(File dir, String name) {
				        // Files named for the current minute or later are kept. The compare is on
				        // strings, so day, hour and minute have two digits each in the names.
				        Calendar c = Calendar.getInstance();
						int mDay = c.get(Calendar.DAY_OF_MONTH);
						int mHour = c.get(Calendar.HOUR_OF_DAY);
						int mMinute = c.get(Calendar.MINUTE);
						String OOPCMFileN = String.format("OOPCM_%02d_%02d_%02d", mDay, mHour, mMinute);
						String XOOPCMFileN = String.format("X_OOPCM_%02d_%02d_%02d", mDay, mHour, mMinute);
						return (name.startsWith("OOP")&&name.compareToIgnoreCase(OOPCMFileN)<0)||(name.startsWith("X_OOP")&&name.compareToIgnoreCase(XOOPCMFileN)<0);
				    }
				});
				for (int i=0; i<loglists.length; i++) {
					loglists[i].delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	
	/**
	 * Squares a waveform: at each turning point the samples since the previous one are written as
	 * one level, -30000 for a run that rose into a peak and 30000 for one that fell into a trough,
	 * with run lengths nudged toward minNum+1 and maxNum. Output has length entries, filled from
	 * index 0, and positions after the last converted run stay 0, including after the early
	 * return.
	 */
	public short[] convertBBWave(short[] convertWavData2, int length){
		short[] convertWavData = null;
		try {
			short converted_ADsample = 0;
			int sampleCount = 1;
			int i_debit = 0;
			int previous_sampleCount = 0;
			int ii = 0;
			int smallest_pnt = 0;
			int evalStartingPnts = 4; // baseModify to compensate signal distortion
			int smallest_value = 0;
			// Only values below 0 can win, so smallest_pnt stays 0 when none of the first 4
			// samples is negative.
			for (ii=0; ii<evalStartingPnts; ii++) {
				if (convertWavData2[ii] < smallest_value) {
					smallest_pnt = ii;
	    			smallest_value = convertWavData2[ii];
				}
			}
	
			int[] slope = new int[length]; 
			for (int ii1=smallest_pnt; ii1<length-smallest_pnt-1; ii1++) {
				slope[ii1] = convertWavData2[ii1+1] - convertWavData2[ii1];					
				if (slope[ii1] == 0) 
				{
					// A flat step takes the sign of the step before it, so every slope is strictly
					// positive or negative and a change of sign marks a turning point. A flat first
					// step has none before it and counts as falling.
					slope[ii1] = (ii1>0 && slope[ii1-1]>0)? 1: -1;		    				
				}
			}
			
			convertWavData = new short[length];
			int i = 0;
			for (int ii1=smallest_pnt; ii1<length-smallest_pnt-1; ii1++) {
				// A sign change between slope[ii1] and slope[ii1+1] puts a turning point at ii1+1;
				// otherwise the current run just grows by one sample.
				if (slope[ii1]*slope[ii1+1]<=0) {
					int maxmin_index = 0;
					int maxmin_value = 0;
					// The look-ahead window shrinks with the run so far: with maxNum 8 and a
					// 3-sample run it is 14 - 3 = 11 samples, one less when the previous run set
					// i_debit.
					int evalPeakPnts = (maxNum-1)*2 - sampleCount - i_debit;
					i_debit = 0;
					if (ii1+2+evalPeakPnts<length) {
						// Finds the furthest sample in the window beyond the turning value in the
						// same direction and at least as extreme as the best so far, a running
						// best that starts at 0; the run is extended to it.
						for (int j=1; j<=evalPeakPnts; j++) {
							if (slope[ii1]>0) {
								if ((convertWavData2[ii1+1]<convertWavData2[ii1+1+j]
											&&maxmin_value<=convertWavData2[ii1+1+j])) {
									maxmin_value = convertWavData2[ii1+1+j];
									maxmin_index = j;
								}
							}
							else{
								if (convertWavData2[ii1+1]>convertWavData2[ii1+1+j]
										&&maxmin_value>=convertWavData2[ii1+1+j]) {
									maxmin_value = convertWavData2[ii1+1+j];
									maxmin_index = j;
								}
							}
						}
						sampleCount += maxmin_index;
						// Samples after that point within 20% of the turning value, e.g. within
						// 1000 of 5000, count as a plateau; three or more extend the run by their
						// number.
						float i_tolerance = Math.abs(convertWavData2[ii1+1]*(20)/100);
						int i_toleratedNum = 0;
						for (int j = maxmin_index+1; j <=evalPeakPnts; j++) {
							if ((ii1+1+j<length)&&Math.abs(convertWavData2[ii1+1+j]-convertWavData2[ii1+1])<i_tolerance) {
								i_toleratedNum ++;
							}
						}
						if (i_toleratedNum >=3) {
							sampleCount += i_toleratedNum;
							maxmin_index += i_toleratedNum;
						}
						converted_ADsample = (short) (slope[ii1]>0? -30000: 30000);	
						for (int k=0; k<sampleCount; k++) {
							convertWavData[i+k] = converted_ADsample;
						}
						// A run of maxNum or longer after a run of minNum+1 gives its first sample
						// to that run by flipping it; otherwise the next look-ahead window is cut
						// by one. A run of minNum+1, or a very long one, after a run of exactly
						// maxNum takes the last sample of that run.
						if (sampleCount==maxNum || sampleCount >= (maxNum-1)*2) {
							if (previous_sampleCount == minNum+1) {
								convertWavData[i] = (short) (converted_ADsample*-1);	
							}
							else {
								i_debit = 1;
							}
						}
						else if ((sampleCount == minNum+1 || sampleCount >= (maxNum-1)*2) && previous_sampleCount == maxNum) {
							convertWavData[i-1] = converted_ADsample;	
						}
						previous_sampleCount = sampleCount;
						i = i + sampleCount;
						sampleCount = 1;
						// Skips the samples the run was extended over, so they are not taken as
						// turning points again.
						ii1+= maxmin_index;
					}
					else
						return convertWavData;
				}
				else
				{
					sampleCount ++;
				}
	
			}
			return convertWavData;
		} 
		finally{
			// Nothing is logged when conversion failed before the array was allocated, or when no
			// receiver is set.
			if(_bSaveLog && _mReaderHelper != null && convertWavData != null)_mReaderHelper.WriteLogIntoFile("Exiting Conversion. Converted Data Length is "+String.valueOf(convertWavData.length));
		}
	}
	
	/**
	 * Parts of one unfinished burst in arrival order; wavSearchData adds, joins and clears them.
	 */
	private List<short[]> _listData = new ArrayList<short[]>();
}
