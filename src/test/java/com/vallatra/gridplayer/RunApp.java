/*
 * Runs the app from a command line by driving MainActivity and then play through their real entry
 * points, in the order setup, permission answer, scan, tap. State passes between them through the
 * static alsongs list, play's static labels and the intent that MainActivity starts.
 */
package com.vallatra.gridplayer;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The start command (see README): Robolectric plays the phone, and this class plays the phone's
 * part and no more. It links the folder -Dvideos into the emulated external storage, starts
 * MainActivity, grants its permission request as a user would, lets the scan finish and prints
 * each row of the list. With -Dpick=N it taps row N, opens the player from the intent the app
 * started and prints the player's title and length labels. As a device's media framework would,
 * it reads each listed video's length from the file's mp4 header (isoparser) for
 * ShadowMediaMetadataRetriever.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Uses the absolute form so the link target does not depend on the working directory; if
        // the videos property is unset, new File(null) throws NullPointerException.
        File videos = new File(System.getProperty("videos")).getAbsoluteFile();
        // The link keeps the folder's own name under external storage, and the scan then finds the
        // files through it.
        Files.createSymbolicLink(new File(Environment.getExternalStorageDirectory(), videos.getName()).toPath(),
                videos.toPath());
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants exactly the permissions that were requested, then answers with the same request
        // code, as the system would after a user approves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        MainActivityTest.finishScan(background);

        ListView list = activity.findViewById(R.id.songlist);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(((TextView) list.getAdapter().getView(i, null, list)).getText());
        }
        if (System.getProperty("pick") == null) {
            return;
        }
        // Lengths are registered after the scan, because only then is alsongs filled, and before
        // the player opens and reads them.
        for (Model video : MainActivity.alsongs) {
            try (IsoFile file = new IsoFile(video.getName())) {
                MovieHeaderBox header = file.getMovieBox().getMovieHeaderBox();
                ShadowMediaMetadataRetriever.addMetadata(video.getName(), METADATA_KEY_DURATION,
                        String.valueOf(header.getDuration() * 1000 / header.getTimescale()));
            }
        }
        // A non-numeric pick throws NumberFormatException.
        int pick = Integer.parseInt(System.getProperty("pick"));
        list.performItemClick(null, pick, pick);
        // Opens play from the intent the tap started, so the player receives the same pos and file
        // extras a device would pass.
        Robolectric.buildActivity(play.class, shadowOf(activity).getNextStartedActivity()).setup();
        System.out.println(play.title1.getText());
        System.out.println(play.finish.getText());
    }
}
