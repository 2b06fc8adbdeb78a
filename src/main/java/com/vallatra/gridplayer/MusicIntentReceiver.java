/*
 * Pauses the shared static player view when a headset-plug broadcast reports state 0; the -1
 * default keeps a broadcast without the extra from pausing it.
 */
package com.vallatra.gridplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by play for ACTION_HEADSET_PLUG: unplugging the headset (state 0) pauses the video.
 */
public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("state", -1) == 0) {
            play.myVideoView.pause();
        }
    }
}
