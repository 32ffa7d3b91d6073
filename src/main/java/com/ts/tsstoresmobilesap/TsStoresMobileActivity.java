/*
 * Hosts a local HTML page in a WebView and gives it access to device functions through a
 * JavaScript bridge: barcode scans from the scanner service's broadcasts, Bluetooth discovery and
 * label printing, Wi-Fi settings, FTP transfer and app update, a value store and feedback sounds.
 * Data flows both ways: the page calls jsinterface methods, and the activity pushes results back
 * by loading javascript: URLs that call barcodeLetto and aggiornaDevices. onCreate opens the value
 * store, configures the WebView, creates the sound players and sets up the scanner profile.
 * onResume registers the scan receiver and onPause removes it, so scans reach the page only while
 * the activity is in front. Discovery results build up in shared fields between scanDevices and
 * mReceiver, and printLabel holds the open printer connection.
 */
package com.ts.tsstoresmobilesap;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

public class TsStoresMobileActivity extends Activity {
    // ** web view
    private WebView wvMaster;
    /**
     * Opened in onCreate before the bridge is attached, because every value method of
     * JavaScriptInterface goes through it. It is closed both by the exit confirmation and in
     * onDestroy.
     */
    private ValoreManager valoreManager;
    private TsStoresMobileActivity instance;

    //*************************************************************
    //*** variabili SCANNER
    // Unique string used to create/modify the profile
    private String profileName = "tsstoresmobilesap";
    private boolean bContinuousMode = false;
    public static WebView wTsMain;
    private String statusString = "";
    /**
     * Holds the connection opened by openPrinter. While it is null, print returns false.
     */
    PrintLabel printLabel = null;
    /**
     * Set by scanDevices and cleared by stopScanDevices. Null means no discovery was started here.
     */
    BluetoothAdapter adapter = null;
    /**
     * Collects discovered Bluetooth devices as name#####address entries joined by ";". scanDevices
     * clears it, and it is sent to the page when discovery finishes.
     */
    String devices = "";
    /**
     * Receives broadcasts only while scanDevices has registered it. It records each found device,
     * and when discovery ends it hands the whole list to the page function aggiornaDevices.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.w(TAG, "Messaggio: " + device.getName() + " " + device.getAddress() );
                // The separator is empty for the first device and ";" after that, so devices n1/m1
                // and n2/m2 give "n1#####m1;n2#####m2" with no leading separator. A device whose
                // getName() is null is appended as the text null.
                devices = devices + puntoEvirgola + device.getName() + "#####" + device.getAddress() ;
                puntoEvirgola = ";";
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // escapeJs stops quotes or backslashes in device names from ending the
                // single-quoted JavaScript literal. A discovery that finds nothing sends an empty
                // string.
                wvMaster.loadUrl("javascript: aggiornaDevices('"+escapeJs(devices)+"')");
                Log.w(TAG, "Finito " );
            }   else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.w(TAG, "Iniziato " );
            }
        }
    };
    /**
     * Separator for devices. scanDevices resets it to empty so that each new discovery starts
     * without a leading ";".
     */
    String puntoEvirgola = "";

    private String[] triggerStrings = {"HARD", "SOFT"};

    private String TAG = "TsStoresSap";
    final String LOG_TAG = TAG;

    private String applicationId = "";
    private String applicationProvider = "";
    // **********************************************************************************************************************************************
    // ***** INIZIALIZZAZIONE
    // **********************************************************************************************************************************************
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_BLUE_SCAN = 2;
    private static final int PERMISSION_REQUEST_BLUE_CONNECT = 3;
    protected String ultimoTipoScelto = null;

    String parmName = "";
    String errorDescription = "";
    String errorString = "";
    String errorType = "";

    /**
     * Static flags that go with the static players below. True means the start-on-prepared
     * listener has not yet been attached to the current player, and onCreate sets them back to
     * true whenever it creates new players.
     */
    static boolean mpErrorFirst = true;
    static boolean mpOkFirst = true;

    /**
     * Static, so the players outlive a single activity instance. onCreate releases any players
     * left by an earlier instance before creating new ones.
     */
    static MediaPlayer mpOk;
    static MediaPlayer mpError;

    /**
     * While true, every command sent through sendDataWedgeIntentWithExtra also carries
     * SEND_RESULT, and the reply is logged by myBroadcastReceiver under ACTION_RESULT.
     */
    private Boolean bRequestSendResult = false;

