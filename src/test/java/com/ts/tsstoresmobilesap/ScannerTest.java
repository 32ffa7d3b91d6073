/*
 * Feeds scanner-service broadcasts into the activity and checks what reaches the page, the sounds,
 * the log and the broadcasts the activity sends back. Scans are built from the action and extra
 * keys in the app's string resources. Deliveries to the page are counted from log entries tagged
 * TsStoresSap, since the last loaded URL cannot reveal a repeat. The @Before method makes
 * AsyncTask work run inline, so each broadcast's effects are in place once the main looper is
 * idle.
 */
package com.ts.tsstoresmobilesap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** DataWedge talks to the app only through broadcasts: these tests send and read them. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private static final String DATAWEDGE = "com.symbol.datawedge.api.ACTION";

    private ActivityController<TsStoresMobileActivity> controller;
    private TsStoresMobileActivity activity;
    private WebView page;

    @Before
    public void start() {
        // Runnable::run executes each AsyncTask on the calling thread instead of a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Launch.start();
        activity = controller.get();
        page = activity.findViewById(R.id.wvMaster);
    }

    private void scan(String labelType, String data) {
        // The action is the same resource the activity sets as its intent output at launch, so
        // this broadcast imitates a real scan.
        Intent scan = new Intent(activity.getString(R.string.activity_intent_filter_action));
        scan.putExtra(activity.getString(R.string.datawedge_intent_key_data), data);
        scan.putExtra(activity.getString(R.string.datawedge_intent_key_label_type), labelType);
        activity.sendBroadcast(scan);
        ShadowLooper.idleMainLooper();
    }

    private static long pageDeliveries(String barcode) {
        // Matches the whole message, including its leading space, so other log lines about the
        // same barcode are not counted.
        return ShadowLog.getLogsForTag("TsStoresSap").stream()
                .filter(log -> log.msg.equals(" barcode letto: " + barcode)).count();
    }

    @Test
    public void eachScanReachesThePageOnce() {
        scan("LABEL-TYPE-EAN13", "8001234567890");
        assertEquals("javascript: barcodeLetto('LABEL-TYPE-EAN13','8001234567890')", shadowOf(page).getLastLoadedUrl());
        scan("LABEL-TYPE-CODE128", "L'ART\\1");
        // Quote and backslash are escaped for the JavaScript string: the data L'ART\1 is delivered
        // as 'L\'ART\\1'.
        assertEquals("javascript: barcodeLetto('LABEL-TYPE-CODE128','L\\'ART\\\\1')", shadowOf(page).getLastLoadedUrl());
        assertEquals(1, pageDeliveries("8001234567890"));
        assertEquals(1, pageDeliveries("L'ART\\1"));
    }

    @Test
    public void aFailedReadPlaysTheErrorAndLeavesThePage() {
        // READ_FAIL as data must start the error sound and load nothing, leaving first.html as the
        // last page.
        scan("LABEL-TYPE-EAN13", "READ_FAIL");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(TsStoresMobileActivity.mpError).getState());
        assertEquals("file:///android_asset/first.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void startAndStopSwitchTheScannerPlugin() {
        TsStoresMobileActivity.JavaScriptInterface bridge = Launch.bridge(activity);
        bridge.startScanJs("");
        bridge.stopScanJs();

        List<String> plugin = new ArrayList<>();
        // Only broadcasts that carry the plugin extra are kept, in the order they were sent, so
        // the profile set-up broadcasts are skipped.
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents())
            if (intent.hasExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN")) {
                assertEquals(DATAWEDGE, intent.getAction());
                plugin.add(intent.getStringExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN"));
            }
        // the first one is onCreate's, when the profile is made
        assertEquals(List.of("ENABLE_PLUGIN", "ENABLE_PLUGIN", "DISABLE_PLUGIN"), plugin);
    }

    @Test
    public void pauseUnregistersFromDataWedgeAndStopsTakingScans() {
        // The same list object is read again after pause, so it must also hold broadcasts sent
        // later.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The first broadcast of the launch is expected to register for scanner status
        // notifications.
        Bundle registration = sent.get(0).getBundleExtra("com.symbol.datawedge.api.REGISTER_FOR_NOTIFICATION");
        assertEquals("SCANNER_STATUS", registration.getString("com.symbol.datawedge.api.NOTIFICATION_TYPE"));

        controller.pause();
        // Pausing must send the unregistration as its last broadcast, naming this package and the
        // same notification type.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(DATAWEDGE, last.getAction());
        Bundle unregistration = last.getBundleExtra("com.symbol.datawedge.api.UNREGISTER_FOR_NOTIFICATION");
        assertEquals(activity.getPackageName(), unregistration.getString("com.symbol.datawedge.api.APPLICATION_NAME"));
        assertEquals("SCANNER_STATUS", unregistration.getString("com.symbol.datawedge.api.NOTIFICATION_TYPE"));

        scan("LABEL-TYPE-EAN13", "8001234567890");
        // After pause, scans no longer reach the page.
        assertEquals(0, pageDeliveries("8001234567890"));
    }

    @Test
    public void dataWedgeRepliesAreLogged() {
        Bundle version = new Bundle();
        version.putString("DATAWEDGE", "11.3");
        Intent result = new Intent("com.symbol.datawedge.api.RESULT_ACTION");
        result.putExtra("com.symbol.datawedge.api.RESULT_GET_VERSION_INFO", version);
        // Three reply kinds follow: a version reply, a command result with an info bundle, and a
        // scanner status notification. Each must produce its own log line.
        activity.sendBroadcast(result);

        Bundle info = new Bundle();
        info.putString("RESULT_CODE", "PROFILE_NAME_EMPTY");
        result = new Intent("com.symbol.datawedge.api.RESULT_ACTION");
        result.putExtra("COMMAND", "com.symbol.datawedge.api.SET_CONFIG");
        result.putExtra("RESULT", "FAILURE");
        result.putExtra("RESULT_INFO", info);
        activity.sendBroadcast(result);

        Bundle status = new Bundle();
        status.putString("NOTIFICATION_TYPE", "SCANNER_STATUS");
        status.putString("STATUS", "WAITING");
        status.putString("PROFILE_NAME", "tsstoresmobilesap");
        Intent notification = new Intent("com.symbol.datawedge.api.NOTIFICATION_ACTION");
        notification.putExtra("com.symbol.datawedge.api.NOTIFICATION", status);
        activity.sendBroadcast(notification);
        ShadowLooper.idleMainLooper();

        List<String> logged = new ArrayList<>();
        ShadowLog.getLogsForTag("TsStoresSap").forEach(log -> logged.add(log.msg));
        assertTrue(logged.contains("DataWedge Version: 11.3"));
        // The info bundle is written as key: value lines after 'Result Info: ', and the entry ends
        // with a blank line.
        assertTrue(logged.contains("Command: com.symbol.datawedge.api.SET_CONFIG\nResult: FAILURE\n"
                + "Result Info: RESULT_CODE: PROFILE_NAME_EMPTY\n\n"));
        assertTrue(logged.contains("Scanner status: WAITING, profile: tsstoresmobilesap"));
    }
}
