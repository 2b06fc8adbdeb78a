/*
 * Exercises the play activity along the route a user takes: three empty videos get metadata
 * lengths, MainActivity scans them, row 1 is tapped, and the intent that tap started builds the
 * player. Controls are reached through play's static fields (myVideoView, sb, sbvideo, title1,
 * start, finish), which remain readable after destroy. The shadow VideoView's duration is set to
 * 60000 ms, separate from the metadata lengths, so seeking and clamping use 60000 while the length
 * label shows the metadata value.
 */
package com.vallatra.gridplayer;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** The player, opened on row 1 of three listed videos as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * Metadata durations in milliseconds for a, b and c; 3725000 is 1 h 2 min 5 s, which the label
     * renders as 01 :02 : 05.
     */
    private static final String[] LENGTHS = {"65000", "3725000", "7000"};
    private ActivityController<play> controller;
    private play player;
    private AudioManager am;

    @Before
    public void setUp() throws IOException {
        MainActivity.alsongs.clear();
        // A fresh paused executor for each test, handed to finishScan so the scan completes before
        // the row is tapped.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        for (int i = 0; i < 3; i++) {
            // The names v0/a.mp4, v1/b.mp4 and v2/c.mp4 sort as a, b, c, so list index i matches
            // LENGTHS[i].
            File video = new File(Environment.getExternalStorageDirectory(), "v" + i + "/" + (char) ('a' + i) + ".mp4");
            video.getParentFile().mkdirs();
            video.createNewFile();
            // Keyed by absolute path, the same string Model.getName holds, so the player's length
            // lookup finds it.
            ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), METADATA_KEY_DURATION, LENGTHS[i]);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        MainActivity list = Robolectric.setupActivity(MainActivity.class);
        MainActivityTest.finishScan(background);
        ((ListView) list.findViewById(R.id.songlist)).performItemClick(null, 1, 1);
        // Builds play from the intent MainActivity actually started, not from one assembled by
        // hand.
        controller = Robolectric.buildActivity(play.class, shadowOf(list).getNextStartedActivity()).setup();
        player = controller.get();
        am = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // Seeks and the progress bar use this 60000 ms, not the 3725000 ms from the metadata.
        shadowOf(play.myVideoView).setDuration(60000);
    }

    private void click(int id) {
        player.findViewById(id).performClick();
    }

    /**
     * Two down-up pairs 120 ms apart, each 50 ms long, fall within the platform's double-tap
     * timeout, so the view's GestureDetector reports a double tap.
     */
    private static void doubleTap(View view) {
        long at = SystemClock.uptimeMillis();
        for (long down : new long[] {at, at + 120}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
    }

    /**
     * Checks the three things that change when a video loads: the path given to the VideoView, the
     * title label and the length label.
     */
    private void assertShowing(int i, String title, String length) {
        assertEquals(MainActivity.alsongs.get(i).getName(), shadowOf(play.myVideoView).getVideoPath());
        assertEquals(title, play.title1.getText().toString());
        assertEquals(length, play.finish.getText().toString());
    }

    @Test
    public void opensTheTappedVideoWithItsTitleLengthAndVolume() {
        // The title is the index, then ": - ", then the file name; 3725000 ms reads as 01 :02 :
        // 05.
        assertShowing(1, "1: - b.mp4", "01 :02 : 05");
        assertTrue(play.myVideoView.isPlaying());
        // The volume bar spans the music stream's range and starts at its current level.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), play.sb.getMax());
        assertEquals(am.getStreamVolume(AudioManager.STREAM_MUSIC), play.sb.getProgress());

        // Here the intent carries only pos and the duration is null: the player takes the path
        // from alsongs by position, and the length label shows all zeros.
        ShadowMediaMetadataRetriever.addMetadata(MainActivity.alsongs.get(2).getName(), METADATA_KEY_DURATION, null);
        Robolectric.buildActivity(play.class, new Intent().putExtra("pos", 2)).setup();
        assertShowing(2, "2: - c.mp4", "00 :00 : 00");
    }

    @Test
    public void progressFollowsThePositionAndDraggingSeeks() {
        // Firing the prepared callback sets the progress bar's max to the 60000 ms view duration.
        shadowOf(play.myVideoView).getOnPreparedListener().onPrepared(null);
        assertEquals(60000, play.sbvideo.getMax());
        play.myVideoView.seekTo(5000);
        // One second of main-looper time lets the periodic update copy the position, 5000, into
        // the bar and into the start label.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5000, play.sbvideo.getProgress());
        assertEquals("00 :00 : 05", play.start.getText().toString());

        // A user-driven change to 30000 seeks the view to that position.
        shadowOf(play.sbvideo).getOnSeekBarChangeListener().onProgressChanged(play.sbvideo, 30000, true);
        assertEquals(30000, play.myVideoView.getCurrentPosition());
    }

    @Test
    public void volumeBarKeysAndMute() {
        // Moving the bar sets the stream volume directly and shows the new level in a toast.
        play.sb.setProgress(3);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("3", ShadowToast.getTextOfLatestToast());
        // The volume keys step the level by one and return true, which consumes the key.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Mute sets both the volume and the bar to 0 and switches the button background to the
        // mute drawable.
        click(R.id.mute);
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, play.sb.getProgress());
        assertEquals("mute", ShadowToast.getTextOfLatestToast());
        Button mute = player.findViewById(R.id.mute);
        assertEquals(R.drawable.mute, shadowOf(mute.getBackground()).getCreatedFromResId());
        click(R.id.mute);
        // Unmute restores 40% of the maximum using integer division: a maximum of 15 would give
        // 600 / 100 = 6.
        int restored = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100;
        assertEquals(restored, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(restored, play.sb.getProgress());
        assertEquals(R.drawable.vol, shadowOf(mute.getBackground()).getCreatedFromResId());
    }

    @Test
    public void backAndNextStopAtTheEndsWithAToast() {
        // Next moves from index 1 to 2; at the last index it only shows a toast and keeps the same
        // video.
        click(R.id.next);
        assertShowing(2, "2: - c.mp4", "00 :00 : 07");
        click(R.id.next);
        assertEquals("you are on Last Song Click Back for more", ShadowToast.getTextOfLatestToast());
        assertShowing(2, "2: - c.mp4", "00 :00 : 07");
        click(R.id.back);
        // Two backs reach index 0 and playback starts there; a third back only shows a toast.
        click(R.id.back);
        assertShowing(0, "0: - a.mp4", "00 :01 : 05");
        assertTrue(play.myVideoView.isPlaying());
        click(R.id.back);
        assertEquals("you are on Frist Song Click Next for more", ShadowToast.getTextOfLatestToast());
        assertShowing(0, "0: - a.mp4", "00 :01 : 05");
    }

    @Test
    public void completionPlaysTheNextVideoUntilTheLast() {
        // Completion advances the way next does, from 1 to 2; at the last index a second
        // completion leaves video 2 loaded.
        shadowOf(play.myVideoView).getOnCompletionListener().onCompletion(null);
        assertShowing(2, "2: - c.mp4", "00 :00 : 07");
        shadowOf(play.myVideoView).getOnCompletionListener().onCompletion(null);
        assertShowing(2, "2: - c.mp4", "00 :00 : 07");
    }

    @Test
    public void playButtonAndHeadsetKeyPauseAndResume() {
        // Pausing and resuming with the button keeps the position, and the button label toggles
        // between Play and pause.
        play.myVideoView.seekTo(7000);
        click(R.id.play);
        assertFalse(play.myVideoView.isPlaying());
        assertEquals("Play", ((Button) player.findViewById(R.id.play)).getText().toString());
        click(R.id.play);
        assertTrue(play.myVideoView.isPlaying());
        assertEquals(7000, play.myVideoView.getCurrentPosition());
        assertEquals("pause", ((Button) player.findViewById(R.id.play)).getText().toString());

        play.myVideoView.seekTo(9000);
        // The headset hook key toggles the same play state and returns true.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, null));
        assertFalse(play.myVideoView.isPlaying());
        click(R.id.play);
        assertEquals(9000, play.myVideoView.getCurrentPosition());
        player.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, null);
        assertFalse(play.myVideoView.isPlaying());
        player.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, null);
        assertTrue(play.myVideoView.isPlaying());
    }

    @Test
    public void touchTogglesTheControlsAndTheTimerHidesThem() {
        // The touch view toggles both of these views together between visible and gone.
        View controls = player.findViewById(R.id.listmain), title = player.findViewById(R.id.title2);
        click(R.id.touch);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());
        click(R.id.touch);
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.GONE, title.getVisibility());
        click(R.id.touch);
        // After a tap shows them, ten seconds of main-looper time let the hide timer run, so both
        // end up gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.GONE, title.getVisibility());
    }

    @Test
    public void doubleTapsSkipTenSecondsClampedToTheLength() {
        // bntford adds 10000 ms and btnbvd subtracts 10000 ms; from 55000, adding gives 65000,
        // which is clamped to the 60000 view duration.
        play.myVideoView.seekTo(20000);
        doubleTap(player.findViewById(R.id.bntford));
        assertEquals(30000, play.myVideoView.getCurrentPosition());
        doubleTap(player.findViewById(R.id.btnbvd));
        assertEquals(20000, play.myVideoView.getCurrentPosition());
        play.myVideoView.seekTo(55000);
        doubleTap(player.findViewById(R.id.bntford));
        assertEquals(60000, play.myVideoView.getCurrentPosition());
    }

    @Test
    public void shareOffersTheVideoToOtherApps() throws IOException {
        // Share wraps an ACTION_SEND of type video/mp4 in a chooser; the stream is a content URI
        // that the resolver can open, not a file path.
        click(R.id.share);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share video using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertNotNull(player.getContentResolver().openInputStream(stream));
    }

    @Test
    public void callsPauseAndIdleResumes() {
        TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook pause playback, and idle resumes it, through the phone-state
        // listener.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(play.myVideoView.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(play.myVideoView.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(play.myVideoView.isPlaying());

        // After destroy, an idle call state no longer resumes playback, which shows the listener
        // stops acting on teardown.
        controller.pause().stop().destroy();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(play.myVideoView.isPlaying());
    }

    @Test
    public void unpluggingTheHeadsetPauses() {
        player.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Broadcasts are delivered through the main looper, so it must be idled before checking;
        // state 1 leaves playback running.
        shadowOf(getMainLooper()).idle();
        assertTrue(play.myVideoView.isPlaying());
        player.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(getMainLooper()).idle();
        assertFalse(play.myVideoView.isPlaying());

        // After destroy, a restarted view is not paused by state 0, so the receiver no longer
        // reacts once the activity is gone.
        controller.pause().stop().destroy();
        play.myVideoView.start();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(getMainLooper()).idle();
        assertTrue(play.myVideoView.isPlaying());
    }

    @Test
    public void aRecreatedPlayerResumesWhereItWas() {
        // Recreation resumes at the saved 42000 ms position and fills the length label again.
        play.myVideoView.seekTo(42000);
        controller.recreate();
        assertTrue(play.myVideoView.isPlaying());
        assertEquals(42000, play.myVideoView.getCurrentPosition());
        assertEquals("01 :02 : 05", play.finish.getText().toString());
    }
}
