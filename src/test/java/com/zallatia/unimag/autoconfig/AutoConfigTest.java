/*
 * Tests auto-configuration of the uniMagReader: searching profile templates against a plugged-in
 * CardReaderStandIn, saving and reading back the chosen profile, skipping profiles that can't
 * work, scoring waveforms in WaveformAnalyze, and waking a caller that waits on a mutex when a run
 * ends. setUp resets the static profile index and the WaveformAnalyze results before each test,
 * and tearDown releases any reader. Listener calls reach calls and latest through
 * TestSupport.recorder, and tests poll those with waitFor.
 */
package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.WaveformAnalyze;
import IDTech.MSR.uniMag.uniMagReader;

import android.os.Looper;

import com.ralvenix.EnvisionPayment.TestSupport;
import com.zallatia.unimag.util.ConfigFileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CardReaderStandIn;

import static com.ralvenix.EnvisionPayment.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoConfigTest {
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds each listener method's latest arguments, so a test can take the profile passed to
     * onReceiveMsgAutoConfigCompleted.
     */
    private final Map<String, Object[]> latest = Collections.synchronizedMap(new HashMap<>());
    private uniMagReader reader;

    @Before
    public void setUp() {
        AutoConfig.resetProfileTriedIndex();
        WaveformAnalyze.clearResults();
    }

    @After
    public void tearDown() {
        if (reader != null) {
            reader.release();
        }
    }

    /**
     * Plugs a reader in, builds a uniMagReader with the recording listener, registers it and idles
     * once so the plug-in callbacks arrive before the test goes on.
     */
    private uniMagReader plugged(boolean commands) {
        new CardReaderStandIn(RuntimeEnvironment.getApplication()).plugIn();
        reader = new uniMagReader(RuntimeEnvironment.getApplication(), TestSupport.recorder(calls, latest), commands);
        reader.registerListen();
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    @Test
    public void autoConfigFindsSavesAndConnectsAProfile() throws Exception {
        String file = TestSupport.defaultProfileFile();
        plugged(true).startAutoConfig(file, true);
        waitFor("auto config", 120000, () -> latest.containsKey("onReceiveMsgAutoConfigCompleted"));
        // Removing the entry means the later read of it proves the second startAutoConfig reported
        // a profile of its own.
        StructConfigParameters profile = (StructConfigParameters) latest.remove("onReceiveMsgAutoConfigCompleted")[0];
        // the first template is analysed from its long-string reply, and the search ends on it
        assertEquals("9600_48000_48000", profile.getModelNumber());
        assertTrue(calls.contains("onReceiveMsgAutoConfigProgress [0]"));
        String analysed = calls.stream().filter(c -> c.endsWith(", 9600_48000_48000]")).findFirst().get();
        // Progress calls that carry a score end in ", profileName]"; the second comma-separated
        // field is that score, which must lie between 0 and 0.13.
        double result = Double.parseDouble(analysed.split(", ")[1]);
        assertTrue(analysed, result >= 0 && result <= 0.13);

        // With false, no wait follows, so the saved profile must already be reported when this
        // returns.
        reader.startAutoConfig(file, false);
        StructConfigParameters saved = (StructConfigParameters) latest.get("onReceiveMsgAutoConfigCompleted")[0];
        assertEquals(profile.toString(), saved.toString());

        reader.connectWithProfile(saved);
        waitFor("the connection", 10000, () -> calls.contains("onReceiveMsgConnected"));
    }

    @Test
    public void savedProfileIsReadBack() throws Exception {
        reader = new uniMagReader(RuntimeEnvironment.getApplication(), TestSupport.recorder(calls, latest));
        // Before any profile is saved, reading back reports null.
        reader.startAutoConfig(null, false);
        assertEquals("onReceiveMsgAutoConfigCompleted [null]", calls.get(0));

        ConfigParameter parameter = new ConfigParameter("maker", "9600_44100_44100");
        parameter.setInputFrequency(44100);
        parameter.setOutputWaveDirection((short) 1);
        // The profile is saved through ConfigFileUtil, then read back with its input frequency and
        // wave direction intact.
        ConfigFileUtil.saveConfigToFile(RuntimeEnvironment.getApplication(), parameter);
        reader.startAutoConfig(null, false);
        StructConfigParameters saved = (StructConfigParameters) latest.get("onReceiveMsgAutoConfigCompleted")[0];
        assertEquals("9600_44100_44100", saved.getModelNumber());
        assertEquals(44100, saved.getFrequenceInput());
        assertEquals(1, saved.getDirectionOutputWave());
    }

    @Test
    public void profilesThatCannotWorkAreSkipped() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "skips.xml");
        Files.write(file.toPath(), ("<uniMagConfig><model name='templates'>"
                + "<profile name='unsupported' outputFrequency='200000'/>"
                + "<profile name='4800 without commands' baudRate='4800'/>"
                + "<profile name='too few samples' inputFrequency='22050'/>"
                + "<profile name='tried'/>"
                + "</model></uniMagConfig>").getBytes(StandardCharsets.UTF_8));
        plugged(false).startAutoConfig(file.getPath(), true);
        List<String> progress = new ArrayList<>();
        waitFor("the first profile tried", 10000, () -> {
            progress.clear();
            calls.stream().filter(c -> c.startsWith("onReceiveMsgAutoConfigProgress")).forEach(progress::add);
            return progress.size() > 1;
        });
        // progress is the share of profiles passed: the fourth of 8 from the file and 45 generated
        assertEquals("onReceiveMsgAutoConfigProgress [" + 4 * 100 / 53 + "]", progress.get(1));
    }

    /** A square wave whose every other half-period sits at level instead of the peak of 10000. */
    private static short[] wave(int level) {
        short[] w = new short[400];
        for (int i = 0; i < w.length; i++) {
            // Half-periods are 50 samples and the sign flips every 100, e.g. samples 0 to 49 are
            // 10000, 50 to 99 are level, 100 to 149 are -10000 and 150 to 199 are -level.
            int peak = (i / 50) % 2 == 0 ? 10000 : level;
            w[i] = (short) ((i / 100) % 2 == 0 ? peak : -peak);
        }
        return w;
    }

    /**
     * Sets the profile index, waveform and baud rate in WaveformAnalyze's static state, then
     * scores them; each score is kept until clearResults, and the choosers pick from those kept.
     */
    private static double analyze(int index, short[] waveform, int baudRate) {
        WaveformAnalyze.setProfileIndex(index);
        WaveformAnalyze.setWaveformData(waveform);
        StructConfigParameters p = new StructConfigParameters();
        p.setBaudRate(baudRate);
        WaveformAnalyze.setStructConfigParameters(p);
        return WaveformAnalyze.analyzeWaveform();
    }

    @Test
    public void bestResultIsChosen() {
        // (1 - 5528/10000)^2 / 2 = 0.10: the same fit at 2400 baud counts 0.04 worse
        assertEquals(0.14, analyze(1, wave(5528), 2400), 0.001);
        // At 9600 baud the score is 0.10, lower than the 0.14 of profile 1, so both choosers pick
        // profile 2.
        assertEquals(0.10, analyze(2, wave(5528), 9600), 0.001);
        assertEquals(2, WaveformAnalyze.chooseOneBest().indexOfProfile);
        assertEquals(2, WaveformAnalyze.chooseOneBestRapidly().indexOfProfile);
        // After a third result, again at 2400 baud, chooseOneBestRapidly must return null.
        analyze(3, wave(5528), 2400);
        assertNull(WaveformAnalyze.chooseOneBestRapidly());

        // none worse than 0.30 is chosen, of one result or of several
        WaveformAnalyze.clearResults();
        // (1 - 1056/10000)^2 / 2 is about 0.40, above 0.30, so neither one such result nor two
        // give a choice.
        analyze(1, wave(1056), 9600);
        assertNull(WaveformAnalyze.chooseOneBest());
        analyze(2, wave(1056), 9600);
        assertNull(WaveformAnalyze.chooseOneBest());

        // a waveform without a negative sample can't be analysed, and is no result
        WaveformAnalyze.clearResults();
        assertEquals(-1, analyze(1, new short[] {0, 5000, 10000, 5000}, 9600), 0);
        assertNull(WaveformAnalyze.chooseOneBestRapidly());
        assertNull(WaveformAnalyze.chooseOneBest());
    }

    @Test
    public void finishedRunWakesTheWaitingCaller() throws Exception {
        Object mutex = new Object();
        List<ConfigParameter> reported = new ArrayList<>();
        AutoConfig autoConfig = new AutoConfig(new AutoConfigClient() {
            public void reportProgress(int percent) {
            }

            public void reportProgress(int percent, double result, String profileName) {
            }

            public void reportConfig(ConfigParameter parameter, boolean bFromSavedFile) {
                reported.add(parameter);
            }
        }, RuntimeEnvironment.getApplication(), mutex);
        // with no reader to talk to, every profile fails and the run ends with no profile
        long waited = System.currentTimeMillis();
        // Starting inside the synchronized block means AutoConfig can't notify before wait begins;
        // wait releases the mutex so the run can take it.
        synchronized (mutex) {
            autoConfig.startAutoConfig(TestSupport.defaultProfileFile(), true, 0);
            mutex.wait(10000);
        }
        waited = System.currentTimeMillis() - waited;
        // Waking in under 10000 ms shows a notify arrived rather than the wait timing out.
        assertTrue("woken after " + waited + " ms", waited < 10000);
        assertEquals(Collections.singletonList(null), reported);
    }
}
