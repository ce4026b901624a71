package com.mibelix.bestclassicrussiancartoons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibelix.bestclassicrussiancartoons.domain.Video;
import com.mibelix.bestclassicrussiancartoons.ui.widget.PlaylistsDetailsListActivity;
import com.mibelix.bestclassicrussiancartoons.utils.Helpers;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.YouTubeDataApi;

/**
 * Runs the app as its launcher starts it, against the YouTube Data API stand-in, and opens each
 * screen from the intent that the app itself starts.
 */
public final class AppDriver {

    public static final File SAMPLE_CHANNEL = new File("stubs/youtube/channel.json");
    private static YouTubeDataApi api;

    private AppDriver() {
    }

    /** Serves this channel file on the loopback address and points the app at it. */
    public static void serve(File channel) throws IOException {
        if (api != null)
            api.stop();
        api = new YouTubeDataApi(channel);
        Helpers.apiBaseUrl = api.start();
    }

    /** Starts the activity that the manifest names for the launcher, on a phone with an accelerometer. */
    public static BestRussianCartoonsActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return open(BestRussianCartoonsActivity.class, launcher);
    }

    /** Serves the sample channel, starts the app and opens the playlists screen it starts. */
    public static ActivityController<PlaylistsDetailsListActivity> playlistsScreen() throws IOException {
        serve(SAMPLE_CHANNEL);
        return controller(PlaylistsDetailsListActivity.class, awaitNext(launch()));
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return controller(screen, intent).get();
    }

    public static <T extends Activity> ActivityController<T> controller(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The titles of the cartoons that a list shows. */
    public static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((Video) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    /** The text of a row's view. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lets a second of the clock pass and draws the screen twice, as frames would on a device. */
    public static Bitmap settle(Activity screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = screen.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(frame));
        decor.draw(new Canvas(frame));
        return frame;
    }

    /** The options menu that the screen's action bar shows. */
    public static Menu menu(View view) {
        if (view instanceof ActionMenuView)
            return ((ActionMenuView) view).getMenu();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = menu(((ViewGroup) view).getChildAt(i));
            if (menu != null)
                return menu;
        }
        return null;
    }

    /** The next activity that this one has started, once the main looper gets there. */
    public static Intent awaitNext(Activity from) {
        Intent[] next = new Intent[1];
        await("an activity started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper, 100 ms of its clock at a time, while the app's threads work. */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static SQLiteDatabase database() {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("data.db").getPath();
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public static void execute(String sql) {
        SQLiteDatabase db = database();
        db.execSQL(sql);
        db.close();
    }

    /** Sends one accelerometer reading a magnitude, along z, to the listeners registered. */
    public static void accelerate(float... magnitudes) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float z : magnitudes)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, z}).build());
    }

    /** The first column of a query on the app's database, as text. */
    public static List<String> column(String sql) {
        SQLiteDatabase db = database();
        List<String> values = new ArrayList<String>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext())
                values.add(cursor.getString(0));
        }
        db.close();
        return values;
    }

    /** A copy of the sample channel, with its images, for a test to edit through write. */
    public static File channelCopy(File folder) throws IOException {
        new File(folder, "thumbs").mkdirs();
        for (String image : new String[] {"thumbs/playlist.png", "thumbs/cartoon.png"})
            Files.copy(new File(SAMPLE_CHANNEL.getParentFile(), image).toPath(), new File(folder, image).toPath());
        File copy = new File(folder, "channel.json");
        Files.copy(SAMPLE_CHANNEL.toPath(), copy.toPath());
        return copy;
    }

    public static JSONObject read(File channel) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(channel.toPath()), StandardCharsets.UTF_8));
    }

    public static void write(File channel, JSONObject content) throws IOException {
        Files.write(channel.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
    }
}
