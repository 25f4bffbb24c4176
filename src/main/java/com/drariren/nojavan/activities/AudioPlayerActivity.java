/*
 * Plays one audio item chosen by the contentId extra. onCreate shows a loading dialog, wires the
 * play button and seek bar, and sends a getAudioContent request. AudioContentTask fetches the
 * reply on the thread pool and then, on the main thread, picks the audio URL, reads its duration
 * with a throwaway player and prepares the shared mediaPlayer asynchronously. The prepared
 * listener starts playback two seconds later through playAudio, and changeSeekbar updates the seek
 * bar and elapsed time every 100 ms while playing. The reply also fills in the title, the poster
 * and a rating fragment.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drariren.nojavan.Fragments.ContentButtonFragment;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.LoadingDialog;
import com.drariren.nojavan.Tools.MetadataManager;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayerActivity extends AppCompatActivity {
    Activity context;
    MediaPlayer mediaPlayer = null;
    /**
     * Content id taken from the intent; it stays empty when the activity is started with no extras
     * and is sent to the server as it is.
     */
    String id = "";
    Bundle extra = null;
    SeekBar timeSeekbar;
    TextView curentTime, totalTime, title;
    LoadingDialog loadingDialog;
    ImageView playB, poster;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (mediaPlayer == null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (mediaPlayer == null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        context = this;
        loadingDialog = new LoadingDialog(this);
        // The dialog stays up until the delayed callback after preparation dismisses it, or the
        // reply cannot be read.
        loadingDialog.show();
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        extra = getIntent().getExtras();
        if (extra != null) {
            id = extra.getString("contentId");
        }

        mediaPlayer = new MediaPlayer();
        title = findViewById(R.id.title);
        poster = findViewById(R.id.poster);
        curentTime = findViewById(R.id.curentTime);
        totalTime = findViewById(R.id.totalTime);

        playB = findViewById(R.id.playIcon);
        playB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playAudio();
            }
        });

        timeSeekbar = findViewById(R.id.timeSeekbar);
        timeSeekbar.setOnTouchListener(seekBarTouchListener);

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // On completion only the icon changes back to play; the 100 ms update loop ends by
                // itself once the player is no longer playing.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        playB.setImageResource(R.drawable.play_b);
                    }
                });
                // Playback starts 2000 ms after preparation. The player is not playing yet, so
                // playAudio takes the start branch.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playAudio();
                        loadingDialog.dismiss();
                    }
                }, 2000);
            }
        });

        ConnectToNet net = new ConnectToNet();
        net.setMethod("getAudioContent", true);
        // Parameters are added in this order: account id, password, then the content id.
        net.setParametrs(SessionManager.getAccountId(true));
        net.setParametrs(SessionManager.getPass(true));
        net.setParametrs(id);
        new AudioContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
    }

    /**
     * A touch down pauses playback. On release the player seeks to the seek bar's progress, which
     * is in milliseconds because the max is the duration, then the update loop restarts and
     * playback resumes. Returning false leaves the touch to the SeekBar, so its thumb still
     * follows the finger.
     */
    View.OnTouchListener seekBarTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                mediaPlayer.seekTo(timeSeekbar.getProgress());
                changeSeekbar();
                playB.setImageResource(R.drawable.pause_b);
                mediaPlayer.start();
            } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
                playB.setImageResource(R.drawable.play_b);
                mediaPlayer.pause();
            }
            return false;
        }
    };

    /**
     * Toggles playback and the button icon. Before a start it relaunches changeSeekbar, whose
     * first check runs 100 ms later, once the player is playing; any exception is caught and
     * ignored.
     */
    void playAudio() {
        try {
            if (mediaPlayer.isPlaying()) {

                playB.setImageResource(R.drawable.play_b);
                mediaPlayer.pause();

            } else {

                changeSeekbar();
                playB.setImageResource(R.drawable.pause_b);
                mediaPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each run updates the seek bar and elapsed time, and posts itself again only while the player
     * is playing. The chain therefore ends on pause or completion and must be restarted by
     * playAudio or by releasing the seek bar.
     */
    void changeSeekbar() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer.isPlaying()) {
                        timeSeekbar.setProgress(mediaPlayer.getCurrentPosition());
                        curentTime.setText(MetadataManager.getDurationFormated(mediaPlayer.getCurrentPosition(), "mm:ss"));
                        changeSeekbar();
                    }
                } catch (Exception e) {

                }
            }
        }, 100);
    }

    /**
     * doInBackground runs the blocking getResult call on the thread pool; onPostExecute then
     * handles the reply string on the main thread.
     */
    public class AudioContentTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Closed before the reply came: onDestroy has released the player.
            if (isDestroyed()) return;
            try {
                JSONObject jsonObject = new JSONObject(result);
                ShowLog.show("s", jsonObject.toString());
                String url = "";
                // The URL is the first non-empty one of urlM, urlH and urlW; if there is none, url
                // stays empty and only the server address is used.
                if (jsonObject.has("urlM") && !jsonObject.getString("urlM").equals("")) {
                    url = jsonObject.getString("urlM");
                } else if (jsonObject.has("urlH") && !jsonObject.getString("urlH").equals("")) {
                    url = jsonObject.getString("urlH");
                } else if (jsonObject.has("urlW") && !jsonObject.getString("urlW").equals("")) {
                    url = jsonObject.getString("urlW");
                }

                // Temporary player, only used to read the duration
                MediaPlayer mpTemp = MediaPlayer.create(context, Uri.parse(Variables.getServerAddress() + url));
                curentTime.setText(MetadataManager.getDurationFormated(0, "mm:ss"));
                try {
                    totalTime.setText(MetadataManager.getDurationFormated(mpTemp.getDuration(), "mm:ss"));
                    // Seek bar units are milliseconds: a 3 minute file gives a max of 180000, and
                    // progress is later set from getCurrentPosition.
                    timeSeekbar.setMax(mpTemp.getDuration());
                    mpTemp.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                mediaPlayer.setDataSource(Variables.getServerAddress() + url);
                // prepareAsync returns at once; the OnPreparedListener set in onCreate takes over
                // when the player is ready.
                mediaPlayer.prepareAsync();

                title.setText(jsonObject.getString("title"));
                // A feId of "0" shows the default image. Otherwise the poster comes from the
                // cached file for that feId or, the first time, from the thumbnail URL, which is
                // also cached under feId for later.
                if (!jsonObject.getString("feId").equals("0")) {
                    if (ImageCaching.isCached(jsonObject.getString("feId"))) {
                        Picasso.with(context).load(ImageCaching.getImageFile(jsonObject.getString("feId"))).placeholder(R.drawable.def_back).into(poster);
                    } else {
                        Picasso.with(context).load(ImageCaching.getThumb(Variables.getServerAddress() + jsonObject.getString("pic"), 2)).placeholder(R.drawable.def_back).into(poster);
                        new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getServerAddress() + jsonObject.getString("pic"), 2), jsonObject.getString("feId"));
                    }
                } else {
                    Picasso.with(context).load(R.drawable.def_back).into(poster);
                }
                ContentButtonFragment fragment = new ContentButtonFragment();
                Bundle bundle = new Bundle();
                bundle.putString("id", jsonObject.getString("cId"));
                bundle.putString("title", jsonObject.getString("title"));
                bundle.putString("type", "audio");
                bundle.putBoolean("rated", jsonObject.getBoolean("rated"));
                bundle.putBoolean("fav", jsonObject.getBoolean("fav"));
                bundle.putString("jso", jsonObject.toString());
                // Only myRate is optional and defaults to 0. A missing cId, title, rated, fav or
                // rate throws JSONException, so the rating fragment is not added and the error is
                // shown, while the audio still plays.
                bundle.putInt("myRate", jsonObject.has("myRate") ? jsonObject.getInt("myRate") : 0);
                bundle.putDouble("rate", jsonObject.getDouble("rate"));
                fragment.setArguments(bundle);
                // commitAllowingStateLoss is used because the reply can arrive after the state has
                // been saved, where commit would throw.
                getSupportFragmentManager().beginTransaction().add(R.id.ratingFrame, fragment, null).commitAllowingStateLoss();

            } catch (JSONException e) {
                // A reply that is not valid JSON, or one that lacks a required key, ends here: the
                // dialog is closed and a server error toast is shown.
                e.printStackTrace();
                loadingDialog.dismiss();
                MyToast.createText(context, getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
            } catch (IOException e) {
            }
        }
    }
}
