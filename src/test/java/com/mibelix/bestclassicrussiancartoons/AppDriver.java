package com.mibelix.bestclassicrussiancartoons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mibelix.bestclassicrussiancartoons.utils.Helpers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import standin.YouTubeDataApi;

/**
 * Runs the app as its launcher starts it, against the YouTube Data API stand-in, and opens each
 * screen from the intent that the app itself starts.
 */
final class AppDriver {

    private static YouTubeDataApi api;

    private AppDriver() {
    }

    /** Serves this channel file on the loopback address and points the app at it. */
    static void serve(File channel) throws IOException {
        if (api != null)
            api.stop();
        api = new YouTubeDataApi(channel);
        Helpers.apiBaseUrl = api.start();
    }

    /** Starts the activity that the manifest names for the launcher. */
    static BestRussianCartoonsActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return open(BestRussianCartoonsActivity.class, launcher);
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the activity starts another. */
    static Intent awaitNext(Activity from) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) == null) {
            assertTrue("no activity started", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return next;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
