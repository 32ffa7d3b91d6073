/*
 * Drives the activity's page bridge under Robolectric and checks the device effects each call
 * leaves: dialogs, configured Wi-Fi networks, started settings screens, loaded page URLs, media
 * player states and input method pickers. Each test gets a freshly set-up activity and its bridge
 * from Launch in the @Before method. The checks read Robolectric shadows, often after idling the
 * main looper so that work queued on the main thread has run first.
 */
package com.ts.tsstoresmobilesap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.net.InetAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** Robolectric stands for the device: its Wi-Fi, Bluetooth, settings screens and media. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private ActivityController<TsStoresMobileActivity> controller;
    private TsStoresMobileActivity activity;
    private WebView page;
    private TsStoresMobileActivity.JavaScriptInterface bridge;

    @Before
    public void start() {
        controller = Launch.start();
        activity = controller.get();
        page = activity.findViewById(R.id.wvMaster);
        bridge = Launch.bridge(activity);
    }

    /**
     * Clicks the given button of the latest dialog, then idles the main looper so the click's
     * handler has acted before the test checks anything. The dialog is returned so its button
     * labels can be asserted. A dialog must already be showing; otherwise the cast gives null and
     * getButton throws.
     */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void backAsksBeforeExitingAndYesExitsCleanly() {
        activity.onBackPressed();
        AlertDialog dialog = answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(activity.isFinishing());
        // A positive id from a database write shows the bridge still works after the exit was
        // refused.
        assertTrue(bridge.creaValoreJs("negozio", "Via Roma 1") > 0);

        activity.onBackPressed();
        dialog = answer(AlertDialog.BUTTON_POSITIVE);
        // The positive label is Sì, written as a Unicode escape.
        assertEquals("S\u00ec", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void wifiNetworksAreAddedAndRemoved() {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertTrue(bridge.impostaSsidJs("Magazzino", "chiave1"));
        assertTrue(bridge.impostaSsidJs("Ufficio", "chiave2"));
        assertEquals(2, wifi.getConfiguredNetworks().size());

        assertTrue(bridge.deimpostaSsidJs("Magazzino", "chiave1"));
        List<WifiConfiguration> left = wifi.getConfiguredNetworks();
        assertEquals(1, left.size());
        // Removing one network must leave the other intact, with its SSID and key stored inside
        // double quotes and WPA-PSK key management set.
        assertEquals("\"Ufficio\"", left.get(0).SSID);
        assertEquals("\"chiave2\"", left.get(0).preSharedKey);
        assertTrue(left.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        // From here the shadow's addNetwork fails, and the bridge must report that failure as
        // false.
        shadowOf(wifi).setAddNetworkFailure();
        assertFalse(bridge.impostaSsidJs("Cassa", "chiave3"));
    }

    @Test
    public void wifiStateIsReadAndItsScreenOpens() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("Magazzino", "00:00:00:00:00:01", "[WPA2-PSK]", -50, 2412),
                ShadowScanResult.newInstance("Ufficio", "00:00:00:00:00:02", "[WPA2-PSK]", -60, 2437)));
        // The expected string joins the SSIDs of the two results with ',,'.
        assertEquals("Magazzino,,Ufficio", bridge.scanSsidJs());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Ufficio");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{127, 1, 2, 3}));
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("Ufficio", bridge.getSsidJs());
        assertEquals("IP: 127.1.2.3", bridge.getIpLocalJs());
        // With Wi-Fi off, the SSID reads as null even though the connection info set above is
        // still in place.
        wifi.setWifiEnabled(false);
        assertNull(bridge.getSsidJs());

        assertEquals("OK", bridge.openWifiJs());
        // getNextStartedActivity pops the intent it returns, so each such check sees only the
        // screen the preceding call started.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theLogReachesGetLog() {
        bridge.logJs("inventario chiuso");
        assertTrue(bridge.getLogJs().contains("Logjs: inventario chiuso"));
    }

    @Test
    public void discoveredDevicesReachThePageWhenDiscoveryEnds() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        bridge.scanDevicesJs();
        assertTrue(adapter.isDiscovering());
        for (String mac : new String[]{"00:11:22:33:44:55", "00:11:22:33:44:66"}) {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            // substring(15) keeps the MAC's last two digits: 00:11:22:33:44:55 gives Stampante 55.
            shadowOf(device).setName("Stampante " + mac.substring(15));
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // Only the end of discovery sends the list to the page. Each device appears as its name,
        // five hashes and its MAC, the devices are joined by semicolons, and the whole list is
        // passed in a call to aggiornaDevices.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertEquals("javascript: aggiornaDevices('Stampante 55#####00:11:22:33:44:55;Stampante 66#####00:11:22:33:44:66')",
                shadowOf(page).getLastLoadedUrl());

        bridge.stopScanDevicesJs();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void soundsPlay() {
        bridge.playOkJs();
        bridge.playErroreJs();
        ShadowLooper.idleMainLooper();
        // mpOk and mpError are static, so they outlive the activity that made them.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(TsStoresMobileActivity.mpOk).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(TsStoresMobileActivity.mpError).getState());

        // the app is closed and opened again in the same process
        MediaPlayer ok = TsStoresMobileActivity.mpOk;
        controller.pause().stop().destroy();
        bridge = Launch.bridge(Launch.start().get());
        // The saved player must reach END once the first activity is destroyed. Meanwhile the
        // second launch puts a new player in the static field, and that new player plays.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ok).getState());
        bridge.playOkJs();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(TsStoresMobileActivity.mpOk).getState());
    }

    @Test
    public void titlePageInfoAndDateScreens() {
        bridge.aggiornaTitoloJs("Inventario");
        assertEquals("Inventario", activity.getTitle());

        page.loadUrl("javascript: barcodeLetto('A','1')");
        // Because a javascript: URL was loaded first, this check proves that refreshMasterJs
        // loaded first.html again.
        assertEquals("OK", bridge.refreshMasterJs());
        assertEquals("file:///android_asset/first.html", shadowOf(page).getLastLoadedUrl());

        // 35 is the API level Robolectric runs this test at, so this check follows that level.
        assertTrue(bridge.getInfoJs().contains("<br>VERSION.SDK.NUMBER : 35<br>MODEL-PRODUCT : "));

        assertEquals("OK", bridge.openDataSettingJs());
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        bridge.setSystemDateJs();
        // Since the first intent was popped, this check sees the one setSystemDateJs started,
        // which opens the same date screen.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Counts the input method pickers shown, which the host does not record. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        /**
         * Static so the test can read it without the shadow instance; the test zeroes it when it
         * starts.
         */
        static int shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown++;
        }
    }

    @Test
    @Config(shadows = PickerShadow.class)
    public void theInputMethodPickerShowsOnlyWithAHardKeyboardExposed() {
        PickerShadow.shown = 0;
        Configuration configuration = activity.getResources().getConfiguration();
        // The field is changed on the configuration the resources hand out, which the bridge is
        // expected to consult on each call.
        configuration.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        bridge.hideKeyboardJs();
        bridge.showKeyboardJs();
        assertEquals(0, PickerShadow.shown);

        configuration.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        bridge.hideKeyboardJs();
        bridge.showKeyboardJs();
        // With a hard keyboard exposed, hide and show each open the picker once, giving 2; with
        // the keyboard hidden, neither call opens it.
        assertEquals(2, PickerShadow.shown);
    }

    @Test
    public void refusedLocationLimitsTheFunctionality() {
        // The location request is made during launch; answering it with a denial must bring up the
        // 'Functionality limited' dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Functionality limited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
