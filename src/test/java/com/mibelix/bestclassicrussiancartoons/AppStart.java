package com.mibelix.bestclassicrussiancartoons;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListAdapter;

import com.mibelix.bestclassicrussiancartoons.ui.widget.PlaylistsDetailsListActivity;
import com.mibelix.bestclassicrussiancartoons.utils.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start here: runs the launcher activity under Robolectric against the YouTube Data API
 * stand-in serving the channel file given as -Dchannel, waits for the playlists screen and prints
 * it. The database is kept in target/app-data between starts, as on a device; screens are saved
 * as PNG files in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        File kept = new File("target/app-data/data.db");
        File database = RuntimeEnvironment.getApplication().getDatabasePath("data.db");
        if (kept.isFile())
            Files.copy(kept.toPath(), database.toPath(), StandardCopyOption.REPLACE_EXISTING);
        AppDriver.serve(new File(System.getProperty("channel", AppDriver.SAMPLE_CHANNEL.getPath())));

        BestRussianCartoonsActivity welcome = AppDriver.launch();
        save(welcome, "welcome");
        PlaylistsDetailsListActivity playlists =
                AppDriver.open(PlaylistsDetailsListActivity.class, AppDriver.awaitNext(welcome));
        save(playlists, "playlists");

        System.out.println("Playlists screen:");
        ListAdapter rows = Helpers.playlistsList.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, Helpers.playlistsList);
            System.out.println("  " + AppDriver.text(row, R.id.playlistNameTextView) + " | " + AppDriver.text(row, R.id.playlistSizeTextView));
        }
        kept.getParentFile().mkdirs();
        Files.copy(database.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void save(Activity screen, String name) throws IOException {
        new File("target/screens").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            AppDriver.settle(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screens/" + name + ".png");
    }
}
