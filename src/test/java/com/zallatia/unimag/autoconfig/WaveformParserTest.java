/*
 * Checks WaveformParser on recordings built from CommandManage.encodeMessage rather than captured
 * audio. Each test adds a recording with addByteArray and then calls parseDataSDK or parseData.
 * The second test also sets static WaveformAnalyze state: the profile index before parsing, and
 * the config parameters before analyzing.
 */
package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.CommandManage;
import IDTech.MSR.uniMag.WaveformAnalyze;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WaveformParserTest {
    /** The reply as recorded at 48000 Hz: 16-bit little-endian, quiet around it, scaled to scale of full level. */
    private static byte[] recorded(String reply, double scale) {
        short[] wave = CommandManage.encodeMessage(reply.getBytes(StandardCharsets.US_ASCII), 48000, 9600, 0);
        // The wave plus 4000 extra samples, two bytes each; writing from sample 2000 leaves 2000
        // zero samples, about 42 ms at 48000 Hz, on each side.
        byte[] bytes = new byte[(wave.length + 4000) * 2];
        for (int i = 0; i < wave.length; i++) {
            // The scale is applied before narrowing to short, so 0.4 turns a sample of 20000 into
            // 8000.
            short s = (short) (wave[i] * scale);
            // Low byte first, then the high byte from s >> 8, which gives little-endian order.
            bytes[(2000 + i) * 2] = (byte) s;
            bytes[(2000 + i) * 2 + 1] = (byte) (s >> 8);
        }
        return bytes;
    }

    private static ConfigParameter parameter() {
        ConfigParameter p = new ConfigParameter("maker", "9600_48000_48000");
        // At 48000 Hz and 9600 baud a bit lasts 5 samples, which falls inside this 2 to 8 window.
        p.setMaxSampleCount((short) 8);
        p.setMinSampleCount((short) 2);
        return p;
    }

    @Test
    public void powerUpStringIsParsedWithTheSdkParser() throws Exception {
        WaveformParser parser = new WaveformParser("maker", "model", parameter());
        parser.setEnableSaveLog(false);
        parser.setStructConfigParameters(new StructConfigParameters());
        parser.addByteArray(recorded("IDTSPPMSR V1.0", 1), 48000, 16384, 4096);
        assertTrue(parser.parseDataSDK());
        parser.addByteArray(recorded("OTHER READER", 1), 48000, 16384, 4096);
        // A reply that decodes but is not the power-up string must give false.
        assertFalse(parser.parseDataSDK());
    }

    @Test
    public void parseDataFindsThePreambleAndPlacesTheWaveform() throws Exception {
        WaveformAnalyze.setProfileIndex(1);
        WaveformParser parser = new WaveformParser("maker", "model", parameter());
        parser.setEnableSaveLog(false);
        parser.addByteArray(recorded("any reply", 1), 48000, 16384, 4096);
        assertTrue(parser.parseData());
        WaveformAnalyze.setStructConfigParameters(new StructConfigParameters());
        // analyzeWaveform runs on what parseData left behind, and it needs config parameters set
        // first.
        assertTrue(WaveformAnalyze.analyzeWaveform() < 0.01);
    }

    @Test
    public void helperTriesItsAmplitudeBasesUntilOneDecodes() throws Exception {
        ConfigHelper helper = new ConfigHelper("maker", "model");
        // Advancing the baud rate and both frequencies once gives the helper a current setting
        // before the parser uses it.
        helper.getNextBaudRate();
        helper.getNextOutputFrequency();
        helper.getNextInputFrequency();
        WaveformParser parser = new WaveformParser("maker", "model", helper);
        parser.setEnableSaveLog(false);
        // at 8000 the data thresholds of bases 30000 to 15000 (0.6 of them) are too high
        parser.addByteArray(recorded("IDTSPPMSR V1.0", 0.4), 48000, 16384, 4096);
        assertTrue(parser.parseData());
        assertEquals(10000, helper.getCurrentAmplitudeBase());

        // 20000 zero bytes are 10000 silent samples.
        parser.addByteArray(new byte[20000], 48000, 16384, 4096);
        try {
            parser.parseData();
            fail("no preamble in silence");
        } catch (ConfigRetryException expected) {
            assertEquals("InputFrequency", expected.getMessage());
        }
    }
}
