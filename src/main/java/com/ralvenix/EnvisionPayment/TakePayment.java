/*
 * Runs the payment screen: it loads or shows the amount owed on one order payment, takes card
 * details either typed into the form or swiped on a card reader, and posts them to the web
 * service. All network work goes through the nested InitTask, which picks GetPayment or
 * ProcessPayment from the shared strCmd field, so every caller sets strCmd and shows the progress
 * dialog before starting the task. Reader SDK callbacks arrive through the uniMagReaderMsg methods
 * and are passed to the main thread through handler as the Runnable fields, which update the
 * status label and start or stop swiping. An approved charge opens CaptureSignature. A declined
 * one re-arms the reader.
 */
package com.ralvenix.EnvisionPayment;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TakePayment extends Utilities implements uniMagReaderMsg, uniMagReaderToolsMsg
{
    private static final int REQUEST_GET_XML_FILE = 1;
    private static final int REQUEST_GET_BIN_FILE = 2;
    private static final int REQUEST_GET_ENCRYPTED_BIN_FILE = 3;

    /**
     * Set in onCreate to this activity. ProcessPayment uses it as the parent of the approval
     * dialog, which it builds from inside a runOnUiThread block.
     */
    private static Context context;

    /**
     * Amount shown as "Amount: ..." and sent in the amount element. It comes from the "amount"
     * extra or, failing that, from the GetPayment response.
     */
    String strAmount;
    /**
     * Id of the order payment. It is sent in every request and passed on to CaptureSignature when
     * a charge is approved.
     */
    String strOrderPaymentId;

    protected StringBuilder sError;
    /**
     * Tells InitTask which request to run: "GetPayment" or "ProcessPayment". Any other value makes
     * the task do nothing and return "no".
     */
    protected String strCmd;
    protected InitTask _initTask;
    /**
     * Progress dialog that onPostExecute dismisses. Each of the three paths that start InitTask
     * assigns it before calling execute.
     */
    protected ProgressDialog dialog;


    // define variables used in this activity
    private uniMagReader myUniMagReader = null;
    private uniMagSDKTools firmwareUpdateTool = null;

    /**
     * True between the connected and disconnected callbacks. onReceiveMsgTimeout reads it to
     * decide whether to restart swiping.
     */
    private boolean isReaderConnected = false;
    private boolean isExitButtonPressed = false;
    private boolean isWaitingForCommandResult = false;
    private boolean isSaveLogOptionChecked = false;
    private boolean isUseAutoConfigProfileChecked = false;
    /**
     * Chooses the three-argument reader constructor in initializeReader. Nothing here sets it to
     * false, so that branch is the one taken.
     */
    private boolean isConnectWithCommand = true;
    private TextView lblReaderStatus;

    private int percent = 0;
    private long beginTime = 0;
    private long beginTimeOfAutoConfig = 0;

    private byte[] challengeResponse = null;

    private String sReturnScreen;
    private String popupDialogMsg = null;

    private boolean enableSwipeCard = false;
    private boolean autoconfig_running = false;
    /**
     * Raw track data from the last swipe, decoded in onReceiveMsgCardData. ProcessPayment reads it
     * only when swipeType is "SWIPE".
     */
    private String strMsrData = null;
    private byte[] msrData = null;

    private String statusText = null;
    private int challengeResult = 0;
    /**
     * "MANUAL" or "SWIPE". It tells ProcessPayment whether to send the typed form fields or the
     * swiped track. The process button and the card-data callback each overwrite it.
     */
    private String swipeType = "MANUAL";

    private SubMenu sub = null;
    private StructConfigParameters profile = null;
    /**
     * Created while the activity is being constructed, so it is tied to the main thread's looper.
     * Runnables posted from reader callbacks therefore run where they may touch views.
     */
    private Handler handler = new Handler();

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onCreate
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen from the extras. With "orderpaymentid" and "amount", the amount is
        // shown at once. With only the id, a GetPayment request fetches it. Without an id, an
        // error alert appears. When there are no extras at all, none of these happen.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.takepayment);

        findViewById(R.id.takepaymentmain).requestFocus();
        context = this;

        // getExtras can return null when the intent has no extras, hence the check.
        Bundle bundExtras = getIntent().getExtras();
        if(bundExtras != null)
        {
            strOrderPaymentId = bundExtras.getString("orderpaymentid");
            if (strOrderPaymentId != null)
            {
                // If passed in, use the amount that was passed, otherwise query for the payment first
                if (bundExtras.getString("amount") == null)
                {
                    // This is to display the total of the order to pay, query system for details.
                    strCmd = "GetPayment";
                    // The progress dialog must exist before the task starts, because onPostExecute
                    // calls dialog.isShowing() without a null check.
                    dialog = ProgressDialog.show(TakePayment.this, "", "Loading. Please Wait...", true, false);
                    dialog.show();
                    _initTask = new InitTask();
                    _initTask.execute(TakePayment.this);
                }
                else
                {
                    strAmount = bundExtras.getString("amount");
                    TextView txtAmount = (TextView)findViewById(R.id.txt_takepay_amount);
                    txtAmount.setText("Amount: " + strAmount);
                }
            }
            else
            {
                // The buttons and the reader are still set up after this alert, so the screen
                // stays usable.
                Alert("Error", "There was a problem with the requested payment.  Please go back and try again.");
            }
        }

        Button btnProcess = (Button)findViewById(R.id.btnProcess);
        btnProcess.setOnClickListener(btnProcessOnClickListener);

        Button btnBackToPending = (Button)findViewById(R.id.btnBackToPending);
        btnBackToPending.setOnClickListener(btnBackToPendingOnClickListener);


        // The status label must be found before initializeReader runs, because the reader
        // Runnables write to it as soon as callbacks arrive.
        lblReaderStatus = (TextView) findViewById(R.id.lblReaderStatus);

        // Initialize the reader for swiping
        initializeReader();
    }

    View.OnClickListener btnBackToPendingOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The destination follows SessionVars.strReturnActivity. "PendingPayments" returns to
            // that list, and any other value goes to MyActivity; UriActivity sets it to "login",
            // for example. Both branches start the new activity for a result with request code 1.
            if(SessionVars.strReturnActivity.equals("PendingPayments"))
                {
                    Intent myIntent = new Intent(TakePayment.this, PendingPayments.class);
                    startActivityForResult(myIntent, REQUEST_GET_XML_FILE);
                }
            else
                {
                    Intent myIntent = new Intent(TakePayment.this, MyActivity.class);
                    startActivityForResult(myIntent, REQUEST_GET_XML_FILE);
                }
        }
    };

    View.OnClickListener btnProcessOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Pressing the button always switches to manual entry, even after a card was swiped.
            // ProcessPayment then reads the form fields, not strMsrData.
            swipeType = "MANUAL";

            EditText edtCCNumber = (EditText)findViewById(R.id.edtCreditCardNumber);
            EditText edtExpiryMonth = (EditText)findViewById(R.id.edtExpiryMonth);
            EditText edtExpiryYear = (EditText)findViewById(R.id.edtExpiryYear);
            EditText edtCVV = (EditText)findViewById(R.id.edtCVV);

            String strCC = edtCCNumber.getText().toString();
            String strExpiryMonth = edtExpiryMonth.getText().toString();
            String strExpiryYear = edtExpiryYear.getText().toString();
            String strCVV = edtCVV.getText().toString();

            // Checks run in order and stop at the first empty field: card number, then month, then
            // year. The CVV may be left empty.
            if (strCC.equals("")) {
                Alert("Warning", "You must enter a credit card number!");
               }
            else if (strExpiryMonth.equals("")) {
                Alert("Warning", "You must enter an Expiration Month!");
                }
            else if (strExpiryYear.equals("")) {
                Alert("Warning", "You must enter an Expiration Year!");
                }
            else
                {
                    // The rest of this work runs off the main thread in InitTask.doInBackground,
                    // which calls ProcessPayment.
                    strCmd = "ProcessPayment";
                    dialog = ProgressDialog.show(TakePayment.this, "", "Processing.  Please Wait...", true, false);
                    dialog.show();
                    _initTask = new InitTask();
                    _initTask.execute(TakePayment.this);
                }
        }
    };

    /**
     * Runs on InitTask's background thread. It builds a getorderpaymentinfo request, posts it, and
     * reads the "amount" element from the response into strAmount. It returns false only when
     * DoWebRequest answers "0", and it updates views through runOnUiThread.
     */
    private boolean GetPayment()
        {
            String strXML;
            boolean success;

            // Assemble the xml string
            strXML = "<root><type>getorderpaymentinfo</type><tenantid>" + xmlText(SessionVars.strTenantId) + "</tenantid>";
            // Each value goes through xmlText, so markup characters in session values or the id
            // cannot break the XML structure.
            strXML += "<employeeid>" + xmlText(SessionVars.strEmployeeId) + "</employeeid>";
            strXML += "<orderpaymentid>" + xmlText(strOrderPaymentId) + "</orderpaymentid>";
            strXML += "</root>";

            // The reply "0" is treated as a failed connection. Any other string is parsed as an
            // XML document.
            String sResponse = DoWebRequest(strURL, strXML);

            if (sResponse.equals("0"))
            {
                // The call to the webservice did not succeed so show an error message
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Alert("Warning", "Unable to connect.  Please check your internet connection.");
                    }
                });
                success = false;
            }
            else
            {
                // We have a successful request, so process the response
                Document oDoc = XMLFromString(sResponse);
                // The root element is handed to GetValueFromXML, which reads a named child value
                // from it.
                Element oRoot = oDoc.getDocumentElement();

                strAmount = GetValueFromXML(oRoot, "amount");
                // The text view can be changed only on the main thread, so the update is posted
                // there. strAmount is already set when the Runnable runs.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        TextView txtAmount = (TextView)findViewById(R.id.txt_takepay_amount);
                        txtAmount.setText("Amount: " + strAmount);
                    }
                });

                System.out.println("Take Payment Response: " + sResponse);
                success = true;
            }

            return success;
        }

    /**
     * Runs on InitTask's background thread. For a swipe it sends the encrypted track, and for
     * manual entry it sends the encrypted card number with the expiry and CVV. It then reads
     * responsecode. "A" shows the approval code and leads to CaptureSignature. Any other code
     * shows responsetext as a decline and restarts the reader's swipe wait. It returns true only
     * on approval.
     */
    private boolean ProcessPayment()
    {
        String strXML = "";
        boolean success;

        // The reference comparison matches here because swipeType is only ever assigned string
        // literals, and Java interns identical literals as one object.
        if (swipeType == "SWIPE")
        {
            // Assemble the xml string
            try
            {
                // If Encrypt throws, the message is printed and strXML stays empty. The empty
                // string is still sent to DoWebRequest below.
                strXML = "<root><type>swipe</type><tenantid>" + xmlText(SessionVars.strTenantId) + "</tenantid>";
                strXML += "<employeeid>" + xmlText(SessionVars.strEmployeeId) + "</employeeid>";
                strXML += "<orderpaymentid>" + xmlText(strOrderPaymentId) + "</orderpaymentid>";
                // The track string is passed through Encrypt before xmlText escapes the result for
                // the XML body.
                strXML += "<track>" + xmlText(Encrypt(strMsrData)) + "</track>";
                strXML += "<amount>" + xmlText(strAmount) + "</amount>";
                // The enc element is the constant "java" in both the swipe and manual requests.
                strXML += "<enc>java</enc>";
                strXML += "</root>";
            }
            catch (Exception ex)
            {
                System.out.println(ex.getMessage());
            }
        }
        else
            {
                // The fields are read here, not passed in from the click handler, so the values
                // are whatever the form holds when the background task runs.
                EditText edtCCNumber = (EditText)findViewById(R.id.edtCreditCardNumber);
                EditText edtExpiryMonth = (EditText)findViewById(R.id.edtExpiryMonth);
                EditText edtExpiryYear = (EditText)findViewById(R.id.edtExpiryYear);
                EditText edtCVV = (EditText)findViewById(R.id.edtCVV);

                String strCC = "";
                try
                {
                    // If encryption throws, strCC stays "" and an empty number element is sent.
                    strCC = Encrypt(edtCCNumber.getText().toString());
                }
                catch (Exception ex)
                {
                    System.out.println(ex.getMessage());
                }

                String strExpiryMonth = edtExpiryMonth.getText().toString();
                String strExpiryYear = edtExpiryYear.getText().toString();
                String strCVV = edtCVV.getText().toString();

                // Assemble the xml string
                strXML = "<root><type>manual</type><tenantid>" + xmlText(SessionVars.strTenantId) + "</tenantid>";
                strXML += "<employeeid>" + xmlText(SessionVars.strEmployeeId) + "</employeeid>";
                strXML += "<orderpaymentid>" + xmlText(strOrderPaymentId) + "</orderpaymentid>";
                strXML += "<number>" + xmlText(strCC) + "</number>";
                strXML += "<month>" + xmlText(strExpiryMonth) + "</month>";
                strXML += "<year>" + xmlText(strExpiryYear) + "</year>";
                strXML += "<cvv>" + xmlText(strCVV) + "</cvv>";
                strXML += "<amount>" + xmlText(strAmount) + "</amount>";
                strXML += "<enc>java</enc>";
                strXML += "</root>";

            }

            // The swipe and manual branches share this request and the response handling below.
            String sResponse = DoWebRequest(strURL, strXML);

            // A connection failure returns false without re-arming the reader, unlike a decline.
            if (sResponse.equals("0"))
            {
                // The call to the webservice did not succeed so show an error message
                runOnUiThread(new Runnable()
                {
                public void run()
                {
                    Alert("Warning", "Unable to connect.  Please check your internet connection.");
                }
                });
                success = false;
            }
            else
            {
                // We have a successful request, so process the response
                Document oDoc = XMLFromString(sResponse);
                Element oRoot = oDoc.getDocumentElement();

                System.out.println("Process Payment Response: " + sResponse);

                // These locals are final so the anonymous Runnables and the dialog listener below
                // can capture them.
                final String strResponseCode = GetValueFromXML(oRoot, "responsecode");
                final String strApprovalCode = GetValueFromXML(oRoot, "approvalcode");
                final String strResponseText = GetValueFromXML(oRoot, "responsetext");

                // Only the exact code "A" counts as approved. Any other value, including an empty
                // one, takes the decline path.
                if (strResponseCode.equals("A"))
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // The positive button is the only way on. It starts CaptureSignature
                            // with the same order payment id and amount that were charged.
                            new AlertDialog.Builder(context)
                                    .setTitle("Approved")
                                    .setMessage(strApprovalCode)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    Intent myIntent = new Intent(TakePayment.this, CaptureSignature.class);
                                    myIntent.putExtra("orderpaymentid", strOrderPaymentId);
                                    myIntent.putExtra("amount", strAmount);
                                    startActivityForResult(myIntent, REQUEST_GET_XML_FILE);
                                }
                                }).show();
                        }
                    });
                    success = true;
                }
                else
                    {
                        // The decline alert is posted to the main thread, while the reader is
                        // re-armed right away from this background thread.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                Alert("Declined", strResponseText);
                            }
                        });
                        // Re-arming after a decline lets the customer swipe again without leaving
                        // the screen.
                        myUniMagReader.startSwipeCard();
                        success = false;
                    }
            }

            return success;
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // initializeReader
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private void uiDebug(final String message)
    {
    }

    /**
     * Escapes a value for use as XML text. String.valueOf turns null into the text "null" before
     * TextUtils.htmlEncode escapes &, <, >, quotes and apostrophes; for example, "A&B" becomes
     * "A&amp;B".
     */
    private static String xmlText(String value)
    {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Called from onCreate. It drops any earlier reader object, creates a new one with this
     * activity as its message and tools listener, and registers it for attach and detach events.
     * It then copies the bundled configuration XML to private storage and points the reader at
     * that path. Reader events afterwards come back through the onReceiveMsg methods.
     */
    private void initializeReader()
    {
        uiDebug("start init reader");
        System.out.println("Start Init Reader");

        // try to destroy myUniMagReader obj in prepare for the next device connection
        if(myUniMagReader != null){
            // The old instance is unregistered and released before being cleared, so it stops
            // sending callbacks to this activity.
            myUniMagReader.unregisterListen();
            myUniMagReader.release();
            myUniMagReader = null;
            System.out.println("Clearing old reader class");
        }

        // create a new uniMagReader instance
        if(isConnectWithCommand)
        {
            System.out.println("Connect with Command");
            uiDebug("connect with command");
            // The three-argument constructor is chosen through isConnectWithCommand, which stays
            // true in this class.
            myUniMagReader = new uniMagReader(this, this, true);
        }
        else {
            uiDebug("connect without command?");
            System.out.println("Connect without command");
            myUniMagReader = new uniMagReader(this, this);
        }

        // register the myUniMagReader object to receive reader connection incoming and disconnection event
        myUniMagReader.setVerboseLoggingEnable(true);
        // registerListen is what lets the attach and detach callbacks arrive. The swipe timeout is
        // set afterwards to 8, and doThinking later raises it to 20.
        myUniMagReader.registerListen();
        myUniMagReader.setTimeoutOfSwipeCard(8);

        System.out.println("Listeners are registered");
        // start loading device configuration files
        String fileNameWithPath = getConfigurationFileFromRaw();
        // A null path from getConfigurationFileFromRaw fails this check too, because isFileExist
        // returns false for null.
        if (!isFileExist(fileNameWithPath))
        {
            uiDebug("file name with path null");
            Alert("blah", "PATH NOT FOUND");
            fileNameWithPath = null;
            System.out.println("file does not exist");
        }

        if(fileNameWithPath == null)
        {
            Alert("NULL", "FILENAMEWITPATH IS NULL");
        }

        System.out.println(fileNameWithPath);

        uiDebug("connect without auto profile?");
        // The path is set first, and loadingConfigurationXMLFile(true) then loads it. It still
        // runs when the path is null, after the alerts.
        myUniMagReader.setXMLFileNameWithPath(fileNameWithPath);
        myUniMagReader.loadingConfigurationXMLFile(true);
    }

    private String getAutoConfigProfileFileFromRaw(){

        return getXMLFileFromRaw("idt_unimagcfg_default.xml");
    }


    private String getConfigurationFileFromRaw()
    {
        return getXMLFileFromRaw("idt_unimagcfg_default.xml");
    }



    /**
     * Copies the raw resource idt_unimagcfg_default into app-private storage under fileName and
     * returns the absolute path to the copy. The path is built from the files directory's parent
     * and name plus the fixed file name. Any exception gives null, which initializeReader reports
     * through isFileExist.
     */
    private String getXMLFileFromRaw(String fileName){
        String fileNameWithPath = fileName;
        try
        {
            // available() sizes the buffer, and a single read fills it with the resource bytes.
            InputStream in = getResources().openRawResource(R.raw.idt_unimagcfg_default);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();

            // Deleting first means the copy reflects the current resource rather than an older
            // file with the same name.
            deleteFile(fileName);

            // MODE_PRIVATE puts the file in the directory that getFilesDir returns, which is the
            // directory used to build the returned path.
            FileOutputStream fout = openFileOutput(fileName, MODE_PRIVATE);
            fout.write(buffer);
            fout.close();

            File fileDir = getFilesDir();

            // Joining parent, separator and name rebuilds the files directory path, for example
            // "/data/.../files", before the file name is appended.
            fileNameWithPath = fileDir.getParent() + File.separator + fileDir.getName();
            fileNameWithPath += (File.separator + "idt_unimagcfg_default.xml");
        } catch (Exception e) {
            e.printStackTrace();
            fileNameWithPath = null;
            System.out.println("***EXCEPTION IN GETXMLFILEFROMRAW");
            System.out.println(e.getMessage());
        }

        return fileNameWithPath;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onPause
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPause() {
        // Stops any pending swipe wait while the screen is not in front. The null check covers a
        // pause before the reader exists.
        if(myUniMagReader != null)
            myUniMagReader.stopSwipeCard();
        super.onPause();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onResume
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onResume() {

        // Applies the log-saving preference to the reader on each resume. isSaveLogOptionChecked
        // is false unless changed, so saving stays off.
        if(myUniMagReader != null)
        {
            if(isSaveLogOptionChecked)
                myUniMagReader.setSaveLogEnable(true);
            else
                myUniMagReader.setSaveLogEnable(false);
        }
        // Any command wait is cleared, so no earlier wait carries over into the resumed screen.
        isWaitingForCommandResult = false;
        super.onResume();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onDestroy
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroy() {
        // The reader is released before the activity finishes. The process is killed only when
        // isExitButtonPressed was set.
        myUniMagReader.release();
        super.onDestroy();
        if(isExitButtonPressed)
            android.os.Process.killProcess(android.os.Process.myPid()); // fully exit program
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // isFileExist
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isFileExist(String path){
        // Returns true only for a non-null path that names something present on disk. A null path
        // gives false.
        boolean exist = false;
        File file;
        if(path != null) {
            file = new File(path);
            if(file.exists() == true){
                exist = true;
            }
        }
        return exist;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // disable onBackPressed
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        // do nothing
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgToConnect
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgToConnect()
    {
        // The SDK reports that a reader is being attached. doThinking is posted to the main thread
        // so it can change the label and start the connection.
        System.out.println("OnReceiveMsgToConnect");
        handler.post(doThinking);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgConnected
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgConnected()
    {
        // The work is posted to the main thread, while isReaderConnected is set here on the
        // callback's thread.
        handler.post(doConnected);
        isReaderConnected = true;
        System.out.println("Connected");

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgDisconnected
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgDisconnected()
    {
        // The flag is cleared before the label change is posted, so a timeout arriving afterwards
        // does not restart swiping.
        isReaderConnected = false;
        handler.post(doDisconnected);
        System.out.println("Disconnect");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgTimeout
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgTimeout(String message)
    {
        System.out.print(message);
        System.out.println("timeout");

        // After a swipe wait expires, stopping and starting again keeps the reader waiting for a
        // card for as long as it stays connected.
        if (isReaderConnected){
            myUniMagReader.stopSwipeCard();
            myUniMagReader.startSwipeCard();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgToSwipeCard
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgToSwipeCard()
    {
        System.out.println("swipecard");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgCommandResult
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn)
    {
        System.out.println("msgcommandresult");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgCardData
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgCardData(byte cardDataFlag, byte[] cardData)
    {
        // Receives the swiped card bytes, keeps them as a string in strMsrData, and posts
        // doProcessSwipe so the payment request starts from the main thread.
        System.out.println("onReceiveMsgCardData");
        // bit 0x04 of the flag tells encrypted from unencrypted card data
        byte flagEncrypt = (byte) (cardDataFlag & 4);

        // Marking the source as a swipe makes ProcessPayment send the track element instead of the
        // form fields.
        swipeType = "SWIPE";

        // For example, a flag of 0x05 gives 4 and is read as encrypted, while 0x01 gives 0 and
        // uses the platform's default charset.
        if(flagEncrypt == 0)
            strMsrData = new String(cardData);
        // encrypted card data is binary: each byte is kept as one character
        if(flagEncrypt == 4)
            strMsrData = new String(cardData, StandardCharsets.ISO_8859_1);

        // strCmd is set before doProcessSwipe starts InitTask, which uses it to choose
        // ProcessPayment.
        strCmd = "ProcessPayment";

        handler.post(doProcessSwipe);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgProcessingCardData
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgProcessingCardData()
    {
        System.out.println("processingdata");
        // Clears the previous byte buffer while the reader works on a swipe. The posted doThinking
        // then shows the busy state.
        msrData = null;
        handler.post(doThinking);

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgSDCardDFailed
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgSDCardDFailed(String message)
    {


    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgFailureInfo
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgFailureInfo(int index, String message)
    {
        System.out.println("msg failure");

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgAutoConfigProgress
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgAutoConfigProgress(int percent)
    {
        System.out.println("receivemsgautoconfig");

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgAutoConfigProgress
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName)
    {
        System.out.println("auto config progress");

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgAutoConfigCompleted
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile)
    {
        System.out.println("autoconfig complete");

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // getUserGrant
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean getUserGrant(int messageID, String grantMessage)
    {
        // Answers the SDK's permission prompts without asking the user: messageID 0, 1 and 2
        // return true, and 4 or any other id returns false.
        boolean getUserGranted = false;
        switch(messageID)
        {
            case 0:
                getUserGranted = true;
                break;
            case 1:
                getUserGranted = true;
                break;
            case 2:
                getUserGranted = true;
                break;
            case 4:
                getUserGranted = false;
                break;
            default:
                getUserGranted = false;
                break;
        }
        System.out.println("User grant: " + getUserGranted);
        return getUserGranted;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgUpdateFirmwareProgress
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgUpdateFirmwareProgress(int progress)
    {
        System.out.println("firmwareupdate");

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // onReceiveMsgUpdateFirmwareResult
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceiveMsgUpdateFirmwareResult(int result)
    {
        System.out.println("firmware update result");

    }

    @Override
    public void onReceiveMsgChallengeResult(int msgType, byte[] data) {
        System.out.println("challenge result");
    }



    /**
     * Shows a connecting status, waits one second on the thread that runs it, then connects with
     * the profile field. An interrupted wait is reported in an alert and the connection is still
     * attempted.
     */
    private Runnable doConnectUsingProfile = new Runnable()
    {

        public void run()
        {

            if(myUniMagReader != null)
            {
                lblReaderStatus.setText("Connecting using profile");
                try{
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Alert("Error", e.getMessage());
                    e.printStackTrace();
                    System.out.println("** EXCEPTION in doConnectUsingProfile **");
                    System.out.println(e.getMessage());
                }

                myUniMagReader.connectWithProfile(profile);
            }

        }
    };


    /**
     * Runs on the main thread through handler. It turns the label yellow, connects with the
     * profile field, raises the swipe timeout to 20 and starts waiting for a card.
     */
    private Runnable doThinking = new Runnable()
    {

            public void run()
            {
                lblReaderStatus.setText("Thinking");
                lblReaderStatus.setBackgroundColor(Color.YELLOW);
                myUniMagReader.connectWithProfile(profile);
                myUniMagReader.setTimeoutOfSwipeCard(20);
                myUniMagReader.startSwipeCard();

            }
    };

    /**
     * Posted when the reader reports it is connected. It shows "Swipe Card" on an opaque green
     * background and starts the swipe wait.
     */
    private Runnable doConnected = new Runnable()
    {

        public void run()
        {
            lblReaderStatus.setText("Swipe Card");
            lblReaderStatus.setBackgroundColor(Color.argb(255, 51, 255, 153));
            myUniMagReader.connectWithProfile(profile);
            myUniMagReader.startSwipeCard();
        }
    };

    /**
     * Only changes the label to a red prompt. The reader object is kept, so a later reconnect is
     * handled by the connect callbacks.
     */
    private Runnable doDisconnected = new Runnable()
    {

        public void run()
        {
            lblReaderStatus.setText("Please Attach Reader");
            lblReaderStatus.setBackgroundColor(Color.argb(255, 255, 79, 91));
        }
    };

    /**
     * Started from onReceiveMsgCardData. It stops the reader, shows the progress dialog, and
     * starts InitTask, which runs ProcessPayment because strCmd is already "ProcessPayment".
     */
    private Runnable doProcessSwipe = new Runnable()
    {
        public void run()
        {
            // Swiping is stopped while the payment is processed. A decline in ProcessPayment
            // starts it again.
            myUniMagReader.stopSwipeCard();
            dialog = ProgressDialog.show(TakePayment.this, "", "Processing.  Please Wait...", true, false);
            dialog.show();
            _initTask = new InitTask();
            _initTask.execute(TakePayment.this);
        }
    };



    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Web Service Async Class
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    protected class InitTask extends AsyncTask<Context, Integer, String>
    {
        /**
         * Runs on a worker thread. It calls GetPayment or ProcessPayment as strCmd selects and
         * turns the boolean into "yes" or "no". Any exception shows a generic error on the main
         * thread and leaves the result "no".
         */
        @Override
        protected String doInBackground(Context...params) {
            String strReturn = "no";
            try
            {
                // A short 50 ms sleep before the request starts.
                Thread.sleep(50);

                // Only these two command values are handled. Anything else returns the starting
                // value "no" without a request.
                if (strCmd.equals("GetPayment"))
                {
                    if (GetPayment() == true)
                    {
                        strReturn = "yes";
                    }
                    else
                    {
                        strReturn = "no";
                    }
                }
                else if (strCmd.equals("ProcessPayment"))
                {
                    if (ProcessPayment() == true)
                    {
                        strReturn = "yes";
                    }
                    else
                    {
                        strReturn = "no";
                    }
                }
            }
            catch (Exception ex)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Alert("Error", "There was a problem with the requested payment.  Please go back and try again.");
                    }
                });
            }

            // This is the value that will be returned to the onPostExecute method below
            return strReturn;
        }

        /**
         * Runs on the main thread after doInBackground. It logs the result, clears sError when it
         * holds more than three characters, and dismisses the progress dialog that the caller
         * opened.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            System.out.println("Result: " + result);

            if (sError != null)
            {
                if (sError.toString().length() > 3)
                {
                    sError.setLength(0);
                }
            }

            // dialog refers to the most recently opened progress dialog, because each caller
            // reassigns it before starting a task.
            if (dialog.isShowing())
            {
                dialog.dismiss();
            }
        }
    }

}
