/*
 * Plays entries of MainActivity.alsongs full screen, starting from the index passed in the pos
 * extra. The field i selects the current entry. The back and next buttons and the completion
 * callback move i, then reload the video path, the duration label and the title. A runnable
 * reposts itself each second while the video plays to move the progress bar and the elapsed-time
 * label. Volume is driven through a slider whose range matches the music stream. A phone-state
 * listener pauses playback on ringing or active calls and resumes it on idle. This listener and a
 * headset-plug receiver are registered in onCreate and removed in onDestroy.
 */
package com.vallatra.gridplayer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;

public class play extends AppCompatActivity implements MediaPlayer.OnCompletionListener,  View.OnClickListener {
    public static VideoView myVideoView ;
    AudioManager am  ;
    Button back,next,mute,vol,share,playButton,full;
    MyView  btnford, btnbvd;
    public static   TextView title1,finish, start;
    public static SeekBar sbvideo;
    ArrayList<String> song=new ArrayList<String>();
    /**
     * Index into MainActivity.alsongs of the video currently loaded.
     */
    int i;
    Toast m_currentToast;
    public static SeekBar sb;
    LinearLayout title2,listmain;
    Button touch ;
    /**
     * Position in milliseconds, recorded only when the play button pauses the video.
     */
    private int position = 0;
    int Volume = 0;
    MusicIntentReceiver myReceiver;
    PhoneStateListener phoneStateListener;

    /**
     * Seek steps for the double-tap overlays, in milliseconds: 10000 ms is 10 seconds.
     */
    private int seekForwardTime = 10000;
    private int seekBackwardTime = 10000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        sbvideo=(SeekBar) findViewById(R.id.sbvideo);
        sb=(SeekBar) findViewById(R.id.seekBar);
        btnford = (MyView) findViewById(R.id.bntford);
        btnbvd = (MyView) findViewById(R.id.btnbvd);
        start = (TextView) findViewById(R.id.start);
        finish = (TextView) findViewById(R.id.finish);


