/*
 * Exercises the TakePayment screen and a uniMagReader against a CardReaderStandIn that plays the
 * reader and a PaymentService that answers payments, both started fresh before each test.
 * openConnected builds the screen for order 1001 at 12.50, plugs the reader in and waits until the
 * status label reads "Swipe Card". The swipe, decline, unplug and timeout tests start from there,
 * then poll alerts, the status label or the static StateMachine fields. The last test instead
 * drives a bare uniMagReader against a muted reader, checking the media volume and the commands
 * the reader heard.
 */
package com.ralvenix.EnvisionPayment;

import IDTech.MSR.uniMag.StateMachine;
import IDTech.MSR.uniMag.uniMagReader;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.CardReaderStandIn;
import stubs.PaymentService;

import static com.ralvenix.EnvisionPayment.TestSupport.alert;
import static com.ralvenix.EnvisionPayment.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    private PaymentService service;
    private CardReaderStandIn reader;
    /**
     * Kept so stop can pause, stop and destroy the activity; it stays null in the test that never
     * opens the screen, hence the check in stop.
     */
    private ActivityController<TakePayment> controller;
    private TextView status;

    @Before
    public void start() throws Exception {
        service = PaymentService.start();
        reader = new CardReaderStandIn(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        service.stop();
    }

    private TakePayment openConnected() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakePayment.class);
        intent.putExtra("orderpaymentid", "1001");
        intent.putExtra("amount", "12.50");
        controller = Robolectric.buildActivity(TakePayment.class, intent).setup();
        status = controller.get().findViewById(R.id.lblReaderStatus);
        reader.plugIn();
        // One idle runs the plug-in callbacks, and at that moment the label must still read
        // "Thinking", before the connection completes and it turns to "Swipe Card".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Thinking", status.getText().toString());
        waitFor("the reader", 10000, () -> status.getText().toString().equals("Swipe Card"));
        return controller.get();
    }

    @Test
    public void swipedCardIsPaid() {
        openConnected();
        reader.swipe("%B4111111111111111^DOE/JANE^3012101000000000?");
        waitFor("the approval", 15000, () -> alert().matches("Approved: \\d{6}"));
    }

    @Test
    public void declinedSwipeArmsTheReaderAgain() {
        openConnected();
        // The service declines this number, and StateMachine.commandID must then hold 8, the same
        // value the timeout test checks once the reader is armed again.
        reader.swipe(";4111111111111112=30121010000000000?");
        waitFor("the decline", 15000, () -> alert().equals("Declined: Invalid card number"));
        assertEquals(8, StateMachine.commandID);
    }

    @Test
    public void unpluggedReaderAsksToAttach() {
        openConnected();
        reader.unplug();
        waitFor("the status", 5000, () -> status.getText().toString().equals("Please Attach Reader"));
        assertFalse(StateMachine.connectedState);
    }

    @Test
    public void timedOutSwipeIsArmedAgain() throws Exception {
        TakePayment screen = openConnected();
        // The screen keeps its reader in the private field myUniMagReader, read by reflection so
        // the swipe timeout can be set on the live reader.
        Field field = TakePayment.class.getDeclaredField("myUniMagReader");
        field.setAccessible(true);
        uniMagReader cardReader = (uniMagReader) field.get(screen);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Swipe timeouts show only as printed text, so System.out is swapped for a buffer with
        // autoflush on; the finally restores the real stream even when waitFor fails.
        System.setOut(new PrintStream(printed, true));
        try {
            cardReader.setTimeoutOfSwipeCard(1);
            cardReader.startSwipeCard();
            // split yields more than two pieces only after the message appears at least twice with
            // text after it, e.g. "a X b X c" gives three.
            waitFor("two timeouts", 5000, () -> printed.toString().split("Please swipe card again").length > 2);
        } finally {
            System.setOut(out);
        }
        assertEquals(8, StateMachine.commandID);
        // After the timeouts, the same swipe that swipedCardIsPaid uses must still be approved.
        reader.swipe("%B4111111111111111^DOE/JANE^3012101000000000?");
        waitFor("the approval", 15000, () -> alert().matches("Approved: \\d{6}"));
    }

    @Test
    public void silentReaderIsRetriedThenTimesOut() throws Exception {
        // Muted, the reader hears commands but gives no reply, so the connect attempt can only end
        // in a timeout.
        reader.setMute(true);
        reader.plugIn();
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        uniMagReader cardReader = new uniMagReader(RuntimeEnvironment.getApplication(), TestSupport.recorder(calls), true);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 lets the test see connectWithProfile raise the volume to 15 and release
        // bring it back to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        try {
            cardReader.registerListen();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("onReceiveMsgToConnect", calls.get(0));
            cardReader.setXMLFileNameWithPath(TestSupport.defaultProfileFile());
            cardReader.loadingConfigurationXMLFile(true);
            cardReader.connectWithProfile(null);
            assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            waitFor("the connect timeout", 40000, () -> calls.contains(
                    "onReceiveMsgTimeout [Timeout error. Can't detect UniMag reader, please check the device connection.]"));
        } finally {
            // release runs in finally so the reader stops even after a failed wait; the volume
            // check below depends on it having run.
            cardReader.release();
        }
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // powered, restarted twice, restarted to take set baud rate, which is sent three times
        assertEquals(Arrays.asList("power", "power", "power", "power", "B", "B", "B"), reader.heard);
        assertFalse(calls.contains("onReceiveMsgConnected"));
        // The recorder answers every boolean-returning call with true; this checks the grant
        // request that came with raising the volume.
        assertTrue(calls.contains("getUserGrant [0, The reader is powered through the audio output: the media volume will be raised.]"));
    }
}