    /**
     * The order matters here. The value store is opened before the bridge that uses it is
     * attached, the page is loaded only after the WebView is configured, and the scanner profile
     * is set up last. The receiver for scan data is registered in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        applicationId = getApplicationContext().getPackageName();
        // FileProvider authority used by aggiornaApp. It must equal the provider authority
        // declared for the app, for example the package name followed by ".provider".
        applicationProvider = applicationId+".provider";

        // Permits all operations on the main thread, so StrictMode neither reports nor stops disk
        // or network calls made there.
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.setTitle( "MIROGLIO FASHION");

        valoreManager = new ValoreManager(this.getBaseContext());
        valoreManager.open();

        setContentView(R.layout.activity_ts_stores_mobile);

        // The only view the page lives in. Every push to JavaScript, such as barcodeLetto or
        // aggiornaDevices, goes through loadUrl on this view.
        wvMaster = this.findViewById(R.id.wvMaster);
        wvMaster.getSettings().setJavaScriptEnabled(true);
        // Exposes JavaScriptInterface to the page as window.jsinterface. Only methods annotated
        // @JavascriptInterface can be called from script.
        wvMaster.addJavascriptInterface(new JavaScriptInterface(this), "jsinterface");
        // The cache is cleared and then disabled so that every load of the asset page reads its
        // current content.
        wvMaster.clearCache(true);
        wvMaster.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvMaster.getSettings().setAppCacheEnabled(false);
        wvMaster.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        wvMaster.getSettings().setDatabaseEnabled(true);
        wvMaster.getSettings().setDomStorageEnabled(true);
        wvMaster.setWebChromeClient(new WebChromeClient());
        wvMaster.setWebViewClient(new WebViewClient());
        wvMaster.getSettings().setAllowFileAccess(true);
        wvMaster.getSettings().setAllowContentAccess(true);
        wvMaster.getSettings().setAllowFileAccessFromFileURLs(true);
        wvMaster.getSettings().setAllowUniversalAccessFromFileURLs(true);
        refreshMaster();

        // Players from an earlier instance are released first. Resetting the flags makes playOkJs
        // and playErroreJs attach their start-on-prepared listener to the new players.
        if (mpOk != null) mpOk.release();
        if (mpError != null) mpError.release();
        mpOkFirst = true;
        mpErrorFirst = true;
        mpOk = MediaPlayer.create(this, R.raw.checkok);
        mpOk.setVolume(1.0f,1.0f);
        mpError = MediaPlayer.create(this, R.raw.errore);
        mpError.setVolume(1.0f,1.0f);

        // Fine location is requested when it has not been granted. Both branches make the same
        // request with PERMISSION_REQUEST_FINE_LOCATION, and the answer arrives in
        // onRequestPermissionsResult.
        if (this.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (this.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
            }
        }

        // *************** Setup SCANNER

        // Register for scanner status notifications
        Bundle b = new Bundle();
        // Registers this package for scanner status notifications. They arrive as
        // ACTION_RESULT_NOTIFICATION and are logged by myBroadcastReceiver once onResume has
        // registered it.
        b.putString(EXTRA_KEY_APPLICATION_NAME, getPackageName());
        b.putString(EXTRA_KEY_NOTIFICATION_TYPE, EXTRA_KEY_VALUE_SCANNER_STATUS);
        sendDataWedgeIntentWithExtra(ACTION_DATAWEDGE, EXTRA_REGISTER_NOTIFICATION, b);

        // Asks the scanner service for its version. The reply carries
        // EXTRA_RESULT_GET_VERSION_INFO, which myBroadcastReceiver logs whatever the action is.
        sendDataWedgeIntentWithExtra( ACTION_DATAWEDGE, EXTRA_GET_VERSION_INFO, "" );

        // Create the DataWedge profile
        createProfile(profileName);


    }
    // *****************************************************************************************************

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled first, so the backslashes added afterwards for quotes and line
        // breaks are not doubled again. For example, it's becomes it\'s and a newline becomes the
        // two characters \n. A null input returns null, which string concatenation then writes as
        // null.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Forwards a decoded scan to the page's barcodeLetto(type, code). The text READ_FAIL instead
     * plays the error sound and is not sent to the page.
     */
    private void valorizzaBarcodeJS(final String tipo, final String barcode) {
        if ("READ_FAIL".equals(barcode))
            mpError.start();
        else {
            Log.w(TAG, " barcode letto: " + barcode);
            wvMaster.loadUrl("javascript: barcodeLetto('"+escapeJs(tipo)+"','" + escapeJs(barcode) + "')");
        }
    }

    /**
     * Handles only the fine location request and ignores other request codes. A denial shows an
     * informational dialog whose OK button and dismiss listener take no further action.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // An empty grantResults, as happens when the request is interrupted, is treated as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "fine location permission granted");
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                }
                return;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back never closes the activity directly. It asks for confirmation and passes aproc and
        // bproc to the dialog as its two actions.
        ConfirmLogoutFragment frag = new ConfirmLogoutFragment();
        frag.Confirm(this,"L'applicazione verr\u00e0\u00a0 chiusa", "Sei sicuro ?", "No", "S\u00ec",
                aproc(), bproc());
    }
    //**** manager richieste conferma schermate chiusura
    public Runnable aproc() {
        return new Runnable() {

            public void run() {
                // Closes the value store before finish(). onDestroy closes it again inside a try,
                // so any failure there is only logged.
                valoreManager.close();
                finish();
                System.gc();
            }
        };
    }

    /**
     * Funzione obbligatoria
     */
    public Runnable bproc() {
        // The other dialog action does nothing, which leaves the activity open.
        return new Runnable() {

            public void run() {
            }
        };
    }