        am =(AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The slider runs from 0 to the stream's maximum, so its progress value is the volume
        // index itself.
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        sb.setMax(maxVolume);
        sb.setProgress(curVolume);


        Log.e("hlo",i+MainActivity.alsongs.get(i).getName());
        song=getIntent().getStringArrayListExtra("file");
        // Defaults to 0 when the intent carries no pos extra.
        i=getIntent().getIntExtra("pos",0);



        myVideoView = (VideoView) findViewById(R.id.myvideoview);
        back = (Button) findViewById(R.id.back);
        next= (Button) findViewById(R.id.next);
        mute= (Button) findViewById(R.id.mute);
        playButton= (Button) findViewById(R.id.play);
        share= (Button) findViewById(R.id.share);
        vol = (Button) findViewById(R.id.vol);
        touch = (Button)findViewById(R.id.touch);
         title2 = (LinearLayout) findViewById(R.id.title2);
        title1 = (TextView) findViewById(R.id.title1);
         listmain = (LinearLayout) findViewById(R.id.listmain);



        back.setOnClickListener(this);
        next.setOnClickListener(this);
        mute.setOnClickListener(this);
        playButton.setOnClickListener(this);
        touch.setOnClickListener(this);
        share.setOnClickListener(this);

        // Video ON COMPLETE LISTEN
        myVideoView.setOnCompletionListener(this);
        // The stored name is an absolute path, so it can be passed to the view unchanged.
        myVideoView.setVideoPath(MainActivity.alsongs.get(i).getName());

        myVideoView.requestFocus();
        title1.setText(i+": - "+MainActivity.alsongs.get(i).getFile().getName());

        vol.setSelected(true);
        finish.setSelected(true);
        start.setSelected(true);
        title1.setSelected(true);

        MediaMetadataRetriever retriever=new MediaMetadataRetriever();
        retriever.setDataSource(MainActivity.alsongs.get(i).getName());
        String time =retriever .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A missing duration becomes 0, which is shown as 00 :00 : 00.
        long millis=time == null ? 0 : Long.parseLong(time);

        long songtotal = millis / 1000;
        // Splits whole seconds into hours, minutes and seconds. For example, 3725000 ms gives 3725
        // s, then Hour 1, Minute (3725 - 3600) / 60 = 2 and Second 3725 - 3720 = 5, shown as 01
        // :02 : 05.
        long Hour = songtotal / 3600;
        long Minute = (songtotal - (Hour * 3600)) / 60;
        long Second = songtotal - ((Hour * 3600) + (Minute * 60));
        finish.setText(String.format("%02d :%02d : %02d", Hour, Minute, Second));



        sb.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {

                // This fires for programmatic setProgress calls too, so the volume keys and the
                // mute button also set the volume and show the toast through this method.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                Volume = progress;
                showToast(String.valueOf(progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }

        });

        // Video ON PREPARED LISTNER

        myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // With the maximum set to the duration in milliseconds, progress values are
                // playback positions in milliseconds.
                sbvideo.setMax(myVideoView.getDuration());
                sbvideo.postDelayed(onEverySecond, 1000);
            }
        });



        sbvideo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged
                                    (SeekBar seekBar, int progress, boolean fromUser) {
                // Without this guard, the periodic setProgress from the timer would feed back into
                // seekTo.
                if (fromUser == true) {
                    myVideoView.seekTo(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sb.postDelayed(onEverySecond, 1000);



        // Runs for 9,000,000 ms, or 2.5 hours, and ticks every 10 seconds. Each tick hides the
        // control bar and the title bar if either is showing, so shown controls disappear within
        // about 10 seconds.
        new CountDownTimer(9000000, 10000) {

            public void onTick(long millisUntilFinished) {

                if(listmain.getVisibility()==View.VISIBLE ||title2.getVisibility()==View.VISIBLE) {
                    listmain.setVisibility(View.GONE);
                    title2.setVisibility(View.GONE);
                }
            }

            public void onFinish() {
                // On finish, one more tick hides the controls.
                onTick(2);
            }
        }.start();



        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //Incoming call: Pause music
                    myVideoView.pause();
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    //Not in call: Play music
                    myVideoView.start();
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    //A call is dialing, active or on hold
                    myVideoView.pause();
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            // Call-state events start arriving only after this listen call; onDestroy passes
            // LISTEN_NONE to stop them.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }


        btnford.gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Jumps forward by seekForwardTime and clamps at the end. For example, at 55000 ms
                // in a 60000 ms video, 65000 exceeds the duration, so the seek goes to 60000.
                int x = myVideoView.getCurrentPosition();

                if (x + seekForwardTime <= myVideoView.getDuration()) {
                    myVideoView.seekTo(x + seekForwardTime);
                } else {
                    myVideoView.seekTo(myVideoView.getDuration());
                }

               return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        btnbvd.gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Steps back seekBackwardTime ms from the current position, clamped at 0.
                int x = myVideoView.getCurrentPosition();

                if (x - seekBackwardTime >= 0) {
                    myVideoView.seekTo(x - seekBackwardTime);
                } else {
                    myVideoView.seekTo(0);
                }

                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

        });

        myReceiver = new MusicIntentReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Headset-plug broadcasts go to this receiver until onDestroy unregisters it.
        registerReceiver(myReceiver, filter);

        myVideoView.start();
        // After a rotation, playback resumes at the position onSaveInstanceState kept.
        if (savedInstanceState != null && savedInstanceState.containsKey("pos")) {
            playVideoFromPos(savedInstanceState.getInt("pos"));
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // nothing to advance to after the last video
        if (i >= MainActivity.alsongs.size() - 1) {
            return;
        }
        // Moves to the next entry and repeats the same load steps as the next button: path,
        // duration label, title, then start.
        i++;

        myVideoView.setVideoPath(MainActivity.alsongs.get(i).getName());

        MediaMetadataRetriever retriever=new MediaMetadataRetriever();
        retriever.setDataSource(MainActivity.alsongs.get(i).getName());
        String time =retriever .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long millis=time == null ? 0 : Long.parseLong(time);

        long songtotal = millis / 1000;
        long Hour = songtotal / 3600;
        long Minute = (songtotal - (Hour * 3600)) / 60;
        long Second = songtotal - ((Hour * 3600) + (Minute * 60));
        finish.setText(String.format("%02d :%02d : %02d", Hour, Minute, Second));


        title1.setText(i+": - "+MainActivity.alsongs.get(i).getFile().getName());
        myVideoView.start();
    }


    /**
     * Seeks to pos in milliseconds, refreshes the duration label for entry i, and then starts
     * playback.
     */
    public void  playVideoFromPos(int pos)
    {
        myVideoView.seekTo(pos);

        MediaMetadataRetriever retriever=new MediaMetadataRetriever();
        retriever.setDataSource(MainActivity.alsongs.get(i).getName());
        String time =retriever .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long millis=time == null ? 0 : Long.parseLong(time);

        long songtotal = millis / 1000;
        long Hour = songtotal / 3600;
        long Minute = (songtotal - (Hour * 3600)) / 60;
        long Second = songtotal - ((Hour * 3600) + (Minute * 60));
        finish.setText(String.format("%02d :%02d : %02d", Hour, Minute, Second));

        myVideoView.start();

    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The key is written only while the video is playing. Otherwise onCreate finds no pos and
        // skips the seek.
        if (myVideoView.isPlaying()) {
            state.putInt("pos", myVideoView.getCurrentPosition());
        }
    }
    public void showToast(String msg) {
        // Cancels the previous toast so that rapid slider changes show only the latest value.
        if (m_currentToast != null) {
            m_currentToast.cancel();
        }
        m_currentToast = Toast.makeText(play.this, msg, Toast.LENGTH_SHORT);
        m_currentToast.setGravity (Gravity.CENTER_HORIZONTAL, 0, 0);
        m_currentToast.show();
    }


    /**
     * Copies the current position into the progress bar, then formats that value as the
     * elapsed-time label the same way as the duration. It reposts itself only while the video is
     * playing, so a pause ends the loop until the play button posts it again.
     */
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            if (sbvideo != null) {
                sbvideo.setProgress(myVideoView.getCurrentPosition());

                long millis = sbvideo.getProgress();

                long songtotal = millis / 1000;
                long Hour = songtotal / 3600;
                long Minute = (songtotal - (Hour * 3600)) / 60;
                long Second = songtotal - ((Hour * 3600) + (Minute * 60));



                start.setText(String.format("%02d :%02d : %02d", Hour, Minute, Second));
            }

            if (myVideoView.isPlaying()) {
                sbvideo.postDelayed(onEverySecond, 1000);
            }

        }
    };




    @Override
    public void onClick(View v) {
        if(v.equals(back))
        {
            // At the first entry, a message is shown and the index is left unchanged.
            if(i==0)
            {
                Toast.makeText(play.this,"you are on Frist Song Click Next for more",Toast.LENGTH_LONG).show();
            }
            else
            {
                i--;
                Log.e("hlo", "" + i);

                myVideoView.setVideoPath(MainActivity.alsongs.get(i).getName());


                MediaMetadataRetriever retriever=new MediaMetadataRetriever();
                retriever.setDataSource(MainActivity.alsongs.get(i).getName());
                String time =retriever .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long millis=time == null ? 0 : Long.parseLong(time);

                long songtotal = millis / 1000;
                long Hour = songtotal / 3600;
                long Minute = (songtotal - (Hour * 3600)) / 60;
                long Second = songtotal - ((Hour * 3600) + (Minute * 60));
                finish.setText(String.format("%02d :%02d : %02d", Hour, Minute, Second));

                title1.setText(i+": - "+MainActivity.alsongs.get(i).getFile().getName());
                myVideoView.start();
            }

        }
        if(v.equals(next))
        {


            // At the last entry, a message is shown and the index is left unchanged.
            if(i==MainActivity.alsongs.size()-1)
            {

                Toast.makeText(play.this,"you are on Last Song Click Back for more",Toast.LENGTH_LONG).show();
            }
            else
            {
                Log.e("hlo",""+i);
                i++;

                myVideoView.setVideoPath(MainActivity.alsongs.get(i).getName());
                MediaMetadataRetriever retriever=new MediaMetadataRetriever();
                retriever.setDataSource(MainActivity.alsongs.get(i).getName());
                String time =retriever .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long millis=time == null ? 0 : Long.parseLong(time);

                long songtotal = millis / 1000;
                long Hour = songtotal / 3600;
                long Minute = (songtotal - (Hour * 3600)) / 60;
                long Second = songtotal - ((Hour * 3600) + (Minute * 60));
                finish.setText(String.format("%02d :%02d : %02d", Hour, Minute, Second));

                title1.setText(i+": - "+MainActivity.alsongs.get(i).getFile().getName());


                myVideoView.start();
            }



        }
        else if(v.equals(mute))
        {
            // Toggles the volume. Any non-zero volume drops to 0; at 0 it is restored to 40% of
            // the maximum in integer arithmetic, so a maximum of 15 gives 15 * 40 / 100 = 6.
            // Setting the slider also triggers its listener, which applies the volume again and
            // shows the value.
            if(am.getStreamVolume(AudioManager.STREAM_MUSIC)!=0)
            {

                    am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    Volume=0;
                    mute.setBackgroundResource(R.drawable.mute);
                    sb.setProgress(0);
                    showToast("mute");
            }
            else
            {

                int volume_level= am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*40/100;
                mute.setBackgroundResource(R.drawable.vol);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);

                sb.setProgress(volume_level);
            }
        }
        else if(v.equals(touch))
        {
            // Hides both bars only when all seven controls are visible; any other state shows both
            // bars.
            if(mute.isShown()&&back.isShown()&&next.isShown()&&vol.isShown()&&start.isShown()&&sbvideo.isShown()&&finish.isShown())
            {
                listmain.setVisibility(View.GONE);
                title2.setVisibility(View.GONE);
            }
            else {
                listmain.setVisibility(View.VISIBLE);
                title2.setVisibility(View.VISIBLE);
            }
        }

        else if(v.equals(share))
        {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The authority is the package name plus .fileprovider, so it must match a
            // FileProvider declared under that name.
            Uri videoUri =FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", MainActivity.alsongs.get(i).getFile());
                sharingIntent.setType("video/mp4");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            startActivity(Intent.createChooser(sharingIntent, "Share video using"));



        }
        else if(v.equals(playButton))
        {
            // Toggles between pause and play, and updates the button label to the action the next
            // tap will take.
            if (myVideoView.isPlaying())
            {
                myVideoView.pause();
                position = myVideoView.getCurrentPosition();
                playButton.setText("Play");

            }
            else if(!myVideoView.isPlaying())
            {
                // Resumes from where the player stands, however it was paused.
                int position1=myVideoView.getCurrentPosition();
                myVideoView.seekTo(position1);
                sbvideo.postDelayed(onEverySecond, 1000);
                start.postDelayed(onEverySecond, 1000);
                playButton.setText("pause");
                myVideoView.start();

            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean volset = true;
        // Volume keys move the slider one step, and its listener applies the new volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            // The SeekBar clamps progress to its range, so pressing up at a maximum of 15 asks for
            // 16 but stays at 15.
            int song_Volume = sb.getProgress();
            int setVolume = song_Volume + 1;
            sb.setProgress(setVolume);
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            int song_Volume = sb.getProgress();
            int setVolume = song_Volume - 1;
            sb.setProgress(setVolume);
        }
        else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
        {
            // The headset button toggles between pause and play.
            if(myVideoView.isPlaying())
            {
                myVideoView.pause();
            }
            else {

                myVideoView.start();
            }

        }
        else
        {
            volset = super.onKeyDown(keyCode, event);
        }
        // The volume and headset keys return true, so the activity consumes them instead of
        // passing them to the default handling.
        return volset;
    }

}
