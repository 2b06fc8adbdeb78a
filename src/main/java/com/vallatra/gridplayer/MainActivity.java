/*
 * Lists the video files ending in .mp4 found on external storage and opens the chosen one in the
 * player screen. onCreate installs a custom action bar view and then checks permissions. Once they
 * are granted, or at once on releases before API 23, a background task walks the storage tree into
 * the static alsongs list, which the player screen also reads by index. When the scan ends, the
 * list view gets an adapter and a click handler that passes the clicked path and index to the
 * player.
 */
package com.vallatra.gridplayer;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends AppCompatActivity {


    /**
     * Static list shared with the player screen, which looks up entries by the index it receives.
     * Both screens rely on the sorted order built here.
     */
    public static ArrayList<Model> alsongs = new ArrayList<>();
    ListView songlist ;
    String song;
    ProgressDialog progress;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        songlist= (ListView) findViewById(R.id.songlist);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Inflates the custom action bar layout to replace the default title, which is hidden on
        // the line above.
        LayoutInflater inflator = (LayoutInflater) this .getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.actionbar, null);
        actionBar.setCustomView(v);

        checkPermitions();

    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermitions(){


        // On API 23 and later, permissions are requested when either one is missing. Otherwise
        // the scan starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) {
                // Request code 1 is the value the switch in onRequestPermissionsResult matches on.
                requestPermissions(new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_PHONE_STATE
                                }, 1);
            } else { new LongOperation().execute(""); }
        } else { new LongOperation().execute(""); }
    }

    private void scanStorage() {
        // The scan runs only while the list is empty, so recreating the activity reuses the
        // earlier result instead of appending duplicates.
        if (alsongs.size() == 0) {
            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            getsongs(directory);
        }
    }

    /**
     * Recurses depth first and adds each match to the shared static list rather than to a new one.
     * The whole list is sorted again at the end of every call, including nested ones. Sorting is
     * by file name, not by path, so a.mp4 in a subfolder comes before b.mp4 in the root.
     */
    public static ArrayList<Model> getsongs(File directory) {
        File[] listFile = directory.listFiles();
        if (listFile != null && listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    // Directories whose names start with a dot or with Android are skipped
                    // entirely, along with everything beneath them.
                    if (listFile[i].getName().startsWith(".") || listFile[i].getName().startsWith("Android")) {
                    } else {
                        getsongs(listFile[i]);
                    }
                } else if (listFile[i].getName().endsWith(".mp4")) {
                    Model m=new Model();
                          m.setFile(listFile[i]);
                          // The name field holds the absolute path, which the player uses directly
                          // as the video path.
                          m.setName(listFile[i].getAbsolutePath());
                    alsongs.add(m);

                }
            }
        }


        Collections.sort(alsongs, new Comparator<Model>() {
            @Override
            public int compare(Model o1, Model o2) {
                return o1.getFile().getName().compareTo(o2.getFile().getName());
            }
        });

        return alsongs;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        switch (requestCode) {

            case 1: {
                // Only the first entry of grantResults is checked, which is the storage
                // permission, so the scan starts whatever the phone-state result is.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new LongOperation().execute("");
                }

            }

        }
    }

    /**
     * onPreExecute shows the blocking dialog on the UI thread, doInBackground runs the scan off
     * it, and onPostExecute binds the list and dismisses the dialog.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        protected String doInBackground(String... params) {
            scanStorage();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            songlist.setFastScrollEnabled(true);
            songlist.setAdapter(new CustomAdapter(MainActivity.this, alsongs ));
            progress.dismiss();

            songlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent go = new Intent(getApplicationContext(), play.class);
                    // The path goes under the key file and the list index under the key pos.
                    go.putExtra("file",alsongs.get(position).getName());
                    go.putExtra("pos", position);
                    startActivity(go);
                }
            });

        }

        @Override
        protected void onPreExecute() {
            progress =new ProgressDialog(MainActivity.this);
            progress.setTitle("Listing Your Videos");
            progress.setMessage("Wait while loading...");
            progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
            progress.show();
        }
        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }


}
