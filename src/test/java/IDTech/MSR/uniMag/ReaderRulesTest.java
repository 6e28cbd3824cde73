package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.XMLManager.uniMagConfigXMLManager;
import IDTech.MSR.uniMag.UniMagTools.wavParser;

import android.os.Build;

import com.ralvenix.EnvisionPayment.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private uniMagReaderHelper helper;
    private DataManage dataManage;

    @Before
    public void setUp() {
        helper = new uniMagReaderHelper(RuntimeEnvironment.getApplication(), TestSupport.recorder(calls), false);
        dataManage = new DataManage(helper, TestSupport.recorder(calls));
    }

    @After
    public void tearDown() {
        helper.getCommandManage().getTimer().stopTimer();
    }

    /** The reply to a pending connect (commandID 1, power-up string expected). */
    private boolean powerUp(String reply) {
        StateMachine.reset();
        calls.clear();
        StateMachine.commandID = 1;
        StateMachine.commandRequireType = 5;
        return dataManage.ProcessCommandResult(reply.getBytes(StandardCharsets.US_ASCII), false);
    }

    @Test
    public void powerUpStringKindsConnect() {
        powerUp("U100 reader");
        assertEquals(1, StateMachine.uniMagUnit);
        assertTrue(StateMachine.connectedState);
        assertTrue(calls.contains("onReceiveMsgConnected"));

        powerUp("IDTSPPMSR V1.0");
        assertEquals(2, StateMachine.uniMagUnit);
        assertTrue(StateMachine.connectedState);

        // MSR3 on the profile's shuttle channel (0x30) connects; on another it sets the baud rate first
        powerUp("IDT MSR3 " + (char) 0x31 + "x");
        assertEquals(4, StateMachine.uniMagUnit);
        assertTrue(StateMachine.connectedState);
        powerUp("IDT MSR3 " + (char) 0x09 + "x");
        assertFalse(StateMachine.connectedState);
        assertEquals(2, StateMachine.commandID);

        // "100" must not start the reply, and other text is no power-up string
        powerUp("100 reader");
        assertFalse(StateMachine.connectedState);
        assertFalse(powerUp("HELLO"));
        assertFalse(StateMachine.connectedState);
        assertEquals(1, StateMachine.commandID);
    }

    @Test
    public void replyCutAfterItsPreambleIsDroppedAndTheNextIsHeard() throws Exception {
        uniMagConfigXMLManager manager = new uniMagConfigXMLManager();
        manager.setPathFileName(TestSupport.defaultProfileFile());
        ConcurrentLinkedQueue<StructConfigParameters> queue = new ConcurrentLinkedQueue<>();
        manager.ReadXMLCfgByModel("templates", null, queue);
        StructConfigParameters profile = queue.peek();
        short[] reply = CommandManage.encodeMessage("IDTSPPMSR V1.0".getBytes(StandardCharsets.US_ASCII), 48000, 9600, 0);
        short[] heard = new short[48000];
        System.arraycopy(reply, 0, heard, 6000, 1000); // cut after its preamble
        System.arraycopy(reply, 0, heard, 24000, reply.length);
        AtomicInteger position = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = position.get() < heard.length ? heard[position.getAndIncrement()] : 0;
                }
                return size;
            }
        });
        StateMachine.reset();
        StateMachine.commandID = 1;
        StateMachine.commandRequireType = 5;
        helper.startAudio(profile);
        TestSupport.waitFor("the whole reply", 5000, () -> calls.contains("onReceiveMsgConnected"));
        helper.stopAudio();
    }

    @Test
    public void commandTimeoutsAreReportedOnceUnderTheirIds() throws Exception {
        TimerManageAll timer = helper.getCommandManage().getTimer();
        timer.msgHeadsetPlugIn();
        StateMachine.reset();
        calls.clear();
        StateMachine.commandID = 19;
        timer.startTimerCheck(1, 100);
        TestSupport.waitFor("the result of command 19", 2000, () -> calls.contains("onReceiveMsgCommandResult [13, [0]]"));

        // reset package is asked once more, then its timeout is reported once
        calls.clear();
        helper.getCommandManage().sendCommandGetAttachedReaderType(false);
        timer.startTimerCheck(1, 100);
        TestSupport.waitFor("the reset package timeout", 5000, () -> !calls.isEmpty());
        Thread.sleep(500);
        assertEquals(Collections.singletonList("onReceiveMsgCommandResult [17, [0]]"), calls);
    }

    @Test
    public void waveStartingFlatIsSquared() {
        short[] wave = new short[64];
        for (int i = 2; i < wave.length; i++) {
            wave[i] = (short) (10000 * Math.sin(Math.PI * (i - 2) / 8));
        }
        wavParser parser = new wavParser();
        parser.setMin((short) 2);
        parser.setMax((short) 8);
        short[] square = parser.convertBBWave(wave, wave.length);
        // half periods of 8 samples come out as runs of 8 at full level
        assertEquals(-30000, square[21]);
        assertEquals(30000, square[22]);
        assertEquals(30000, square[29]);
        assertEquals(-30000, square[30]);
    }

    private boolean card(byte... data) {
        calls.clear();
        return dataManage.ProcessCommandResult(data, false);
    }

    private static byte[] framed(int flag, String text, int... end) {
        byte[] data = new byte[1 + text.length() + end.length];
        data[0] = (byte) flag;
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, data, 1, text.length());
        for (int i = 0; i < end.length; i++) {
            data[1 + text.length() + i] = (byte) end[i];
        }
        return data;
    }

    @Test
    public void cardDataFraming() {
        StateMachine.connectedState = true;
        StateMachine.commandID = 8;
        StateMachine.commandRequireType = 4;
        assertTrue(card(framed(0, ";4111111111111111=3012?", 0x0d)));
        assertEquals(1, calls.stream().filter(c -> c.startsWith("onReceiveMsgCardData [0, ")).count());
        assertEquals(0, StateMachine.commandID);

        StateMachine.commandID = 8;
        StateMachine.commandRequireType = 4;
        assertFalse(card(framed(0, ";4111111111111111=3012?")));
        assertFalse(card(framed(0, "DTSPPMSR V1.0", 0x0d)));
        assertFalse(card(framed(4, "\u0002ab")));
        assertTrue(calls.isEmpty());
        assertTrue(card(framed(4, "\u0002encrypted", 0x03)));
        assertTrue(calls.get(0).startsWith("onReceiveMsgCardData [4, "));

        // card data with no command pending is taken as a swipe
        StateMachine.commandID = 0;
        assertTrue(card(framed(0, ";4111111111111111=3012?", 0x0d)));
        assertTrue(calls.get(0).startsWith("onReceiveMsgCardData"));
    }

    @Test
    public void profileFileServesTheModelElseTemplates() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "profiles.xml");
        Files.write(file.toPath(), ("<uniMagConfig><model name='templates'><profile name='t' baudRate='9600'/></model>"
                + "<model name='" + Build.MODEL + "'><profile name='m' baudRate='4800' inputFrequency='44100' waveDirection='1'/>"
                + "<profile name='m2'/></model></uniMagConfig>").getBytes(StandardCharsets.UTF_8));
        uniMagConfigXMLManager manager = new uniMagConfigXMLManager();
        manager.setPathFileName(file.getPath());
        ConcurrentLinkedQueue<StructConfigParameters> queue = new ConcurrentLinkedQueue<>();
        assertEquals(2, manager.ReadXMLCfgByModel(Build.MODEL, null, queue));
        StructConfigParameters model = queue.peek();
        assertEquals("m", model.getModelNumber());
        assertEquals(4800, model.getBaudRate());
        assertEquals(44100, model.getFrequenceInput());
        assertEquals(1, model.getWaveDirection());

        uniMagReader reader = new uniMagReader(RuntimeEnvironment.getApplication(), TestSupport.recorder(calls));
        reader.setXMLFileNameWithPath(file.getPath());
        assertTrue(reader.loadingConfigurationXMLFile(false));
        reader.setXMLFileNameWithPath(TestSupport.defaultProfileFile());
        assertFalse(reader.loadingConfigurationXMLFile(false));
        assertTrue(reader.loadingConfigurationXMLFile(true));
    }
}
