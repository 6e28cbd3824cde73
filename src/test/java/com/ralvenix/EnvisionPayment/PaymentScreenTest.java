package com.ralvenix.EnvisionPayment;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PaymentService;

import static com.ralvenix.EnvisionPayment.TestSupport.alert;
import static com.ralvenix.EnvisionPayment.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentScreenTest {
    private PaymentService service;
    /**
     * Created only by serve; it stays null otherwise, which is why stop checks it.
     */
    private HttpServer otherService;
    private ActivityController<TakePayment> controller;

    @Before
    public void startService() throws Exception {
        service = PaymentService.start();
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        service.stop();
        if (otherService != null) {
            otherService.stop(0);
        }
    }

    /** Points the screen at a service on this machine that answers reply to each request, and gives the requests. */
    private List<String> serve(TakePayment screen, String reply) throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Port 0 has the system pick a free port, read back from getAddress when strURL is built
        // below.
        otherService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        otherService.createContext("/", exchange -> {
            // The body is recorded before the reply goes out, so a test that waits for a non-empty
            // list can read the whole posted request.
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which can differ from the character count for
            // non-ASCII replies.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        otherService.start();
        // Set after the activity is created but before a card is keyed, so the payment request
        // goes to this server instead of the PaymentService.
        screen.strURL = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + otherService.getAddress().getPort() + "/";
        return requests;
    }

    private TakePayment open(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakePayment.class);
        // Extras come as name and value pairs, so their count must be even; open("tenantid", "7")
        // adds one extra.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(TakePayment.class, intent).setup();
        return controller.get();
    }

    private static String amount(TakePayment screen) {
        return ((TextView) screen.findViewById(R.id.txt_takepay_amount)).getText().toString();
    }

    @Test
    public void linkOpensPaymentWithItsAmount() {
        // The link's amount=12d50 must reach the payment screen as "12.50" and its tenantid must
        // land in SessionVars.strTenantId; the first assert checks that the link resolves to
        // UriActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("envision://pay?tenantid=7&orderpaymentid=1001&amount=12d50"));
        assertEquals(UriActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        UriActivity uri = Robolectric.buildActivity(UriActivity.class, link).setup().get();
        Intent next = shadowOf(uri).getNextStartedActivity();
        assertEquals(TakePayment.class.getName(), next.getComponent().getClassName());
        assertEquals("7", SessionVars.strTenantId);
        controller = Robolectric.buildActivity(TakePayment.class, next).setup();
        assertEquals("Amount: 12.50", amount(controller.get()));
    }

    @Test
    public void linkWithoutPaymentShowsError() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("envision://pay?tenantid=7"));
        UriActivity uri = Robolectric.buildActivity(UriActivity.class, link).setup().get();
        // Without an orderpaymentid, UriActivity starts nothing and shows an error alert, whose
        // text doubles as the failure message.
        assertNull(shadowOf(uri).getNextStartedActivity());
        assertTrue(alert(), alert().startsWith("Error: "));
    }

    @Test
    public void amountIsLookedUpFromTheService() {
        // No amount extra is given, so the screen has to fetch the amount for order 1002, which
        // the service answers with 99.95.
        TakePayment screen = open("orderpaymentid", "1002");
        waitFor("the amount", 10000, () -> amount(screen).equals("Amount: 99.95"));
    }

    @Test
    public void lookupWithServiceDownWarns() {
        // Stopping the service before the screen opens makes the amount lookup fail to connect.
        service.stop();
        open("orderpaymentid", "1002");
        waitFor("the warning", 10000, () -> alert().equals("Warning: Unable to connect.  Please check your internet connection."));
    }

    @Test
    public void noPaymentShowsError() {
        open("tenantid", "7");
        // Unlike the lookup tests, this alert is checked at once after setup, with no wait.
        assertEquals("Error: There was a problem with the requested payment.  Please go back and try again.", alert());
    }

    /**
     * Fills all four card fields and presses Process; CVV is always 123, so only number, month and
     * year vary between calls.
     */
    private static void key(TakePayment screen, String number, String month, String year) {
        ((EditText) screen.findViewById(R.id.edtCreditCardNumber)).setText(number);
        ((EditText) screen.findViewById(R.id.edtExpiryMonth)).setText(month);
        ((EditText) screen.findViewById(R.id.edtExpiryYear)).setText(year);
        ((EditText) screen.findViewById(R.id.edtCVV)).setText("123");
        screen.findViewById(R.id.btnProcess).performClick();
    }

    @Test
    public void keyedCardNeedsNumberMonthAndYear() {
        TakePayment screen = open("orderpaymentid", "1001", "amount", "12.50");
        // Each call leaves one field blank and expects that field's warning, covering number,
        // month and year in turn.
        key(screen, "", "12", "30");
        assertEquals("Warning: You must enter a credit card number!", alert());
        key(screen, "4111111111111111", "", "30");
        assertEquals("Warning: You must enter an Expiration Month!", alert());
        key(screen, "4111111111111111", "12", "");
        assertEquals("Warning: You must enter an Expiration Year!", alert());
    }

    @Test
    public void approvedKeyedCardOpensSignature() {
        TakePayment screen = open("orderpaymentid", "1001", "amount", "12.50");
        key(screen, "4111111111111111", "12", "30");
        waitFor("the approval", 10000, () -> alert().matches("Approved: \\d{6}"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the signature screen", 2000, () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CaptureSignature.class.getName(), next.getComponent().getClassName());
        // The order id and amount must be passed through unchanged to CaptureSignature.
        assertEquals("1001", next.getStringExtra("orderpaymentid"));
        assertEquals("12.50", next.getStringExtra("amount"));
    }

    @Test
    public void declinedKeyedCardShowsTheReason() {
        TakePayment screen = open("orderpaymentid", "1001", "amount", "12.50");
        key(screen, "4111111111111112", "12", "30");
        waitFor("the decline", 10000, () -> alert().equals("Declined: Invalid card number"));
    }

    @Test
    public void backOpensTheReturnScreen() {
        TakePayment screen = open("orderpaymentid", "1001", "amount", "12.50");
        // SessionVars.strReturnActivity picks where Back goes: "PendingPayments" opens
        // PendingPayments and "login" opens MyActivity.
        SessionVars.strReturnActivity = "PendingPayments";
        screen.findViewById(R.id.btnBackToPending).performClick();
        assertEquals(PendingPayments.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        SessionVars.strReturnActivity = "login";
        screen.findViewById(R.id.btnBackToPending).performClick();
        assertEquals(MyActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void replyThatIsNoXmlShowsError() throws Exception {
        TakePayment screen = open("orderpaymentid", "1001", "amount", "12.50");
        // The loopback server answers with plain text, which must end in the generic payment error
        // alert.
        serve(screen, "Service unavailable");
        key(screen, "4111111111111111", "12", "30");
        waitFor("the error", 10000, () -> alert().equals("Error: There was a problem with the requested payment.  Please go back and try again."));
    }

    @Test
    public void encryptedCardDataIsPostedWhole() throws Exception {
        TakePayment screen = open("orderpaymentid", "1001", "amount", "12.50");
        // A decline reply ends the flow after one post; only the posted request body is examined
        // here.
        List<String> requests = serve(screen, "<root><responsecode>D</responsecode><responsetext>Unreadable</responsetext></root>");
        // The bytes include values above 0x7f, so the round trip shows whether any are altered by
        // a text conversion.
        byte[] cardData = {0x02, (byte) 0x9c, (byte) 0xe3, 0x41, (byte) 0xff, 0x03};
        // Calls the screen's reader callback directly, as if the reader had delivered these six
        // bytes.
        screen.onReceiveMsgCardData((byte) 4, cardData);
        waitFor("the payment", 10000, () -> !requests.isEmpty());
        // The track element carries Base64 of a 16-byte IV followed by the AES/CBC ciphertext; the
        // regex keeps only the element's content.
        byte[] track = Base64.getDecoder().decode(requests.get(0).replaceAll(".*<track>(.*)</track>.*", "$1"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(screen.getString(R.string.card_key)), "AES"),
                new IvParameterSpec(Arrays.copyOf(track, 16)));
        String posted = new String(cipher.doFinal(track, 16, track.length - 16), StandardCharsets.UTF_8);
        // ISO-8859-1 maps each char back to one byte, so equality shows all six bytes arrived
        // whole and in order.
        assertArrayEquals(cardData, posted.getBytes(StandardCharsets.ISO_8859_1));
    }
}
