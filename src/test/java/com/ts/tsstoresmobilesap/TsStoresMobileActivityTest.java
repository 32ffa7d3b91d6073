/*
 * Checks what one launch leaves behind. first.html must be loaded in the WebView, and that asset
 * must define the two functions the activity calls back into. The jsinterface object must be
 * registered, and broadcasts to the scanner service must create the tsstoresmobilesap profile and
 * point its intent output at the app's own scan action. Every broadcast sent during launch must
 * carry that service's API action.
 */
package com.ts.tsstoresmobilesap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TsStoresMobileActivityTest {

    @Test
    public void startLoadsThePageRegistersTheBridgeAndCreatesTheDataWedgeProfile() throws Exception {
        // Runs AsyncTask work inline so any broadcasts it sends are recorded by the time the list
        // is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TsStoresMobileActivity activity = Launch.start().get();
        WebView page = activity.findViewById(R.id.wvMaster);

        assertEquals("file:///android_asset/first.html", shadowOf(page).getLastLoadedUrl());
        String html = IOUtils.toString(activity.getAssets().open("first.html"), "UTF-8");
        assertTrue(html.contains("function barcodeLetto(tipo, barcode)"));
        assertTrue(html.contains("function aggiornaDevices(devices)"));
        assertNotNull(shadowOf(page).getJavascriptInterface("jsinterface"));

        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        boolean created = false;
        boolean intentOutput = false;
        for (Intent intent : sent) {
            assertEquals("com.symbol.datawedge.api.ACTION", intent.getAction());
            // The flags are OR-ed across all broadcasts, so profile creation and configuration may
            // come in any order or in separate intents.
            created |= "tsstoresmobilesap".equals(intent.getStringExtra("com.symbol.datawedge.api.CREATE_PROFILE"));
            Bundle config = intent.getBundleExtra("com.symbol.datawedge.api.SET_CONFIG");
            if (config != null) {
                // Any SET_CONFIG bundle sent at launch must hold PLUGIN_CONFIG with PARAM_LIST;
                // otherwise this line throws.
                Bundle output = config.getBundle("PLUGIN_CONFIG").getBundle("PARAM_LIST");
                intentOutput |= activity.getString(R.string.activity_intent_filter_action).equals(output.getString("intent_action"));
            }
        }
        assertTrue(created);
        assertTrue(intentOutput);
    }
}