    @Override
    protected void onDestroy() {
        Log.w(TAG, " destroy ");
        super.onDestroy();
        // An exception from closing the store is logged rather than thrown out of onDestroy.
        try {
            valoreManager.close();
        } catch (Exception e) {
            Log.w(TAG, "onDestroy() " + e.getMessage());
        }
        // Releases any printer connection opened through openPrinter.
        closePrinter();
        // unregisterReceiver throws IllegalArgumentException when mReceiver was never registered,
        // which is the case when scanDevices was never called.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // no device scan was started
        }
    }

    /**
     * Stops scan data and status notifications while the activity is not in front. onResume
     * registers the scan receiver again.
     */
    @Override
    protected void onPause() {
        Log.w(TAG, " OnPause ");
        super.onPause();
        // Both steps share one try, so if unregistering the receiver throws,
        // unRegisterScannerStatus is skipped.
        try {
            unregisterReceiver(myBroadcastReceiver);
            unRegisterScannerStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        Log.w(TAG, " OnResume ");
        super.onResume();
        // Paired with onPause, so the scan receiver is registered only while the activity is
        // resumed.
        registerReceivers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Action and extra names of the scanner service's intent interface. Their values must match
     * what that service expects.
     */
    private static final String ACTION_DATAWEDGE = "com.symbol.datawedge.api.ACTION";
    private static final String ACTION_RESULT = "com.symbol.datawedge.api.RESULT_ACTION";
    private static final String EXTRA_RESULT_NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    private static final String ACTION_RESULT_NOTIFICATION = "com.symbol.datawedge.api.NOTIFICATION_ACTION";
    private static final String EXTRA_COMMAND = "COMMAND";
    private static final String EXTRA_CREATE_PROFILE = "com.symbol.datawedge.api.CREATE_PROFILE";
    private static final String EXTRA_EMPTY = "";
    private static final String EXTRA_GET_VERSION_INFO = "com.symbol.datawedge.api.GET_VERSION_INFO";
    private static final String EXTRA_KEY_APPLICATION_NAME = "com.symbol.datawedge.api.APPLICATION_NAME";
    private static final String EXTRA_RESULT = "RESULT";
    private static final String EXTRA_RESULT_GET_VERSION_INFO = "com.symbol.datawedge.api.RESULT_GET_VERSION_INFO";
    private static final String EXTRA_REGISTER_NOTIFICATION = "com.symbol.datawedge.api.REGISTER_FOR_NOTIFICATION";
    private static final String EXTRA_UNREGISTER_NOTIFICATION = "com.symbol.datawedge.api.UNREGISTER_FOR_NOTIFICATION";
    private static final String EXTRA_RESULT_INFO = "RESULT_INFO";
    private static final String EXTRA_RESULT_NOTIFICATION = "com.symbol.datawedge.api.NOTIFICATION";
    private static final String EXTRA_KEY_NOTIFICATION_TYPE = "com.symbol.datawedge.api.NOTIFICATION_TYPE";
    private static final String EXTRA_KEY_VALUE_SCANNER_STATUS = "SCANNER_STATUS";
    private static final String EXTRA_SEND_RESULT = "SEND_RESULT";
    private static final String EXTRA_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG";
    private static final String EXTRA_SOFT_SCAN_TRIGGER = "com.symbol.datawedge.api.SOFT_SCAN_TRIGGER";

    /**
     * Handles the three actions registered in registerReceivers: scanned data under the app's own
     * action from resources, command results under ACTION_RESULT, and status notifications under
     * ACTION_RESULT_NOTIFICATION.
     */
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // check the intent action is for us
            String action = intent.getAction();
            Log.d(LOG_TAG, "DataWedge Action:" + action );
            // Checked apart from the action branches below, so version info is logged whichever
            // action carries it.
            if (intent.hasExtra(EXTRA_RESULT_GET_VERSION_INFO)) {
                //  Get Version Info
                Bundle versionInfo = intent.getBundleExtra(EXTRA_RESULT_GET_VERSION_INFO);
                String DWVersion = versionInfo.getString("DATAWEDGE");

                Log.i(LOG_TAG, "DataWedge Version: " + DWVersion);
            }
            // This action string comes from the same resource that createProfile writes into the
            // profile's intent output, which is how scans reach this branch.
            if (action.equals(getResources().getString(R.string.activity_intent_filter_action))) {
                // Scanned data has come in: send it to the page
                try {
                    displayScanResult(intent, "via Broadcast");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(ACTION_RESULT)) {
                //  Result of a DataWedge command
                if (intent.hasExtra(EXTRA_RESULT)
                        && intent.hasExtra(EXTRA_COMMAND)) {

                    // Command results are only logged and are never sent to the page.
                    String command = intent.getStringExtra(EXTRA_COMMAND);
                    String result = intent.getStringExtra(EXTRA_RESULT);
                    String commandResultInfo = "";

                    if (intent.hasExtra(EXTRA_RESULT_INFO)){
                        Bundle bResultInfo = intent.getBundleExtra(EXTRA_RESULT_INFO);
                        // Writes one "key: value" line for each string value and one line for each
                        // element of a string array; other value types are skipped. For example,
                        // a=x and b=[y, z] give "a: x\nb: y\nb: z\n", though the key order may
                        // differ.
                        for (String key: bResultInfo.keySet())
                        {
                            Object resultinfo = bResultInfo.get(key);
                            if (resultinfo instanceof String) {
                                commandResultInfo += key + ": " + resultinfo + "\n";
                            } else if (resultinfo instanceof String[]) {
                                for (String value: (String[])resultinfo) {
                                    commandResultInfo += key + ": " + value + "\n";
                                }
                            }
                        }

                        Log.d(LOG_TAG, "Command: " + command + "\n" + "Result: " + result + "\n" + "Result Info: " + commandResultInfo + "\n");
                    }
                }
            } else if (action.equals(ACTION_RESULT_NOTIFICATION)) {
                //  Scanner status notifications
                if (intent.hasExtra(EXTRA_RESULT_NOTIFICATION)){
                    Bundle b = intent.getBundleExtra(EXTRA_RESULT_NOTIFICATION);

                    // A notification without a type is ignored. Only scanner status is logged; the
                    // profile switch and configuration update cases do nothing.
                    String notificationType = b.getString(EXTRA_RESULT_NOTIFICATION_TYPE);
                    if (notificationType != null) {
                        switch (notificationType) {
                            case EXTRA_KEY_VALUE_SCANNER_STATUS:
                                String status = b.getString(EXTRA_KEY_VALUE_NOTIFICATION_STATUS) + ", profile: " +  b.getString(EXTRA_KEY_VALUE_NOTIFICATION_PROFILE_NAME);
                                Log.i(LOG_TAG, "Scanner status: " + status);
                                break;
                            case EXTRA_KEY_VALUE_PROFILE_SWITCH:
                                break;
                            case EXTRA_KEY_VALUE_CONFIGURATION_UPDATE:
                                break;
                        }
                    }
                }
            }
        }
    };


    /**
     * Walks the parser events until the first parm-error or characteristic-error start tag. It
     * stores that tag's attributes in parmName or errorType, errorDescription and errorString,
     * then returns at once without printing. If neither tag occurs, it reaches END_DOCUMENT and
     * prints errorString, which still holds its earlier value. A parser exception is printed and
     * also ends in that print.
     */
    public void parseXML(XmlPullParser parser){
        try {
            int eventType = parser.getEventType();

            // Ens movem fins al final de el XML
            while (eventType != XmlPullParser.END_DOCUMENT){

                // Nom de l'etiqueta actual
                String eltName = parser.getName();

                switch (eventType){
                    case XmlPullParser.START_TAG:
                        // getName is compared only inside START_TAG, because it returns a name
                        // only for tag events.
                        if (eltName.equals("parm-error"))
                        {
                            this.parmName = parser.getAttributeValue(null, "name");
                            this.errorDescription = parser.getAttributeValue(null, "desc");
                            // For example, name="x" and desc="bad" give " (Name: x, Error
                            // Description: bad)".
                            this.errorString = " (Name: " + parmName + ", Error Description: " + errorDescription + ")";
                            return;
                        }
                        else if(eltName.equals("characteristic-error"))
                        {
                            this.errorType = parser.getAttributeValue(null, "type");
                            this.errorDescription = parser.getAttributeValue(null, "desc");
                            this.errorString = " (Type: " + errorType + ", Error Description: " + errorDescription + ")";
                            return;
                        }
                        break;
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(this.errorString);
    }

    /**
     * Joins the SSIDs from the last Wi-Fi scan held by the system with ",," and starts no new
     * scan. Results A and B give "A,,B", and no results give an empty string.
     */
    public String scanSsid() {
        WifiManager w = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        List<ScanResult> scanResults = w.getScanResults();
        String ris = "";
        String virgola = "";
        for (ScanResult s : scanResults) {
            ris +=  virgola + s.SSID;
            virgola = ",,";
        }
        return ris;
    }

    /**
     * Adds a WPA-PSK network for the given SSID and passphrase and connects to it. It returns true
     * only when the network was added and enabling it succeeded.
     */
    public boolean impostaSsid(String ssid, String pwd) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration takes text SSIDs and passphrases wrapped in double quotes, so Shop is
        // stored as "Shop".
        conf.SSID = "\"" + ssid + "\"";
        conf.preSharedKey = "\"" + pwd + "\"";
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int netId = wifiManager.addNetwork(conf);
        // addNetwork returns -1 on failure, and the && then skips enableNetwork. The true argument
        // asks the system to disable other networks so that this one is chosen.
        return netId != -1 && wifiManager.enableNetwork(netId, true);
    }

    /**
     * Removes every saved network whose SSID equals the quoted ssid. It returns true when nothing
     * matched or every removal succeeded, and false when any removal failed or an exception
     * occurred.
     */
    public boolean deimpostaSsid(String ssid, String pwd) {
        boolean ris = true;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
                // removeNetwork comes before ris in the &&, so one failed removal does not stop
                // later matches from being removed.
                if (("\"" + ssid + "\"").equals(conf.SSID))
                    ris = wifiManager.removeNetwork(conf.networkId) && ris;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ris = false;
        }
        return ris;
    }

    public void setTimeout() {
        // 10 * 60 * 1000 = 600000 ms, which is ten minutes. Writing a system setting requires the
        // app to hold write-settings permission.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 10 * 60 * 1000);
    }

    private void refreshMaster() {
        // Reloading the bundled start page also discards the page's current JavaScript state.
        wvMaster.loadUrl("file:///android_asset/first.html");
    }

    /**
     * Downloads remote over FTP into fileName under the app's external files directory. If the
     * download reports success, it starts the package installer on that file. It returns the
     * download result, so an exception after a successful download still returns true but starts
     * no installer.
     */
    public boolean aggiornaApp(String server, String user, String password
            , int transferPortRange, int transferPortRangeS
            , int myConnectTimeout
            , String remote, String fileName) {
        boolean risultato = false;
        try {
            TsSystem ts = new TsSystem(getApplication(), getApplicationContext());
            File path = new File(getExternalFilesDir(null), fileName);
            risultato = ts.getFileFtp(server, user, password, transferPortRange, transferPortRangeS, myConnectTimeout, remote, path.getAbsolutePath());

            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            // The file is exposed through the authority built in onCreate, and the read grant lets
            // the installer open the content URI.
            intent.setData( FileProvider.getUriForFile(this, applicationProvider, path) );
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (risultato)
                startActivity(intent);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return risultato;
    }

    public boolean print(String testo) {
        // False when no printer was opened with openPrinter. Otherwise it returns the result of
        // writing testo through the open PrintLabel.
        return printLabel != null && printLabel.writeCpl(testo);
    }


    /**
     * Sends through a new PrintLabel bound to mac, separate from the connection held in
     * printLabel. It returns true whatever the send does.
     */
    public boolean printAsync(String testo, final String mac) {
        new PrintLabel().sendCpclOverBluetooth(mac, testo);
        return  true;
    }
    /**
     * Any existing connection is closed and replaced, so at most one printer is held open. It
     * returns whether the new connection opened.
     */
    public boolean openPrinter(String mac) {
        if (printLabel != null)
            printLabel.closePrinter();
        printLabel = new PrintLabel();
        return printLabel.openPrinter(mac);
    }

    /**
     * Returns true when nothing is open, and otherwise the result of closing. printLabel keeps its
     * reference afterwards.
     */
    public boolean closePrinter() {
        boolean ris = true;
        if (printLabel != null)
            ris = printLabel.closePrinter();
        return ris;
    }

    /**
     * Starts Bluetooth discovery, with results collected in devices by mReceiver and sent to the
     * page when discovery finishes. The collected list and its separator are cleared first, so a
     * new scan does not repeat old entries.
     */
    public void scanDevices() {
        devices = "";
        puntoEvirgola = "";
        adapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        // getDefaultAdapter returns null on hardware without Bluetooth, and in that case this call
        // throws NullPointerException.
        adapter.startDiscovery();
    }

    /**
     * When no scan was started, this only sets adapter to null. mReceiver stays registered until
     * onDestroy.
     */
    public void stopScanDevices() {
        if(adapter!=null) {
            adapter.cancelDiscovery();
        }
        adapter=null;
    }

    /**
     * Returns the connected network's name. It returns null when the Wi-Fi service is missing or
     * Wi-Fi is off.
     */
    public String getSsid() {
        WifiManager connManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (connManager == null) {
            return null;
        }

        if (!connManager.isWifiEnabled()) {
            return null;
        }

        WifiInfo wInfo = connManager.getConnectionInfo();
        String ssid = wInfo.getSSID();
        // The platform wraps text SSIDs in quotes, so "Shop" becomes Shop. Unquoted names are
        // returned unchanged.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    // *****************************************************
    private void startScanner() {
        // Enabling and disabling go through TriggerModeTask, so the broadcast is sent off the UI
        // thread.
        new TriggerModeTask().execute( new String[]{ "true" } );
    }
    private void stopScanner() {
        new TriggerModeTask().execute( new String[]{ "false" } );
    }

    // *****************************************************

    private class TriggerModeTask extends AsyncTask<String, Integer, Void> {
        private Exception exception;

        @Override
        public Void doInBackground(String... params) {

            // Only the exact string "true" enables scanner input; any other value disables it.
            String mode = params[0];
            Log.d(LOG_TAG, "Start " + mode + "\n");
            try {
                Intent i = new Intent();
                i.putExtra("com.symbol.datawedge.api.ENABLE_DATAWEDGE", true);
                i.setAction("com.symbol.datawedge.api.ACTION");

                if (mode.equals("true")) {
                    i.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "ENABLE_PLUGIN");
                } else {
                    i.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "DISABLE_PLUGIN");
                }

                // Send result
                i.putExtra("SEND_RESULT", "true");
                // The identifier lets the result broadcast under ACTION_RESULT be matched to this
                // command.
                i.putExtra("COMMAND_IDENTIFIER", "MY_ENABLE_SCANNER");
                sendBroadcast(i);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private void registerReceivers(){
        Log.d(LOG_TAG, "registerReceivers()");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RESULT_NOTIFICATION);
        filter.addAction(ACTION_RESULT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Adds the scan data action that createProfile configures as the output action, next to
        // the result and notification actions.
        filter.addAction(getResources().getString(R.string.activity_intent_filter_action));
        registerReceiver(myBroadcastReceiver, filter);

    }

    private static final String EXTRA_KEY_VALUE_NOTIFICATION_PROFILE_NAME = "PROFILE_NAME";
    private static final String EXTRA_KEY_VALUE_NOTIFICATION_STATUS = "STATUS";
    private static final String EXTRA_KEY_VALUE_PROFILE_SWITCH = "PROFILE_SWITCH";
    private static final String EXTRA_KEY_VALUE_CONFIGURATION_UPDATE = "CONFIGURATION_UPDATE";

    /**
     * Mirrors the registration in onCreate, with the same application name and notification type
     * but the unregister extra.
     */
    public void unRegisterScannerStatus()
    {
        Log.d(LOG_TAG, "unRegisterScannerStatus()");

        Bundle b = new Bundle();
        b.putString(EXTRA_KEY_APPLICATION_NAME, getPackageName());
        b.putString(EXTRA_KEY_NOTIFICATION_TYPE, EXTRA_KEY_VALUE_SCANNER_STATUS);
        Intent i = new Intent();
        i.setAction(ACTION_DATAWEDGE);
        i.putExtra(EXTRA_UNREGISTER_NOTIFICATION, b);
        sendBroadcast(i);
    }

    /**
     * Sets up a scanner profile for this package with three broadcasts: create the profile,
     * configure the barcode input plugin, then configure intent output so that scans are broadcast
     * with this app's action. It then enables scanner input and shows a toast.
     */
    public void createProfile(String profileName) {
        // Create profile (if a profile already exists with name, it will do nothing)
        sendDataWedgeIntentWithExtra(ACTION_DATAWEDGE, EXTRA_CREATE_PROFILE, profileName);

        // Configure created profile to apply to current application
        Bundle profileConfig = new Bundle();
        profileConfig.putString("PROFILE_NAME", profileName);
        profileConfig.putString("PROFILE_ENABLED", "true"); // Seems these are all strings
        profileConfig.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST"); // Create profile if it does not exist

        // Configure barcode input plugin
        Bundle barcodeConfig = new Bundle();
        barcodeConfig.putString("PLUGIN_NAME", "BARCODE");
        barcodeConfig.putString("RESET_CONFIG", "true"); //  This is the default but never hurts to specify
        Bundle barcodeProps = new Bundle();
        barcodeProps.putString("scanner_selection", "auto");

        // Of the decoders listed, only ean8, code128, ean13 and i2of5 are set to true; the rest
        // are switched off.
        barcodeProps.putString("scanner_input_enabled", "true");
        barcodeProps.putString("decoder_aztec","false");
        barcodeProps.putString("decoder_codabar","false");
        barcodeProps.putString("decoder_code39","false");
        barcodeProps.putString("decoder_datamatrix","false");
        barcodeProps.putString("decoder_ean8","true");
        barcodeProps.putString("decoder_gs1_databar","false");
        barcodeProps.putString("decoder_gs1_databar_exp","false");
        barcodeProps.putString("decoder_mailmark","false");
        barcodeProps.putString("decoder_maxicode","false");
        barcodeProps.putString("decoder_pdf417","false");
        barcodeProps.putString("decoder_qrcode","false");
        barcodeProps.putString("decoder_upca","false");
        barcodeProps.putString("decoder_upce0","false");

        barcodeProps.putString("decoder_code128", "true");
        barcodeProps.putString("decoder_ean13", "true");
        barcodeProps.putString("decoder_i2of5", "true");
        barcodeProps.putString("decoder_i2of5_length1", "10");
        barcodeProps.putString("decoder_i2of5_length2", "10");

        barcodeConfig.putBundle("PARAM_LIST", barcodeProps);
        profileConfig.putBundle("PLUGIN_CONFIG", barcodeConfig);
        Bundle appConfig = new Bundle();
        appConfig.putString("PACKAGE_NAME", getPackageName());
        // "*" applies the profile to every activity of this package.
        appConfig.putStringArray("ACTIVITY_LIST", new String[]{"*"});
        profileConfig.putParcelableArray("APP_LIST", new Bundle[] {
                appConfig
        });

        // The first SET_CONFIG carries the barcode plugin.
        sendDataWedgeIntentWithExtra(ACTION_DATAWEDGE, EXTRA_SET_CONFIG, profileConfig);

        // Configure intent output for captured data to be sent to this app
        Bundle intentConfig = new Bundle();
        intentConfig.putString("PLUGIN_NAME", "INTENT");
        intentConfig.putString("RESET_CONFIG", "true");
        Bundle intentProps = new Bundle();
        intentProps.putString("intent_output_enabled", "true");
        // Must match the action registered in registerReceivers, otherwise scans never reach
        // myBroadcastReceiver.
        intentProps.putString("intent_action", getResources().getString(R.string.activity_intent_filter_action));
        intentProps.putString("intent_delivery", "2");
        intentConfig.putBundle("PARAM_LIST", intentProps);
        // The same profileConfig is reused: PLUGIN_CONFIG is replaced by the intent plugin while
        // the name, enabled flag, mode and APP_LIST stay. This makes the second SET_CONFIG target
        // the same profile.
        profileConfig.putBundle("PLUGIN_CONFIG", intentConfig);
        sendDataWedgeIntentWithExtra(ACTION_DATAWEDGE, EXTRA_SET_CONFIG, profileConfig);

        // Scanner input is enabled only after both plugins are configured.
        startScanner();

        // Provide user feedback that profile has been created
        Toast.makeText(getApplicationContext(), "Created profile.  Check DataWedge app UI.",
                Toast.LENGTH_LONG).show();
    }

    private void displayScanResult(Intent i, String via){
        // The extra names for the decoded text and the label type are read from resources and must
        // match the keys the scanner service sends.
        String decodedData = i.getStringExtra(getResources().getString(R.string.datawedge_intent_key_data));
        String decodedLabelType = i.getStringExtra(getResources().getString(R.string.datawedge_intent_key_label_type));

        this.valorizzaBarcodeJS(decodedLabelType, decodedData);
    }

    /**
     * Both overloads send one command extra, as a bundle here or as a string below, under the
     * given action. SEND_RESULT is added only while bRequestSendResult is true.
     */
    private void sendDataWedgeIntentWithExtra(String action, String extraKey, Bundle extras)
    {
        Intent dwIntent = new Intent();
        dwIntent.setAction(action);
        dwIntent.putExtra(extraKey, extras);
        if (bRequestSendResult)
            dwIntent.putExtra("SEND_RESULT", "true");
        sendBroadcast(dwIntent);
    }

    private void sendDataWedgeIntentWithExtra(String action, String extraKey, String extraValue)
    {
        Intent dwIntent = new Intent();
        dwIntent.setAction(action);
        dwIntent.putExtra(extraKey, extraValue);
        if (bRequestSendResult)
            dwIntent.putExtra("SEND_RESULT", "true");
        sendBroadcast(dwIntent);
    }

    public String getIpLocal() {
        String ris = "";
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            ris = "IP: " + String.format("%d.%d.%d.%d",
                    (ip & 0xff),
                    (ip >> 8 & 0xff),
                    (ip >> 16 & 0xff),
                    (ip >> 24 & 0xff));
        } catch (Exception ex) {
            ris = ex.getMessage();
        }
        return ris;
    }

    /**
     * Builds an HTML fragment, with "<br>" between lines, for the page to show. It is static
     * because it reads only Build fields.
     */
    public static String getInfo() {
        String ris = "";
        try {
            ris += "VERSION.RELEASE : " + Build.VERSION.RELEASE;
            ris += "<br>VERSION.INCREMENTAL : " + Build.VERSION.INCREMENTAL;
            ris += "<br>VERSION.SDK.NUMBER : " + Build.VERSION.SDK_INT;
            ris += "<br>MODEL-PRODUCT : " + Build.MODEL + " - " + Build.PRODUCT;
        } catch (Exception e) {
            e.printStackTrace();
            ris = e.getMessage();
        }
        return ris;
    }

    // **********************************************************************************************************************************************
    // ***** CLASSI INTERNE PER CHIAMATE A FUNZIONI ASYNC
    // **********************************************************************************************************************************************

    private class AsyncStatusUpdate extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Returns its argument unchanged so that onPostExecute can log it on the UI thread.
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            Log.w(TAG, "Messaggio: " + result);
        }
    }

    private class AsyncDataUpdate extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Same echo pattern as above.
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            // Passes the value to the page's barcodeLetto as a single argument.
            wvMaster.loadUrl("javascript: barcodeLetto('" + result + "')");
            Log.w(TAG, "Messaggio: " + result);
        }
    }

    /**
     * Bridge object that the page sees as jsinterface. Calls from script arrive on a WebView
     * background thread, not the UI thread. That is why refreshMasterJs, aggiornaTitoloJs,
     * openWifiJs, openDataSettingJs and the sound methods post their work with runOnUiThread.
     */
    class JavaScriptInterface {

        Context mContext;
        TsStoresMobileActivity master;
        /**
         * Shared holder for the return values of refreshMasterJs, openWifiJs, openDataSettingJs
         * and getSsidJs. It keeps whichever value was set last.
         */
        String risultato = "KO";

        /**
         * Instantiate the interface and keep a reference to the activity
         */
        JavaScriptInterface(TsStoresMobileActivity inp) {
            // master supplies the application context and getIpLocal. The other calls reach the
            // activity through the inner-class link.
            master = inp;
        }

        @JavascriptInterface
        public boolean getFileFtpJs(String server, String user, String password
                , int transferPortRange, int transferPortRangeS, int myConnectTimeout
                , String remote, String local
        ) {
            // Each FTP method builds a new TsSystem and returns only when the transfer call
            // returns, holding the bridge thread until then.
            TsSystem ts = new TsSystem(master.getApplication(), master.getApplicationContext());
            return ts.getFileFtp(server, user, password, transferPortRange, transferPortRangeS, myConnectTimeout, remote, local);
        }

        @JavascriptInterface
        public String getContenutoFileFtpJs(String server, String user, String password
                , int transferPortRange, int transferPortRangeS, int myConnectTimeout
                , String remote, String path
        ) {
            TsSystem ts = new TsSystem(master.getApplication(), master.getApplicationContext());
            return ts.getContenutoFileFtp(server, user, password, transferPortRange, transferPortRangeS, myConnectTimeout, remote, path);
        }

        @JavascriptInterface
        public boolean setContenutoFileFtpJs(String server, String user, String password
                , int transferPortRange, int transferPortRangeS, int myConnectTimeout
                , String remote, String contenuto
        ) {
            TsSystem ts = new TsSystem(master.getApplication(), master.getApplicationContext());
            return ts.setContenutoFileFtp(server, user, password, transferPortRange, transferPortRangeS, myConnectTimeout, remote, contenuto);
        }

        @JavascriptInterface
        public String refreshMasterJs() {
            // OK is returned at once, and the reload runs later on the UI thread.
            risultato = "OK";
            runOnUiThread(new Runnable() {
                public void run() {
                    refreshMaster();
                }
            });
            return risultato;
        }

        @JavascriptInterface
        public long creaValoreJs(String tipo, String valore) {
            return valoreManager.createValore(tipo, valore);
        }

        @JavascriptInterface
        public void aggiornaValoreJs(int id, String tipo, String valore) {
            valoreManager.updateValore(id, tipo, valore);
        }

        @JavascriptInterface
        public String leggiValoreJs(String id) {
            return valoreManager.cercaValoreById(id);
        }

        @JavascriptInterface
        public String leggiValoriByTipoJs(String tipo) {
            return valoreManager.cercaValoreByTipoJs(tipo);
        }

        @JavascriptInterface
        public void eliminaValorePerTipoJs(String tipo) {
            valoreManager.deleteValoreByTipo(tipo);
        }

        @JavascriptInterface
        public void eliminaValorePerIdJs(String id) {
            // The id arrives as text, so a non-numeric id makes parseInt throw
            // NumberFormatException.
            valoreManager.deleteValore(Integer.parseInt(id));
        }

        @JavascriptInterface
        public void aggiornaTitoloJs(final String valore) {
            // setTitle must run on the UI thread, so it is posted and the call returns before the
            // title changes.
            runOnUiThread(new Runnable() {
                public void run() {
                    setTitle(valore);
                }
            });
        }

        @JavascriptInterface
        public void hideKeyboardJs() {
            // Both keyboard methods only open the input method picker, and only when
            // hardKeyboardHidden is HARDKEYBOARDHIDDEN_NO; otherwise they do nothing.
            if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
                InputMethodManager imm = (InputMethodManager) getSystemService(TsStoresMobileActivity.INPUT_METHOD_SERVICE);
                imm.showInputMethodPicker();
            }
        }

        @JavascriptInterface
        public void showKeyboardJs() {
            if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
                InputMethodManager imm = (InputMethodManager) getSystemService(TsStoresMobileActivity.INPUT_METHOD_SERVICE);
                imm.showInputMethodPicker();
            }
        }

        @JavascriptInterface
        public void setSystemDateJs() {
            startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        }

        /**
         * Reads a file from the app's private files directory as text. Any error, including a
         * missing file, returns an empty string.
         */
        @JavascriptInterface
        public String leggiFileJs(String fileName) {
            String r = "";
            try {
                FileInputStream fis = master.getApplicationContext().openFileInput(fileName);
                // IOUtils.toString without a charset decodes with the platform default charset.
                r = IOUtils.toString(fis);
                fis.close();
            } catch (Exception e) {
            }
            return r;
        }

        @JavascriptInterface
        public void startScanJs(String component) {
            startScanner();
        }

        @JavascriptInterface
        public void stopScanJs() {
            stopScanner();
        }

        /**
         * Plays the error sound from the start each time by stopping the player and calling
         * prepareAsync, with a listener that starts playback once preparation completes. The
         * listener is attached only on the first call after onCreate, guarded by mpErrorFirst, and
         * stays on the player for later calls.
         */
        @JavascriptInterface
        public void playErroreJs() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (mpErrorFirst) {
                            mpErrorFirst = false;
                            mpError.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    mediaPlayer.start();

                                }
                            });
                        }
                        // stop moves the player into the state from which prepareAsync is allowed.
                        // A call made while a previous preparation is still running throws
                        // IllegalStateException, which is caught and printed.
                        mpError.stop();
                        mpError.prepareAsync();
                    }
                    catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

            });

        }

        /**
         * Same restart sequence as playErroreJs, using the success sound and mpOkFirst.
         */
        @JavascriptInterface
        public void playOkJs() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (mpOkFirst) {
                            mpOkFirst = false;
                            mpOk.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    mediaPlayer.start();

                                }
                            });
                        }
                        mpOk.stop();
                        mpOk.prepareAsync();
                    }
                    catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

            });

        }

        /**
         * The print wrappers return the activity methods' results directly and run on the bridge
         * thread, not the UI thread.
         */
        @JavascriptInterface
        public boolean printJs(final String testo) {
            return print(testo);
         }
        @JavascriptInterface
        public boolean printAsyncJs(final String testo, final String mac) {
            return printAsync(testo, mac);
        }
        @JavascriptInterface
        public boolean openPrinterJs(String mac) {
            return openPrinter(mac);
        }
        @JavascriptInterface
        public boolean closePrinterJs() {
            return closePrinter();
        }

        /**
         * Runs the whole download and the installer start on the bridge thread and returns only
         * after the download ends.
         */
        @JavascriptInterface
        public boolean aggiornaAppJs(String server, String user, String password
                , int transferPortRange, int transferPortRangeS
                , int myConnectTimeout
                , String remote, String fileName) {
            return aggiornaApp(server, user, password
                    , transferPortRange, transferPortRangeS
                    , myConnectTimeout
                    , remote, fileName);
        }
        /**
         * The result comes back later through aggiornaDevices, not as a return value.
         */
        @JavascriptInterface
        public void scanDevicesJs() {
            scanDevices();
        }

        @JavascriptInterface
        public void stopScanDevicesJs() {
            stopScanDevices();
        }

        @JavascriptInterface
        public String scanSsidJs() {
            return scanSsid();
        }

        @JavascriptInterface
        public boolean impostaSsidJs(String ssid, String pwd) {
            return impostaSsid(ssid, pwd);
        }
        @JavascriptInterface
        public boolean deimpostaSsidJs(String ssid, String pwd) {
            return deimpostaSsid(ssid, pwd);
        }
        @JavascriptInterface
        public String openWifiJs() {
            // OK is returned at once, and the Wi-Fi settings screen opens afterwards on the UI
            // thread.
            risultato = "OK";
            runOnUiThread(new Runnable() {
                public void run() {
                    startActivity(new Intent(
                            android.provider.Settings.ACTION_WIFI_SETTINGS));
                }
            });
            return risultato;
        }
        @JavascriptInterface
        public String getSsidJs() {
            // The null that getSsid returns when Wi-Fi is off is passed back unchanged.
            risultato = getSsid();
            return risultato;
        }

        /**
         * Opens the same date settings as setSystemDateJs, but posted to the UI thread and
         * returning OK.
         */
        @JavascriptInterface
        public String openDataSettingJs() {
            risultato = "OK";
            runOnUiThread(new Runnable() {
                public void run() {
                    startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                }
            });
            return risultato;
        }

        @JavascriptInterface
        public void logJs(String log) {
            Log.w(TAG, "Logjs: " + log);
        }
        @JavascriptInterface
        public String getInfoJs() {
            return getInfo();
        }

        @JavascriptInterface
        public String getIpLocalJs() {
            return master.getIpLocal();
        }

        @JavascriptInterface
        public String getLogJs() {
            StringBuilder log = new StringBuilder();
            try {
                // logcat -d prints the current log buffer and then exits. The entries it shows are
                // limited to those this app is allowed to read.
                Process process = Runtime.getRuntime().exec("logcat -d ");
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                String line = "";
                // Reading until null waits for logcat to finish its output, which the -d flag
                // makes it do. Each line is joined with a newline, and an IOException appends its
                // message instead.
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line + "\n");
                }
                bufferedReader.close();
                process.destroy();
            } catch (IOException e) {
                log.append(e.getMessage());
            }
            return log.toString();

        }

    }

}
