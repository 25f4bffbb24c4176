/*
 * Plays one video item whose id arrives in the "contentId" intent extra, then shows its title,
 * HTML lead text and a rating fragment under the player. onCreate shows a loading dialog, wires
 * the VideoView to its controller and prepared listener, and starts a "getVideoContent" request on
 * the thread pool. VideoContentTask parses the reply on the main thread, adds the rating fragment,
 * picks a stream URL and hands it to the VideoView. When the player reports prepared, the hidden
 * panels appear, playback starts and the dialog closes. The rotate button, the back key and
 * onConfigurationChanged switch between a full-size landscape player and portrait with the panels.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.drariren.nojavan.Fragments.ContentButtonFragment;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.LoadingDialog;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends AppCompatActivity {

    /**
     * Holds this activity so that the listeners and the inner task can use it as a Context.
     */
    Activity context;
    VideoView videoView;
    ProgressBar progressBar;
    Button rotate;
    TextView titleView, lowDownload, medDownload, highDownload;
    WebView lead;
    NestedScrollView scroll;
    FrameLayout rating;
    Bundle extra = null;
    /**
     * id stays "" when the intent has no extras, and url keeps its last value if the reply names
     * no stream.
     */
    String id = "", url = "";
    LoadingDialog loadingDialog;

    @Override
    public void onBackPressed() {
        // In landscape, back only returns to portrait; a second press in portrait leaves the
        // activity.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        context = this;
        loadingDialog = new LoadingDialog(context);
        // The dialog is dismissed in onPrepared, once the video source is ready, or when the reply
        // cannot be read.
        loadingDialog.show();
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        extra = getIntent().getExtras();
        if (extra != null) {
            id = extra.getString("contentId");
        }
        videoView = findViewById(R.id.player);
        titleView = findViewById(R.id.title);
        lead = findViewById(R.id.lead);
        scroll = findViewById(R.id.scrollView);
        rating = findViewById(R.id.ratingFrame);
        // Both panels stay hidden until onPrepared, so nothing but the spinner and dialog shows
        // while the source loads.
        scroll.setVisibility(View.GONE);
        rating.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progress_bar);
        rotate = findViewById(R.id.rotate);
        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });

        // Keep the playback controls on screen longer than the default timeout
        MediaController mediaController = new MediaController(context, true){
            @Override
            public void show() {
                // Callers of the no-argument show() get an 11000 ms (11 second) timeout instead of
                // the default.
                super.show(11000);
            }
        };
        mediaController.setMediaPlayer(videoView);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                scroll.setVisibility(View.VISIBLE);
                rating.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                mp.start();
                loadingDialog.dismiss();
                // Posted to the decor view so it runs after the pending layout pass, when the
                // rating frame has a measured height.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Left, top and right padding are 4 dp; bottom padding is the measured
                            // height of the rating frame's www view plus 10 px.
                            findViewById(R.id.contentList).setPadding(Variables.getDpValue(context, 4), Variables.getDpValue(context, 4), Variables.getDpValue(context, 4), findViewById(R.id.ratingFrame).findViewById(R.id.www).getMeasuredHeight() + 10);
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        });

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getVideoContent", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        // Parameter order is account id, password, then content id.
        connectToNet.setParametrs(id);
        // Runs on the thread pool rather than the default serial executor, so it does not queue
        // behind other AsyncTasks.
        new VideoContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            scroll.setVisibility(View.VISIBLE);
            rating.setVisibility(View.VISIBLE);

            // Back in portrait, the player takes its natural height and the panels and rotate
            // button return.
            videoView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            rotate.setVisibility(View.VISIBLE);
        } else {
            scroll.setVisibility(View.GONE);
            rating.setVisibility(View.GONE);

            // In landscape, the player fills the parent and everything else is hidden.
            videoView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
            rotate.setVisibility(View.GONE);
        }
        super.onConfigurationChanged(newConfig);
    }

    public class VideoContentTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... params) {
            // getResult runs here, off the main thread; its string is passed to onPostExecute.
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jso = new JSONObject(s);
                ContentButtonFragment fragment = new ContentButtonFragment();
                Bundle bundle = new Bundle();
                bundle.putString("id", jso.getString("cId"));
                bundle.putString("title", jso.getString("title"));
                bundle.putString("type", "video");
                // cId, title, rated, fav and rate are required, and a missing one throws
                // JSONException into the catch below; only myRate falls back to 0.
                bundle.putBoolean("rated", jso.getBoolean("rated"));
                bundle.putBoolean("fav", jso.getBoolean("fav"));
                bundle.putString("jso", jso.toString());
                bundle.putInt("myRate", (jso.has("myRate")) ? jso.getInt("myRate") : 0);
                bundle.putDouble("rate", jso.getDouble("rate"));
                bundle.putString("backcolor", "#f57e25");
                fragment.setArguments(bundle);
                // commitAllowingStateLoss lets the fragment be added even if the reply arrives
                // after the activity state was saved.
                getSupportFragmentManager().beginTransaction().add(R.id.ratingFrame, fragment, null).commitAllowingStateLoss();
                // The first non-empty field wins, in the order urlM, urlH, urlW; for example, urlM
                // "" and urlH "v/a.mp4" give "v/a.mp4".
                if (jso.has("urlM") && !jso.getString("urlM").equals(""))
                    url = jso.getString("urlM");
                else if (jso.has("urlH") && !jso.getString("urlH").equals(""))
                    url = jso.getString("urlH");
                else if (jso.has("urlW") && !jso.getString("urlW").equals(""))
                    url = jso.getString("urlW");
                // Stream URLs in the reply are relative and are prefixed with the server address.
                videoView.setVideoURI(Uri.parse(Variables.getServerAddress() + url));
                titleView.setText(jso.getString("title"));
                String base = Variables.getServerAddress();
                // Wraps the lead in a stylesheet that loads the bundled sans.ttf, right-to-left
                // centred text and full-width rounded images.
                String myHtml = "<style type='text/css'> @font-face {font-family: 'sans'; src: url('file:///android_asset/fonts/sans.ttf')}* {padding:0 10px;font-family:'sans' !important;background: #f57e25;font-size: 14px !important; line-height: 2; text-align: center !important; direction:rtl;} img {width:100%; height : auto; border-radius : 10px; box-shadow : 0px 0px 8px gray;}</style></head><body>" + jso.getString("lead");
                // The server address as base URL makes relative image paths inside the lead
                // resolve against the server.
                lead.loadDataWithBaseURL(base, myHtml, "text/html", "UTF-8", "");

            } catch (JSONException e) {
                e.printStackTrace();
                // onPrepared never runs on this path, so the spinner and dialog must be cleared
                // here.
                progressBar.setVisibility(View.GONE);
                loadingDialog.dismiss();
                MyToast.createText(context, getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
            }
        }
    }

}
