/*
 * Drives MainActivity under Robolectric against a fixed tree of files on emulated external
 * storage, with AsyncTask work held on a paused executor. Each test starts the activity, runs the
 * queued scan through finishScan, then checks rows, the static alsongs list or the started intent.
 * Because alsongs is static, setUp empties it before anything else.
 */
package com.vallatra.gridplayer;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

/** The list screen: start, permission answer, the scan and its rules, opening a video. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Queues the scan's background work instead of running it, so a test can look at state before
     * the scan ends, as the dialog test does.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private File root;

    @Before
    public void setUp() throws IOException {
        // The list is static and outlives each activity, so without clearing it entries from an
        // earlier test would be counted.
        MainActivity.alsongs.clear();
        ShadowPausedAsyncTask.overrideExecutor(background);
        root = Environment.getExternalStorageDirectory();
        // Only a.mp4, z/y/b.mp4 and b/c.mp4 are expected in the list; the others exercise a
        // non-video extension, an upper-case MP4, a dot folder, the Android folder and a folder
        // whose name merely begins with Android.
        for (String name : new String[] {"b/c.mp4", "a.mp4", "z/y/b.mp4", "notes.txt", "d.MP4",
                ".hidden/e.mp4", "Android/data/f.mp4", "Androidx/g.mp4"}) {
            File file = new File(root, name);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    /**
     * Runs the queued background scan, then idles the main looper so the result posted back to the
     * UI thread is applied; PlayTest and RunApp reuse this.
     */
    static void finishScan(PausedExecutorService background) {
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads the text the adapter renders at each position, which is the file name rather than the
     * path.
     */
    private static String[] rows(ListView list) {
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
        }
        return rows;
    }

    @Test
    public void startAsksForPermissionsWithTheCustomActionBar() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(activity.getSupportActionBar().getCustomView());
        // The request asks for both permissions with request code 1; the second half shows that
        // holding only READ_PHONE_STATE is not enough to skip the request.
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        MainActivity phoneOnly = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(shadowOf(phoneOnly).getLastRequestedPermission());
    }

    @Test
    public void grantedAnswerScansAndRefusalLeavesTheListEmpty() {
        MainActivity refused = Robolectric.setupActivity(MainActivity.class);
        // Calls the permission callback directly, as the system would; after a denial, running
        // whatever is queued still leaves the list empty.
        refused.onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        finishScan(background);
        assertEquals(0, ((ListView) refused.findViewById(R.id.songlist)).getCount());

        MainActivity granted = Robolectric.setupActivity(MainActivity.class);
        granted.onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        finishScan(background);
        assertEquals(3, ((ListView) granted.findViewById(R.id.songlist)).getCount());
    }

    @Test
    public void heldPermissionListsVideosSortedByNameUnderTheDialog() {
        // With both permissions held before start, the scan runs without any permission answer,
        // and the progress dialog stays showing until finishScan completes it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Listing Your Videos", shadowOf(dialog).getTitle());
        assertTrue(dialog.isShowing());

        finishScan(background);
        assertFalse(dialog.isShowing());
        assertArrayEquals(new String[] {"a.mp4", "b.mp4", "c.mp4"},
                rows((ListView) activity.findViewById(R.id.songlist)));
        // Rows sort by file name, not by path, so index 1 is b.mp4 from z/y, and its name field
        // holds that file's absolute path.
        assertEquals(new File(root, "z/y/b.mp4").getAbsolutePath(), MainActivity.alsongs.get(1).getName());
    }

    @Test
    public void aSecondScanWhileTheListIsFilledAddsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        finishScan(background);
        // Recreation starts the activity again while alsongs still holds three entries; the count
        // stays three, so the second scan adds no duplicates.
        controller.recreate();
        finishScan(background);
        assertEquals(3, MainActivity.alsongs.size());
        assertEquals(3, ((ListView) controller.get().findViewById(R.id.songlist)).getCount());
    }

    @Test
    public void tappingARowOpensThePlayerOnThatVideo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        finishScan(background);
        ListView list = activity.findViewById(R.id.songlist);
        // Position 2 is c.mp4 from b/c.mp4; the intent must carry its absolute path as file and
        // the position as pos.
        list.performItemClick(null, 2, 2);

        Intent go = shadowOf(activity).getNextStartedActivity();
        assertEquals(play.class.getName(), go.getComponent().getClassName());
        assertEquals(new File(root, "b/c.mp4").getAbsolutePath(), go.getStringExtra("file"));
        assertEquals(2, go.getIntExtra("pos", -1));
    }
}
