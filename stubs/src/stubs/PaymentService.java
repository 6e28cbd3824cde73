/*
 * Stand-in for the payment web service, which can't be had here: a small HTTP server on this
 * machine that takes the app's three XML requests (getorderpaymentinfo, manual, swipe) and answers
 * with the tags that TakePayment reads. Its payments come from stubs/payments.txt, its port and the
 * card key that it shares with the app from stubs/payment-service.properties.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PaymentService {
    private final HttpServer server;
    private final byte[] key;
    private final Map<String, BigDecimal> payments = new HashMap<>();
    private final AtomicInteger approvals = new AtomicInteger();

    private PaymentService(Properties settings) throws IOException {
        key = hex(settings.getProperty("key"));
        for (String line : Files.readAllLines(Paths.get("stubs/payments.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && !line.startsWith("#")) {
                payments.put(f[0], new BigDecimal(f[1]));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(settings.getProperty("port"))), 0);
        server.createContext(settings.getProperty("path"), this::handle);
    }

    /** Starts the service as stubs/payment-service.properties sets it; run from the project root. */
    public static PaymentService start() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/payment-service.properties")) {
            settings.load(in);
        }
        PaymentService service = new PaymentService(settings);
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
            answer = answer(root);
        } catch (Exception e) {
            answer = declined("Bad request (" + e.getClass().getSimpleName() + ")");
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Element request) throws Exception {
        String type = text(request, "type");
        String orderPaymentId = text(request, "orderpaymentid");
        BigDecimal amount = payments.get(orderPaymentId);
        if (type.equals("getorderpaymentinfo")) {
            return amount == null ? "<root><error>Unknown payment " + orderPaymentId + "</error></root>"
                    : "<root><orderpaymentid>" + orderPaymentId + "</orderpaymentid><amount>" + amount + "</amount></root>";
        }
        String number;
        String yymm;
        if (type.equals("manual")) {
            number = decrypt(text(request, "number"));
            String year = text(request, "year");
            yymm = year.substring(Math.max(0, year.length() - 2)) + String.format("%02d", Integer.parseInt(text(request, "month")));
        } else if (type.equals("swipe")) {
            String[] card = fromTrack(decrypt(text(request, "track")));
            if (card == null) {
                return declined("Unreadable card data");
            }
            number = card[0];
            yymm = card[1];
        } else {
            return "<root><error>Unknown request " + type + "</error></root>";
        }
        if (amount == null) {
            return declined("Unknown payment");
        }
        if (!luhn(number)) {
            return declined("Invalid card number");
        }
        YearMonth expiry = YearMonth.of(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2, 4)));
        if (expiry.isBefore(YearMonth.now())) {
            return declined("Card expired");
        }
        if (new BigDecimal(text(request, "amount")).compareTo(amount) != 0) {
            return declined("Amount does not match the payment");
        }
        String approvalCode = String.format("%06d", Math.floorMod((orderPaymentId + number + amount).hashCode() * 31
                + approvals.incrementAndGet(), 1000000));
        return "<root><responsecode>A</responsecode><approvalcode>" + approvalCode
                + "</approvalcode><responsetext>Approved " + amount + " on card ending " + number.substring(number.length() - 4)
                + "</responsetext></root>";
    }

    private static String declined(String reason) {
        return "<root><responsecode>D</responsecode><approvalcode></approvalcode><responsetext>" + reason + "</responsetext></root>";
    }

    /** Number and YYMM from track 1 (%B number ^ name ^ YYMM ...) or track 2 (; number = YYMM ...). */
    static String[] fromTrack(String track) {
        track = track.trim();
        if (track.startsWith("%B")) {
            String[] f = track.substring(2).split("\\^");
            return f.length >= 3 && f[2].length() >= 4 ? new String[] {f[0], f[2].substring(0, 4)} : null;
        }
        if (track.startsWith(";")) {
            int eq = track.indexOf('=');
            return eq > 1 && track.length() >= eq + 5 ? new String[] {track.substring(1, eq), track.substring(eq + 1, eq + 5)} : null;
        }
        return null;
    }

    static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private String decrypt(String base64) throws Exception {
        byte[] data = Base64.getDecoder().decode(base64);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    private static String text(Element e, String tag) {
        NodeList nodes = e.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
