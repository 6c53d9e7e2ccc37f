/*
 * Runs a DownloadTask synchronously for four link forms and checks three things: the status it
 * records, the URL it keeps and the messages it posts through the callback's handler. Links
 * starting with http or https, upper case included, expect status 1, a local path ending in .APK
 * expects 3, and a market link expects 2.
 */
package com.quarelix.nativesdk.download;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    @Test
    public void classifiesLinkAndPostsMessageOne() {
        String[][] cases = {
                {"http://127.0.0.1/app", "1"},
                {"HTTPS://127.0.0.1/app.apk", "1"},
                {"/sdcard/Download/App.APK", "3"},
                {"market://details?id=x", "2"},
        };
        for (String[] c : cases) {
            List<Integer> messages = new ArrayList<>();
            DownloadCallback callback = new DownloadCallback();
            // Each case builds its own list and handler, so messages from one case cannot count
            // toward the next; the handler records only msg.what.
            callback.handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));

            new DownloadTask(callback, RuntimeEnvironment.getApplication(), c[0]).run();
            // Messages posted to the main looper run only once it is idled, so this call must come
            // before the list is checked.
            ShadowLooper.idleMainLooper();

            assertEquals(c[0], Integer.parseInt(c[1]), callback.state.getStatus());
            assertEquals(c[0], callback.state.getUrl());
            // Exactly one message must arrive, with what equal to 1.
            assertEquals(c[0], List.of(1), messages);
        }
    }
}
