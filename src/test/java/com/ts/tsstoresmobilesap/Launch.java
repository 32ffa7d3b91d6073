/*
 * Builds the activity the other tests use and hands out its page bridge. Its own test prints the
 * launched title and page URL, then replays bridge calls from the file named by the calls
 * property. bridge only works on an activity that start has set up, since it reads the interface
 * the activity registered on its WebView. Each replayed call is resolved by reflection and run,
 * then the main looper is idled, and the call is printed with its result and any new page URL.
 */
package com.ts.tsstoresmobilesap;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs TsStoresMobileActivity in Robolectric as Android launches it
 * (mvn -q test -Dtest=Launch), then, with -Dcalls=FILE, calls the page's bridge:
 * one line a call, the bridge method's name and its arguments separated by tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The host's part: the device's decoder knows the app's sounds. */
    static ActivityController<TsStoresMobileActivity> start() {
        // Every media source reports a 200 ms duration and no preparation delay, so the app's
        // players prepare and start without real sound files.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        return Robolectric.buildActivity(TsStoresMobileActivity.class).setup();
    }

    /** The object that the activity registers for the page as "jsinterface". */
    static TsStoresMobileActivity.JavaScriptInterface bridge(TsStoresMobileActivity activity) {
        WebView page = activity.findViewById(R.id.wvMaster);
        return (TsStoresMobileActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("jsinterface");
    }

    @Test
    public void launch() throws Exception {
        TsStoresMobileActivity activity = start().get();
        WebView page = activity.findViewById(R.id.wvMaster);
        System.out.println("title: " + activity.getTitle());
        String url = shadowOf(page).getLastLoadedUrl();
        System.out.println("page: " + url);

        String calls = System.getProperty("calls");
        if (calls == null)
            return;
        Object bridge = bridge(activity);
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            if (line.isEmpty())
                continue;
            // The -1 limit keeps trailing empty fields: 'logJs\t' passes one empty string
            // argument.
            String[] words = line.split("\t", -1);
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            Method method = find(bridge, words[0], args.length);
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i]) : args[i];
            method.setAccessible(true);
            Object result = method.invoke(bridge, values);
            ShadowLooper.idleMainLooper();
            System.out.println("> " + words[0] + Arrays.toString(args)
                    + (method.getReturnType() == void.class ? "" : " = " + result));
            if (!Objects.equals(url, shadowOf(page).getLastLoadedUrl())) {
                url = shadowOf(page).getLastLoadedUrl();
                System.out.println("  page: " + url);
            }
        }
    }

    /**
     * Searches only methods declared on the bridge's own class and returns the first with that
     * name and argument count, so overloads with equal counts are not told apart.
     */
    private static Method find(Object bridge, String name, int arguments) {
        for (Method method : bridge.getClass().getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterCount() == arguments)
                return method;
        throw new IllegalArgumentException("no bridge method " + name + " with " + arguments + " arguments");
    }
}
