/*
 * Shows one post whose media plays in a VideoView, and lets the viewer rate it, favourite it or
 * report it, or edit and delete it if they own it. onCreate binds the views and registers the
 * prepared listener, then asks for the post with a getPostContent request. PostContentTask fills
 * the screen from the JSON reply, sets the video URI and builds the report and rate dialogs. When
 * the VideoView finishes preparing, its MediaPlayer is stored in player, which playVideo,
 * changeSeekbar, the seek bar touch listener and the lifecycle callbacks all use. Every server
 * action fills a ConnectToNet, runs it on the thread pool through its own AsyncTask subclass, and
 * handles the JSON result back on the main thread.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.drariren.nojavan.Classes.Post;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.Animations;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.LoadingDialog;
import com.drariren.nojavan.Tools.MetadataManager;
import com.drariren.nojavan.Tools.ScreenManager;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;
import com.squareup.picasso.Picasso;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PostVideoPlayerActivity extends AppCompatActivity {

    Activity context;
    Dialog reportDialog;
    LoadingDialog loadingDialog;

    ImageView rateB, faveB, reportB, navi, search;
    TextView rateT;
    ImageView angry, sad, poker, happy, laughing;
    Dialog dialog;
    /**
     * The face picked in the current rate dialog, from 1 (angry) to 5 (laughing). A value of 0
     * means no face has been picked yet, and the rate listener only acts on a click while it is 0.
     */
    int rateInteget = 0;
    ConstraintLayout ratingParent;

    ImageView avatar;
    TextView name, date, subject, content;
    ImageView poster, playB;
    LinearLayout playerParent;
    VideoView video;
    TextView curentTime, totalTime;
    SeekBar timeSeekbar;
    ProgressBar progressBar;

    /**
     * Post id taken from the intent extra "id". It is sent with every request about this post:
     * load, favourite, rate, report, change status, edit and delete.
     */
    String id = "";
    /**
     * Kept as a string and compared with "false". Any other value of the "isAudio" extra keeps the
     * poster visible during playback and skips resizing the VideoView to the media's aspect ratio.
     */
    String isAudio = "false";

    /**
     * Stays null until onPrepared stores the VideoView's MediaPlayer. The lifecycle callbacks
     * check for null. The play click and the seek bar listener are only attached inside
     * onPrepared, so they never run before this is set.
     */
    MediaPlayer player = null;

    /**
     * Reason 1 to 3 chosen by a non-admin in the report dialog and sent as the last reportPost
     * parameter. changeMode holds the admin's choice for changePostStatus in the same way.
     */
    int reportMode = 0;
    int changeMode = 0;
    /**
     * Read from the causeDelete field only when an admin picks option 3. For options 1 and 2 it is
     * sent with whatever value it last held.
     */
    String deleteText = "";

    /**
     * Copied from the loaded post. It chooses the report dialog's layout and whether that dialog's
     * three buttons report the post or change its status.
     */
    boolean isAdmin = false;


    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Resumes a prepared player that is not playing each time the activity becomes visible
            // again, for example after returning from a profile screen. On the first start player
            // is still null, so nothing happens. Exceptions from a player in an unusable state are
            // swallowed.
            if (player != null && !player.isPlaying()) {
                player.start();
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pauses playback while the activity is not in the foreground. onStart restarts it
            // later.
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Frees the MediaPlayer obtained in onPrepared. It must not be used after this point.
            player.release();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_video_player);

        context = PostVideoPlayerActivity.this;

        // The loading dialog is shown here and dismissed only at the end of onPrepared, so it
        // stays up until the media is ready to play.
        loadingDialog = new LoadingDialog(context);
        loadingDialog.show();

        initViews();

        // Posted so it runs after the first layout pass, when ratingParent has a measured height.
        // The scroll content gets 4dp padding on the left, top and right. Its bottom padding is
        // the rating bar's height plus 10 px, so the content ends clear of that bar.
        ratingParent.post(new Runnable() {
            @Override
            public void run() {
                try {
                    findViewById(R.id.scroll).setPadding(Variables.getDpValue(context, 4), Variables.getDpValue(context, 4), Variables.getDpValue(context, 4), ratingParent.getMeasuredHeight() + 10);
                } catch (Exception ignored) {

                }
            }
        });
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");

        id = getIntent().getStringExtra("id");
        if(getIntent().hasExtra("isAudio")){
            isAudio = getIntent().getStringExtra("isAudio");
        }

        // Registered before PostContentTask sets the URI, so it is already in place when
        // preparation completes.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {

                ShowLog.show("t", " ---> vid 6");

                try {
                    curentTime.setText(MetadataManager.getDurationFormated(0, "mm:ss"));
                    try {
                        // getDuration is in milliseconds, and the seek bar's maximum is set to it.
                        // Seek bar progress is therefore in milliseconds too, matching
                        // getCurrentPosition and seekTo.
                        totalTime.setText(MetadataManager.getDurationFormated(mp.getDuration(), "mm:ss"));
                        timeSeekbar.setMax(mp.getDuration());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ShowLog.show("t", " ---> vid 7");

                    // Posted to the view's queue so the size change happens on the UI thread after
                    // the current layout. This replaces the square placeholder size set in
                    // PostContentTask.
                    video.post(new Runnable() {
                        @Override
                        public void run() {
                            ShowLog.show("t", " ---> vid 8");
                            if(isAudio.equals("false")) {
                                // Width is the screen width, and height keeps the video's aspect
                                // ratio using integer division. For example, a 1080 px screen and
                                // a 1920x1080 video give 1080 * 1080 / 1920 = 607 px.
                                RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(ScreenManager.getScreenWith(context), ScreenManager.getScreenWith(context) * mp.getVideoHeight() / mp.getVideoWidth());
                                float factor = context.getResources().getDisplayMetrics().density;
                                // The 50dp bottom margin is converted to pixels with the display
                                // density; a density of 2.0 gives 100 px.
                                imageParam.setMargins(0, 0, 0, (int) (50 * factor));
                                video.setLayoutParams(imageParam);

                                ShowLog.show("t", " ---> vid 9");
                            }

                        }
                    });

                } catch (Exception e) {
                    ShowLog.show("w", "" + e);
                }

                ShowLog.show("t", " ---> vid 10");

                // Reveals the player area and removes the spinner and the black cover, now that
                // there is something to play.
                playerParent.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                findViewById(R.id.blackPage).setVisibility(View.GONE);

                // Keeps the prepared MediaPlayer for playVideo, changeSeekbar, the seek listener
                // and the lifecycle callbacks.
                player = mp;

                ShowLog.show("t", " ---> vid 11");

                playB.setVisibility(View.VISIBLE);
                poster.setVisibility(View.VISIBLE);
                // The seek listener and the play click are attached only here, so neither can
                // reach player before it is set.
                timeSeekbar.setOnTouchListener(seekbarTouchListener);
                loadingDialog.dismiss();
                playerParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVideo();
                    }
                });
            }
        });


        // Requests the post with the values from SessionManager.getAccountId and getPass plus the
        // post id. The reply is parsed in PostContentTask.
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getPostContent", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(id);
        new PostContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    /**
     * Must run after isAdmin is set, because the layout is chosen from it; PostContentTask calls
     * it after parsing the post. Both layouts must contain the report1 to report3 buttons, and the
     * admin layout must also contain causeDelete.
     */
    void initReportDialog() {
        reportDialog = new Dialog(context);
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!isAdmin)
            reportDialog.setContentView(R.layout.dialog_report);
        else
            reportDialog.setContentView(R.layout.dialog_change_post);
        ChangeFont.setFont(context, reportDialog.getWindow().getDecorView(), "sans.ttf");
        // reportB only opens the dialog from this point, so reporting is not available until the
        // post has loaded.
        reportB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDialog.show();
            }
        });

        // Each of the three buttons passes its number, 1 to 3, either as reportMode to
        // checkSelectReport or as changeMode to changePostStatus. Both of those methods dismiss
        // the dialog.
        reportDialog.findViewById(R.id.report1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdmin) {
                    reportMode = 1;
                    checkSelectReport();
                } else {
                    changeMode = 1;
                    changePostStatus();
                }
            }
        });
        reportDialog.findViewById(R.id.report2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdmin) {
                    reportMode = 2;
                    checkSelectReport();
                } else {
                    changeMode = 2;
                    changePostStatus();
                }
            }
        });
        reportDialog.findViewById(R.id.report3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdmin) {
                    reportMode = 3;
                    checkSelectReport();
                } else {
                    changeMode = 3;
                    // Only option 3 reads the cause text, which is sent as the last parameter of
                    // changePostStatus.
                    deleteText = ((EditText) reportDialog.findViewById(R.id.causeDelete)).getText().toString();
                    changePostStatus();
                }
            }
        });
    }

    /**
     * Builds a new dialog each time and resets rateInteget. After a successful rating, RateTask
     * calls this again, so the faces start un-highlighted and accept a click once more. The rateB
     * listener reads the dialog field, so it always opens the newest dialog.
     */
    void initRateDialog() {
        rateInteget = 0;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);

        angry = dialog.findViewById(R.id.angryFace);
        sad = dialog.findViewById(R.id.sadFace);
        poker = dialog.findViewById(R.id.pokerFace);
        happy = dialog.findViewById(R.id.happyFace);
        laughing = dialog.findViewById(R.id.laughingFace);

        angry.setOnClickListener(rate);
        sad.setOnClickListener(rate);
        poker.setOnClickListener(rate);
        happy.setOnClickListener(rate);
        laughing.setOnClickListener(rate);

        rateB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
        reportB = findViewById(R.id.reportB);
    }

    /**
     * Maps the tapped face to a value from 1 to 5 and submits it once. While rateInteget is
     * non-zero, later taps fall through to the log line, so one dialog instance sends at most one
     * rating. If the server rejects it, the dialog is not rebuilt and further taps are ignored.
     */
    View.OnClickListener rate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (rateInteget == 0) {
                switch (v.getId()) {
                    case R.id.angryFace:
                        rateInteget = 1;
                        checkSelectRate();
                        return;
                    case R.id.sadFace:
                        rateInteget = 2;
                        checkSelectRate();
                        return;
                    case R.id.pokerFace:
                        rateInteget = 3;
                        checkSelectRate();
                        return;
                    case R.id.happyFace:
                        rateInteget = 4;
                        checkSelectRate();
                        return;
                    case R.id.laughingFace:
                        rateInteget = 5;
                        checkSelectRate();
                        return;
                    default:
                        break;
                }
            }
            ShowLog.show("tag", "ssssss");
        }
    };

    void setRateIcon(double rate) {
        // Maps an average rating to a face: below 2 angry, [2,3) sad, [3,4) poker, [4,5) happy, 5
        // or more laughing. For example, 3.5 gives the poker face.
        if (rate < 2)
            rateB.setImageResource(R.drawable.ic_angry_face_g);
        else if (rate < 3)
            rateB.setImageResource(R.drawable.ic_sad_face_g);
        else if (rate < 4)
            rateB.setImageResource(R.drawable.ic_poker_face_g);
        else if (rate < 5)
            rateB.setImageResource(R.drawable.ic_happy_face_g);
        else
            rateB.setImageResource(R.drawable.ic_laughing_face_g);
    }

    /**
     * Binds every view field the rest of the class uses. It must run before the prepared listener
     * or any task touches them. The search and navigation toggles are hidden on this screen.
     */
    void initViews() {

        ratingParent = findViewById(R.id.ratingParent);

        avatar = findViewById(R.id.avatar);
        name = findViewById(R.id.name);
        date = findViewById(R.id.date);
        subject = findViewById(R.id.subName);
        content = findViewById(R.id.content);
        poster = findViewById(R.id.poster);

        playB = findViewById(R.id.playIcon);
        playerParent = findViewById(R.id.playerParent);
        video = findViewById(R.id.postVideo);
        curentTime = findViewById(R.id.curentTime);
        totalTime = findViewById(R.id.totalTime);
        timeSeekbar = findViewById(R.id.timeSeekbar);

        rateB = findViewById(R.id.rateB);
        rateT = findViewById(R.id.rateT);
        faveB = findViewById(R.id.addToFav);
        reportB = findViewById(R.id.reportB);

        search = findViewById(R.id.leftToggle);
        navi = findViewById(R.id.toggleNavi);

        search.setVisibility(View.INVISIBLE);
        navi.setVisibility(View.INVISIBLE);

        ((ImageView) findViewById(R.id.imageView4)).setImageResource(R.drawable.ic_plus_we);

        // Sends addToFav with the account id, the password value, a fixed "0" and the post id.
        // FavTask sets the button icon from the boolean result.
        faveB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectToNet connectToNet = new ConnectToNet();
                connectToNet.setMethod("/addToFav", false);
                connectToNet.setParametrs(SessionManager.getAccountId(true));
                connectToNet.setParametrs(SessionManager.getPass(true));
                connectToNet.setParametrs("0");
                connectToNet.setParametrs(id);
                new FavTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
            }
        });

        progressBar = findViewById(R.id.progress_bar);
    }

    class PostContentTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNet) {
            // getResult runs on a thread-pool thread. onPostExecute then handles the returned
            // string on the main thread.
            return connectToNet[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);
                final Post post = new Post(jsonObject);

                // isAdmin is set before initReportDialog, which reads it to choose the dialog
                // layout and button behaviour.
                isAdmin = post.isAdmin;
                initReportDialog();

                ShowLog.show("t", " ---> vid 1");

                // Until the prepared listener knows the real aspect ratio, the VideoView gets a
                // square placeholder of screen width by screen width, with the same 50dp bottom
                // margin.
                video.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(ScreenManager.getScreenWith(context), ScreenManager.getScreenWith(context));
                        float factor = context.getResources().getDisplayMetrics().density;
                        imageParam.setMargins(0, 0, 0, (int) (50 * factor));
                        video.setLayoutParams(imageParam);

                        ShowLog.show("t", " ---> vid 2");
                    }
                });

                ShowLog.show("t", " ---> vid 3");

                // Appending the current time in milliseconds as a query parameter makes each load
                // request a distinct URL. Setting the URI starts preparation, which ends in the
                // onPrepared callback registered in onCreate.
                video.setVideoURI(Uri.parse(Variables.getUGCServerAddress() + post.video + "?t=" + new Date().getTime()));
                ShowLog.show("t", " ---> vid 4 " + "" + Variables.getUGCServerAddress() + post.video + "?t=" + new Date().getTime());
                video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // When playback ends, the button goes back to the play icon so the next
                        // tap in playVideo starts playback again.
                        playB.setImageResource(R.drawable.play_b);
                    }
                });

                ShowLog.show("t", " ---> vid 5");

                // If avFeId is not "0", the avatar is loaded from the local cache when present.
                // Otherwise the size-2 thumbnail is fetched and cached under avFeId. The dangling
                // else binds to the outer if, so an avFeId of "0" shows the boy drawable when mf
                // is 1 and the girl drawable otherwise.
                if (!post.avFeId.equals("0"))
                    if (ImageCaching.isCached(post.avFeId))
                        Picasso.with(context).load(ImageCaching.getImageFile(post.avFeId)).placeholder(R.drawable.ic_boy).into(avatar);
                    else {
                        Picasso.with(context).load(ImageCaching.getThumb(Variables.getUGCServerAddress() + post.avatar, 2)).placeholder(R.drawable.def_back).into(avatar);
                        new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getUGCServerAddress() + post.avatar, 2), post.avFeId);
                    }

                else if (post.mf == 1)
                    avatar.setImageResource(R.drawable.ic_boy);
                else
                    avatar.setImageResource(R.drawable.ic_girl);

                // Tapping the avatar or the name opens the author's profile, passing post.accId as
                // "id".
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ViewProfileActivity.class);
                        intent.putExtra("id", post.accId);
                        context.startActivity(intent);
                    }
                });

                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ViewProfileActivity.class);
                        intent.putExtra("id", post.accId);
                        context.startActivity(intent);
                    }
                });

                name.setText(post.name);
                date.setText(post.date);
                subject.setText(post.title);
                content.setText(post.content);

                // The poster follows the avatar pattern, using feId and a size-3 thumbnail. A feId
                // of "0" shows the default background.
                if (!post.feId.equals("0"))
                    if (ImageCaching.isCached(post.feId)) {
                        Picasso.with(context).load(ImageCaching.getImageFile(post.feId)).placeholder(R.drawable.def_back).into(poster);
                    } else {
                        Picasso.with(context).load(ImageCaching.getThumb(Variables.getUGCServerAddress() + post.pic, 3)).placeholder(R.drawable.def_back).into(poster);
                        new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getUGCServerAddress() + post.pic, 3), post.feId);
                    }
                else
                    Picasso.with(context).load(R.drawable.def_back).into(poster);

                // Built here rather than in onCreate, so rateB opens a dialog only once the post
                // is known.
                initRateDialog();

                if (post.rated) {
                    setRateIcon(post.rate);
                    // Shows one decimal only when the average has a fraction: 3.67 gives "3.7" and
                    // 4.0 gives "4". The label is set only if post.rated is true.
                    rateT.setText((post.rate % 1) > 0 ? String.format("%.1f", post.rate) : (int) post.rate + "");
                }

                if (post.fav)
                    faveB.setImageResource(R.drawable.ic_fav_button_e);

                // When the signed-in account wrote the post, the delete and edit actions and their
                // dividers are shown and the report action is hidden.
                if (post.accId.equals(SessionManager.getAccountId(false))) {
                    findViewById(R.id.deleteP).setVisibility(View.VISIBLE);
                    findViewById(R.id.editP).setVisibility(View.VISIBLE);
                    findViewById(R.id.reportP).setVisibility(View.GONE);
                    findViewById(R.id.view1).setVisibility(View.VISIBLE);
                    findViewById(R.id.view2).setVisibility(View.VISIBLE);
                    findViewById(R.id.view3).setVisibility(View.GONE);
                }

                // Asks for confirmation before sending deletePost. DeleteTask closes the activity
                // if the server reports success.
                findViewById(R.id.deleteP).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("آیا مایل به حذف مطلب هستید ؟");
                        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConnectToNet connectToNet = new ConnectToNet();
                                connectToNet.setMethod("deletePost", false);
                                connectToNet.setParametrs(SessionManager.getAccountId(true));
                                connectToNet.setParametrs(SessionManager.getPass(true));
                                connectToNet.setParametrs(id);
                                new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);

                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });

                // Opens an edit dialog pre-filled with the current text. Update sends editPost
                // with the new text passed through Coding.getCoded, and EditTask closes the
                // activity on success.
                findViewById(R.id.editP).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_edit_post);
                        ChangeFont.setFont(context, dialog.getWindow().getDecorView(), "sans.ttf");

                        ((EditText) dialog.findViewById(R.id.content)).setText(post.content);

                        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ConnectToNet connectToNet = new ConnectToNet();
                                connectToNet.setMethod("editPost", false);
                                connectToNet.setParametrs(SessionManager.getAccountId(true));
                                connectToNet.setParametrs(SessionManager.getPass(true));
                                connectToNet.setParametrs(id);
                                connectToNet.setParametrs(Coding.getCoded(((EditText) dialog.findViewById(R.id.content)).getText().toString()));
                                new EditTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                });


            } catch (JSONException e) {
                ShowLog.show("PostVideoPlayerError", e.toString());
            }
        }
    }

    /**
     * Handles the string result of reportPost and only shows a toast; it changes no state.
     */
    class ReportTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNet) {
            return connectToNet[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);

                // Any result other than "0" and "-1" is shown as a successful report.
                if (!jsonObject.getString("result").equals("0") && !jsonObject.getString("result").equals("-1"))
                    MyToast.createText(context, context.getResources().getString(R.string.sendReportOk), Toast.LENGTH_SHORT);
                else {
                    // "-1" shows the report error message, and "0" shows the generic server error.
                    if (jsonObject.getString("result").equals("-1"))
                        MyToast.createText(context, context.getResources().getString(R.string.reportError), Toast.LENGTH_SHORT);
                    else
                        MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
                }

            } catch (JSONException e) {
                ShowLog.show("RateError", e.toString());
            }
        }
    }

    /**
     * Handles the boolean result of changePostStatus. On true it shows a toast and closes the
     * activity, because the post's status has changed.
     */
    class ChangePostTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNet) {
            return connectToNet[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);

                if (jsonObject.getBoolean("result")) {
                    MyToast.createText(context, context.getResources().getString(R.string.requestOk), Toast.LENGTH_SHORT);
                    finish();
                } else
                    MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);

            } catch (JSONException e) {
                ShowLog.show("RateError", e.toString());
            }
        }
    }

    /**
     * Handles the result of ratePost. Any value other than "0" is used as the post's new average
     * rating.
     */
    class RateTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNet) {
            return connectToNet[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);

                if (!jsonObject.getString("result").equals("0")) {
                    MyToast.createText(context, context.getResources().getString(R.string.reteAdded), Toast.LENGTH_SHORT);
                    // The icon and label are refreshed from the returned average, using the same
                    // one-decimal rule as at load time. The dialog is then dismissed and rebuilt
                    // so a new rating can be picked.
                    setRateIcon(jsonObject.getDouble("result"));
                    rateT.setText((jsonObject.getDouble("result") % 1) > 0 ? String.format("%.1f", jsonObject.getDouble("result")) : jsonObject.getInt("result") + "");
                    dialog.dismiss();
                    initRateDialog();
                } else
                    MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);

            } catch (JSONException e) {
                ShowLog.show("RateError", e.toString());
            }
        }
    }

    /**
     * Toggles playback. Starting also restarts the seek bar loop, shows the VideoView and, for
     * video, hides the poster. Exceptions from the player are logged and the state is left as it
     * was.
     */
    void playVideo() {
        try {
            ShowLog.show("t", " ---> vid 12");
            if (player.isPlaying()) {
                playB.setImageResource(R.drawable.play_b);
                player.pause();
            } else {

                ShowLog.show("t", " ---> vid 13");

                changeSeekbar();
                video.setVisibility(View.VISIBLE);

                if(isAudio.equals("false"))
                    poster.setVisibility(View.GONE);

                playB.setImageResource(R.drawable.pause_b);
                player.start();

                ShowLog.show("t", " ---> vid 14");
            }
        } catch (Exception e) {
            ShowLog.show("PPPP", "" + e);
        }
    }

    /**
     * Updates the seek bar and the current-time label every 100 ms. Each run schedules the next
     * one only while the player is playing, so the loop stops by itself on pause or completion.
     */
    void changeSeekbar() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (player.isPlaying()) {
                        timeSeekbar.setProgress(player.getCurrentPosition());
                        curentTime.setText(MetadataManager.getDurationFormated(player.getCurrentPosition(), "mm:ss"));
                        changeSeekbar();
                    }
                } catch (Exception ignored) {

                }
            }
        }, 100);
    }

    /**
     * ACTION_DOWN pauses playback so the seek bar loop stops moving the thumb during a drag.
     * ACTION_UP seeks to the dragged position, which is in milliseconds, restarts the loop and
     * resumes.
     */
    View.OnTouchListener seekbarTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                player.seekTo(timeSeekbar.getProgress());
                changeSeekbar();
                video.setVisibility(View.VISIBLE);
                if(isAudio.equals("false"))
                    poster.setVisibility(View.GONE);
                playB.setImageResource(R.drawable.pause_b);
                player.start();
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                playB.setImageResource(R.drawable.play_b);
                player.pause();
            }
            // Returning false leaves the event to the SeekBar itself, so it still moves its thumb
            // and updates its progress.
            return false;
        }
    };

    /**
     * Sends reportPost with the account id, the password value, the post id and reportMode. The
     * dialog closes at once, and ReportTask shows the outcome later.
     */
    void checkSelectReport() {
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("reportPost", false);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(id);
        connectToNet.setParametrs(reportMode + "");
        new ReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);

        reportDialog.dismiss();
    }

    /**
     * Sends the rating before waiting for a reply, then highlights the choice. The chosen face
     * gets its _p drawable, the others their _g drawable, running animations are cleared, and the
     * chosen face is scaled to 1.2.
     */
    void checkSelectRate() {
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("ratePost", false);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(id);
        connectToNet.setParametrs(rateInteget + "");
        new RateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);

        switch (rateInteget) {
            case 1:
                angry.setImageResource(R.drawable.ic_angry_face_p);
                sad.setImageResource(R.drawable.ic_sad_face_g);
                poker.setImageResource(R.drawable.ic_poker_face_g);
                happy.setImageResource(R.drawable.ic_happy_face_g);
                laughing.setImageResource(R.drawable.ic_laughing_face_g);

                angry.clearAnimation();
                sad.clearAnimation();
                poker.clearAnimation();
                happy.clearAnimation();
                laughing.clearAnimation();

                Animations.scaleView(angry, 1.2f);
                break;
            case 2:
                angry.setImageResource(R.drawable.ic_angry_face_g);
                sad.setImageResource(R.drawable.ic_sad_face_p);
                poker.setImageResource(R.drawable.ic_poker_face_g);
                happy.setImageResource(R.drawable.ic_happy_face_g);
                laughing.setImageResource(R.drawable.ic_laughing_face_g);

                angry.clearAnimation();
                sad.clearAnimation();
                poker.clearAnimation();
                happy.clearAnimation();
                laughing.clearAnimation();

                Animations.scaleView(sad, 1.2f);
                break;
            case 3:
                angry.setImageResource(R.drawable.ic_angry_face_g);
                sad.setImageResource(R.drawable.ic_sad_face_g);
                poker.setImageResource(R.drawable.ic_poker_face_p);
                happy.setImageResource(R.drawable.ic_happy_face_g);
                laughing.setImageResource(R.drawable.ic_laughing_face_g);

                angry.clearAnimation();
                sad.clearAnimation();
                poker.clearAnimation();
                happy.clearAnimation();
                laughing.clearAnimation();

                Animations.scaleView(poker, 1.2f);
                break;
            case 4:
                angry.setImageResource(R.drawable.ic_angry_face_g);
                sad.setImageResource(R.drawable.ic_sad_face_g);
                poker.setImageResource(R.drawable.ic_poker_face_g);
                happy.setImageResource(R.drawable.ic_happy_face_p);
                laughing.setImageResource(R.drawable.ic_laughing_face_g);

                angry.clearAnimation();
                sad.clearAnimation();
                poker.clearAnimation();
                happy.clearAnimation();
                laughing.clearAnimation();

                Animations.scaleView(happy, 1.2f);

                break;
            case 5:
                angry.setImageResource(R.drawable.ic_angry_face_g);
                sad.setImageResource(R.drawable.ic_sad_face_g);
                poker.setImageResource(R.drawable.ic_poker_face_g);
                happy.setImageResource(R.drawable.ic_happy_face_g);
                laughing.setImageResource(R.drawable.ic_laughing_face_p);

                angry.clearAnimation();
                sad.clearAnimation();
                poker.clearAnimation();
                happy.clearAnimation();
                laughing.clearAnimation();

                Animations.scaleView(laughing, 1.2f);
                break;
        }
    }

    /**
     * Unlike the other requests, each parameter here is first passed through Coding.encryptString
     * and then URI-encoded with Uri.encode. The account id and password values are fetched with
     * false rather than true.
     */
    void changePostStatus() {
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("/changePostStatus", false);
        connectToNet.setParametrs(Uri.encode(Coding.encryptString(SessionManager.getAccountId(false))));
        connectToNet.setParametrs(Uri.encode(Coding.encryptString(SessionManager.getPass(false))));
        connectToNet.setParametrs(Uri.encode(Coding.encryptString(id)));
        connectToNet.setParametrs(Uri.encode(Coding.encryptString(changeMode + "")));
        connectToNet.setParametrs(Uri.encode(Coding.encryptString(deleteText)));
        new ChangePostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
        reportDialog.dismiss();
    }

    /**
     * Handles the result of addToFav. true shows a toast and the filled favourite icon; false
     * shows the outline icon with no toast.
     */
    class FavTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNet) {
            return connectToNet[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);

                if (jsonObject.getBoolean("result")) {
                    MyToast.createText(context, context.getResources().getString(R.string.favOk), Toast.LENGTH_SHORT);
                    faveB.setImageResource(R.drawable.ic_fav_button_e);
                } else {
                    faveB.setImageResource(R.drawable.ic_fav_button);
                }

            } catch (JSONException e) {
                ShowLog.show("RateError", e.toString());
            }
        }
    }

    /**
     * Handles the result of editPost. On success it shows a toast and closes the activity.
     */
    class EditTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNet) {
            return connectToNet[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);

                if (jsonObject.getBoolean("result")) {
                    MyToast.createText(context, context.getString(R.string.editOk), Toast.LENGTH_SHORT);
                    finish();
                } else
                    MyToast.createText(context, context.getString(R.string.serverError), Toast.LENGTH_SHORT);

            } catch (JSONException e) {
                ShowLog.show("PostVideoPlayerError", e.toString());
            }
        }
    }

    /**
     * Handles the result of deletePost. On success it shows a toast and closes the activity, since
     * the post is gone.
     */
    class DeleteTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNet) {
            return connectToNet[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                JSONObject jsonObject = new JSONObject(s);

                if (jsonObject.getBoolean("result")) {
                    MyToast.createText(context, context.getString(R.string.deleteOk), Toast.LENGTH_SHORT);
                    finish();
                } else
                    MyToast.createText(context, context.getString(R.string.serverError), Toast.LENGTH_SHORT);

            } catch (JSONException e) {
                ShowLog.show("PostVideoPlayerError", e.toString());
            }
        }
    }

}
