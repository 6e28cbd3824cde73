/*
 * Runs one Robolectric test from a main method: main stores the link from args[0] in the "link"
 * system property, runs the nested Run class through JUnitCore, prints each failure and exits with
 * 0 on success or 1 otherwise. Run starts the PaymentService, plugs a reader in, opens UriActivity
 * on the link and, if it started a TakePayment, builds that screen and polls until it is ready
 * before printing its amount and reader status.
 */
package com.ralvenix.EnvisionPayment;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CardReaderStandIn;
import stubs.PaymentService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host, with the payment service stand-in running and the
 * card reader stand-in plugged in: opens UriActivity on the payment link given as the argument and
 * prints what the payment screen then shows. mvn -q test-compile exec:java -Dlink='envision://pay?...'
 */
public class StartApp {
    public static void main(String[] args) {
        // JUnit builds the test class itself and passes it no arguments, so the link travels
        // through this property; args[0] must be given.
        System.setProperty("link", args[0]);
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(f -> System.out.println("Failed: " + f.getMessage()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            PaymentService service = PaymentService.start();
            new CardReaderStandIn(RuntimeEnvironment.getApplication()).plugIn();
            try {
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
                UriActivity uri = Robolectric.buildActivity(UriActivity.class, link).setup().get();
                Intent next = shadowOf(uri).getNextStartedActivity();
                // No started activity means UriActivity turned the link down, for instance when it
                // lacks an orderpaymentid.
                if (next == null) {
                    System.out.println("The link opened no payment.");
                    return;
                }
                TakePayment screen = Robolectric.buildActivity(TakePayment.class, next).setup().get();
                TextView amount = screen.findViewById(R.id.txt_takepay_amount);
                TextView status = screen.findViewById(R.id.lblReaderStatus);
                // At most 100 rounds of 100 ms, about ten seconds, idling the looper each round;
                // the screen is printed even if it never became ready.
                for (int i = 0; i < 100 && !(status.getText().toString().equals("Swipe Card") && amount.length() > 0); i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                System.out.println("Payment screen");
                System.out.println("  " + amount.getText());
                System.out.println("  Reader: " + status.getText());
            } finally {
                // Runs on the early return for a refused link as well.
                service.stop();
            }
        }
    }
}
