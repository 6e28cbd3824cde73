/*
 * Base activity for the payment screens. onCreate reads the service address into strURL, and
 * subclasses use the helpers to post XML to it, parse the reply into a DOM document, read a tag's
 * text, show a one-button alert and encrypt card text. DoWebRequest and XMLFromString never throw:
 * they report failure as "0" and as null, so a caller checks each result before passing it to the
 * next step. Encrypt does throw, so its callers must handle the exception.
 */
package com.ralvenix.EnvisionPayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The screens' common base: alerts, the payment web service's calls and the card encryption.
 */
public class Utilities extends Activity
{
    /**
     * This is null until onCreate has run, so a subclass that overrides onCreate must call
     * super.onCreate before it uses strURL.
     */
    protected String strURL;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        strURL = getString(R.string.service_url);
    }

    /**
     * The Ok button has no listener, so pressing it only dismisses the dialog. As a UI call, it
     * must run on the activity's UI thread.
     */
    public void Alert(String strTitle, String strMessage)
    {
        new AlertDialog.Builder(this)
                .setTitle(strTitle)
                .setMessage(strMessage)
                .setPositiveButton("Ok", null)
                .show();
    }

    // Posts the XML and returns the response body, or "0" when the call fails
    public String DoWebRequest(String strUrl, String strXML)
    {
        try
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
            // The timeouts are in milliseconds: 5 s to connect and 15 s for each read. If either
            // expires, the call throws and ends in the catch, which returns "0".
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(strXML.getBytes("UTF-8"));
            out.close();
            // Any status other than 200, including the other 2xx codes, counts as failure, and the
            // body is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return "0";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop. The whole body is
            // buffered before it is decoded, so a UTF-8 character split across two 4096-byte reads
            // still decodes whole.
            while ((n = in.read(buffer)) > 0)
            {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        }
        catch (Exception e)
        {
            System.out.println("Web request failed: " + e);
            return "0";
        }
    }

    /**
     * Returns null when the text is not well-formed XML, and also when strXML is null, because the
     * NullPointerException is caught. Callers must check for null before they call
     * getDocumentElement.
     */
    public Document XMLFromString(String strXML)
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(strXML.getBytes("UTF-8")));
        }
        catch (Exception e)
        {
            System.out.println("XML parse failed: " + e);
            return null;
        }
    }

    public String GetValueFromXML(Element oElement, String strTag)
    {
        NodeList nodes = oElement.getElementsByTagName(strTag);
        // Takes the first matching descendant in document order, at any depth. A missing tag and
        // an empty one both give "": for tag b, <a/> and <a><b/></a> read the same.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    // AES/CBC with the key that the payment service shares; Base64 of the IV followed by the cipher text
    public String Encrypt(String strText) throws Exception
    {
        // A fresh random 16-byte IV is made on each call, so the same text encrypts differently
        // each time. The IV is placed first, so the receiver reads it back from the first 16
        // bytes.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key resource is hex and must decode to 16, 24 or 32 bytes (32, 48 or 64 hex digits);
        // any other length makes init throw.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hexToBytes(getString(R.string.card_key)), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(strText.getBytes("UTF-8"));
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        // PKCS5 padding rounds up to the next full 16 bytes, so 23 text bytes become 32 and
        // exactly 16 become 32. With the IV that is 48 bytes, which NO_WRAP encodes as 64
        // characters on one line.
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Reads two hex digits per byte, in either case: "0aFF" gives 0x0A and 0xFF. An odd trailing
     * digit is ignored, and a non-hex digit throws NumberFormatException.
     */
    private static byte[] hexToBytes(String strHex)
    {
        byte[] bytes = new byte[strHex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(strHex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
