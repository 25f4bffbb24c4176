/*
 * Shows one post, fetched from the server by the "id" intent extra, and lets the user rate it,
 * favourite it and report it, and lets the post's owner edit or delete it. An admin gets a
 * status-change dialog in place of the report dialog. onCreate sends the content request and runs
 * PostContentTask; its onPostExecute fills the views and only then wires the report, rating,
 * profile, edit and delete handlers, because each of them reads the loaded Post or isAdmin. Every
 * action builds its own ConnectToNet and hands it to a dedicated AsyncTask, which calls getResult
 * off the UI thread and then parses a JSON object with a "result" key on the UI thread. Fields
 * such as id, isAdmin, rateInteget, reportMode, changeMode and deleteText carry state from the
 * dialogs to the methods that build the requests.
 */
package com.drariren.nojavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.drariren.nojavan.Classes.Post;
import com.drariren.nojavan.Tools.Animations;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;
import com.drariren.nojavan.activities.ViewProfileActivity;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class PostTextViewActivity extends AppCompatActivity {

    /**
     * Toolbar toggles; initViews makes both invisible and nothing else here touches them.
     */
    ImageView search , navi ;
    /**
     * Bar holding the rate, favourite and report buttons; its measured height becomes the bottom
     * padding of the scroll view in onCreate.
     */
    ConstraintLayout ratingParent ;
    ImageView avatar ;
    TextView name ;
    TextView date ;
    TextView subject ;
    ImageView poster ;
    ImageView rateB ;
    TextView  rateT ;
    ImageView reportB ;
    ImageView faveB ;
    TextView content ;
    /**
     * reportDialog is built by initReportDialog once the post has loaded. dialog holds the rating
     * faces and is rebuilt by initRateDialog after each successful rating.
     */
    Dialog reportDialog , dialog ;
    /**
     * 0 means no face has been picked in the current rating dialog; 1 to 5 map angry, sad, poker,
     * happy and laughing in that order. The rate listener only accepts a tap while this is 0, so
     * each dialog instance sends at most one rating.
     */
    int rateInteget = 0 ;
    /**
     * Post id taken from the intent in onCreate and sent with every request. getStringExtra
     * returns null when the extra is absent, so in that case this becomes null.
     */
    String id = "" ;
    /**
     * Report reason 1 to 3, set by the report buttons just before checkSelectReport sends it.
     */
    int reportMode = 0 ;
    /**
     * Admin option 1 to 3, sent by changePostStatus together with deleteText; deleteText is read
     * from the dialog only for option 3.
     */
    int changeMode = 0 ;
    String deleteText = "" ;
    /**
     * Copied from the loaded post; it decides which layout initReportDialog inflates and what its
     * three buttons do.
     */
    boolean isAdmin = false ;
    /**
     * The activity itself, used by the listeners and inner tasks that need a Context.
     */
    Activity context ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_pic_view);
        context = this ;
        // Must run before the post() below, because that step reads ratingParent.
        initViews();
        // keep the scroll content clear of the rating bar once it has been measured
        ratingParent.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout so getMeasuredHeight is set: 4 dp on three sides, and a bottom
                // of bar height plus 10 px, for example 130 px for a 120 px bar. Any exception is
                // swallowed, so the scroll view then keeps its layout padding.
                try {   findViewById(R.id.scroll).setPadding(Variables.getDpValue(context , 4) , Variables.getDpValue(context , 4)  ,
                        Variables.getDpValue(context , 4) , ratingParent.getMeasuredHeight()+10);}catch (Exception ignored){}
            }
        });
        ChangeFont.setFont(context, getWindow().getDecorView() , "sans.ttf");
        // The views stay as inflated until PostContentTask returns; no handlers for rating,
        // reporting or the profile exist before then.
        id = getIntent().getStringExtra("id") ;
        ConnectToNet net = new ConnectToNet() ;
        // Parameters are added in order: account id, password, post id. The same leading pair is
        // used by every request in this class except changePostStatus.
        net.setMethod("getPostContent" , true);
        net.setParametrs(SessionManager.getAccountId(true));
        net.setParametrs(SessionManager.getPass(true));
        net.setParametrs(id);
        // THREAD_POOL_EXECUTOR lets this task run alongside other tasks instead of queueing behind
        // them on the default serial executor.
        new PostContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , net);

    }

    /**
     * Called from PostContentTask after isAdmin is set, so the right layout is chosen. Both
     * layouts must contain report1, report2 and report3, and the admin layout must also contain
     * causeDelete. Until this runs, reportB has no click listener.
     */
    void initReportDialog() {
        reportDialog = new Dialog(context) ;
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(!isAdmin)
            reportDialog.setContentView(R.layout.dialog_report);
        else
            reportDialog.setContentView(R.layout.dialog_change_post);
        ChangeFont.setFont(context , reportDialog.getWindow().getDecorView() , "sans.ttf");
        reportB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDialog.show();
            }
        });
        // Each option button either records a report reason and sends it, or for an admin records
        // an option and sends a status change; the dialog is dismissed by the sending method.
        reportDialog.findViewById(R.id.report1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isAdmin){
                    reportMode = 1 ;
                    checkSelectReport();
                }
                else {
                    changeMode = 1 ;
                    changePostStatus();
                }

            }
        });
        reportDialog.findViewById(R.id.report2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isAdmin) {
                    reportMode = 2;
                    checkSelectReport();
                }
                else {
                    changeMode = 2 ;
                    changePostStatus();
                }
            }
        });
        reportDialog.findViewById(R.id.report3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isAdmin) {
                    reportMode = 3;
                    checkSelectReport();
                }
                else{
                    changeMode = 3 ;
                    // Only option 3 reads the typed cause; options 1 and 2 send deleteText with
                    // whatever value it already holds, which starts empty.
                    deleteText = ((EditText)reportDialog.findViewById(R.id.causeDelete)).getText().toString() ;
                    changePostStatus();
                }
            }
        });
    }

    /**
     * Builds a fresh rating dialog and resets rateInteget to 0, so the next pick is accepted.
     * Called once after the post loads and again by RateTask after every successful rating, so
     * each successful rating replaces the old dialog and its face views.
     */
    void initRateDialog() {
        rateInteget = 0 ;
        dialog = new Dialog(context) ;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);
        angry = dialog.findViewById(R.id.angryFace)  ;
        sad = dialog.findViewById(R.id.sadFace) ;
        poker = dialog.findViewById(R.id.pokerFace) ;
        happy = dialog.findViewById(R.id.happyFace)  ;
        laughing = dialog.findViewById(R.id.laughingFace) ;
        angry.setOnClickListener(rate);
        sad.setOnClickListener(rate);
        poker.setOnClickListener(rate);
        happy.setOnClickListener(rate);
        laughing.setOnClickListener(rate);
        // Replacing the listener on each rebuild points rateB at the newest dialog.
        rateB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
        reportB = findViewById(R.id.reportB);
    }

    /**
     * Picks the face for an average rating by thresholds: below 2 angry, below 3 sad, below 4
     * poker, below 5 happy, otherwise laughing. For example, 3.6 fails the first two tests and
     * passes rate < 4, giving poker.
     */
    void setRateIcon(double rate) {
        if(rate < 2)
            rateB.setImageResource(R.drawable.ic_angry_face_g);
        else if(rate < 3)
            rateB.setImageResource(R.drawable.ic_sad_face_g);
        else if(rate < 4)
            rateB.setImageResource(R.drawable.ic_poker_face_g);
        else if(rate < 5)
            rateB.setImageResource(R.drawable.ic_happy_face_g);
        else
            rateB.setImageResource(R.drawable.ic_laughing_face_g);
    }
    /**
     * Face views of the current rating dialog; they are null until initRateDialog runs and are
     * reassigned on every rebuild.
     */
    ImageView angry ;
    ImageView sad ;
    ImageView poker ;
    ImageView happy ;
    ImageView laughing ;
    /**
     * Looks up the screen's views and sets the favourite listener; called from onCreate before any
     * request is sent.
     */
    void initViews(){
        avatar = findViewById(R.id.avatar);
        name = findViewById(R.id.name);
        date = findViewById(R.id.date);
        ratingParent = findViewById(R.id.ratingParent);
        subject = findViewById(R.id.subName);
        content = findViewById(R.id.content);
        poster = findViewById(R.id.poster);
        rateB = findViewById(R.id.rateB);
        rateT = findViewById(R.id.rateT);
        faveB = findViewById(R.id.addToFav);
        reportB = findViewById(R.id.reportB);
        search = findViewById(R.id.leftToggle);
        navi = findViewById(R.id.toggleNavi);
        search.setVisibility(View.INVISIBLE);
        navi.setVisibility(View.INVISIBLE);
        ((ImageView)findViewById(R.id.imageView4)).setImageResource(R.drawable.ic_plus_we);
        // The button is disabled until FavTask answers, which blocks duplicate requests; the
        // parameters are account id, password, "0" and the post id.
        faveB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                faveB.setClickable(false);
                ConnectToNet net = new ConnectToNet() ;
                net.setMethod("/addToFav" , false);
                net.setParametrs(SessionManager.getAccountId(true));
                net.setParametrs(SessionManager.getPass(true));
                net.setParametrs("0");
                net.setParametrs(id);
                new FavTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , net);
            }
        });
    }

    /**
     * Sends the reason stored in reportMode and closes the dialog at once; the outcome is shown
     * later by ReportTask as a toast.
     */
    void checkSelectReport(){
        ConnectToNet net = new ConnectToNet() ;
        net.setMethod("reportPost" , false);
        net.setParametrs(SessionManager.getAccountId(true));
        net.setParametrs(SessionManager.getPass(true));
        net.setParametrs(id);
        net.setParametrs(""+reportMode);
        new ReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , net);
        reportDialog.dismiss();
    }
    /**
     * Each of the five parameters goes through Coding.encryptString, and the account id and
     * password are fetched with false rather than true as in the other requests. The order is
     * account, password, post id, option, cause text.
     */
    void changePostStatus(){
        ShowLog.show("S" , SessionManager.getAccountId(false));
        ConnectToNet net = new ConnectToNet() ;
        net.setMethod("/changePostStatus" , false);
        net.setParametrs(Coding.encryptString(SessionManager.getAccountId(false)));
        net.setParametrs(Coding.encryptString(SessionManager.getPass(false)));
        net.setParametrs(Coding.encryptString(id));
        net.setParametrs(Coding.encryptString(""+changeMode));
        net.setParametrs(Coding.encryptString(deleteText));
        new ChangePostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , net);
        reportDialog.dismiss();
    }

    /**
     * Sends the rating first, then highlights the chosen face without waiting for the reply. The
     * picked face gets its _p drawable, the others their _g drawable, all running animations are
     * cleared, and only the picked face is scaled to 1.2. A value outside 1 to 5 matches no case
     * and changes no icons.
     */
    void checkSelectRate(){
        ConnectToNet net = new ConnectToNet() ;
        net.setMethod("ratePost" , false);
        net.setParametrs(SessionManager.getAccountId(true));
        net.setParametrs(SessionManager.getPass(true));
        net.setParametrs(id);
        net.setParametrs(""+rateInteget);
        new RateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , net);
        switch (rateInteget){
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
                Animations.scaleView(angry , 1.2f);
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
                Animations.scaleView(sad , 1.2f);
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
                Animations.scaleView(poker , 1.2f);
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
                Animations.scaleView(happy , 1.2f);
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
                Animations.scaleView(laughing , 1.2f);
                break;
        }
    }

    /**
     * Shared by all five faces. While rateInteget is 0, the tapped view id becomes a value, for
     * example happyFace gives 4, and the value is sent at once. Any later tap in the same dialog
     * skips the switch and only logs.
     */
    View.OnClickListener rate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(rateInteget == 0){
                switch (v.getId()){
                    case R.id.angryFace:
                        rateInteget = 1 ;
                        checkSelectRate();
                        return;
                    case R.id.sadFace:
                        rateInteget = 2 ;
                        checkSelectRate();
                        return;
                    case R.id.pokerFace:
                        rateInteget = 3 ;
                        checkSelectRate();
                        return;
                    case R.id.happyFace:
                        rateInteget = 4 ;
                        checkSelectRate();
                        return;
                    case R.id.laughingFace:
                        rateInteget = 5 ;
                        checkSelectRate();
                        return;
                }

            }
            ShowLog.show("tag" , "ssssss") ;
        }
    };

    /**
     * Expects a JSON "result" boolean. On true, it fills the icon and reattaches a listener that
     * sends the same add request. Setting a click listener makes the view clickable again. On
     * false, it empties the icon and makes the button clickable again.
     */
    class FavTask extends AsyncTask<ConnectToNet , Void , String>{

        @Override
        protected String doInBackground(ConnectToNet... params) {
            // Runs on a background thread; the returned string is handed to onPostExecute on the
            // UI thread.
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // A response that is not JSON, or has no boolean "result", throws JSONException.
                // It is caught and logged, and faveB stays unclickable because neither branch ran.
                JSONObject jsonObject = new JSONObject(s) ;
                if(jsonObject.getBoolean("result")){
                    MyToast.createText(context , context.getResources().getString(R.string.favOk) ,Toast.LENGTH_SHORT);
                    faveB.setImageResource(R.drawable.ic_fav_button_e);
                    faveB.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            faveB.setClickable(false);
                            ConnectToNet net = new ConnectToNet() ;
                            net.setMethod("/addToFav" , false);
                            net.setParametrs(SessionManager.getAccountId(true));
                            net.setParametrs(SessionManager.getPass(true));
                            net.setParametrs("0");
                            net.setParametrs(id);
                            new FavTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , net);
                        }
                    });

                }
                else {
                    faveB.setImageResource(R.drawable.ic_fav_button);
                    faveB.setClickable(true);
                }
            } catch (JSONException e) {
                ShowLog.show("RateError" , e.toString());
            }
        }
    }

    class RateTask extends AsyncTask<ConnectToNet , Void , String>{

        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s) ;
                // "result" holds the new average rating; the string "0" marks a failure and leaves
                // the dialog open with the current pick locked.
                if(!jsonObject.getString("result").equals("0")) {
                    MyToast.createText(context , context.getResources().getString(R.string.reteAdded) ,Toast.LENGTH_SHORT);
                    setRateIcon(jsonObject.getDouble("result"));
                    // A value with a fractional part is shown with one decimal using the default
                    // locale, for example 3.67 becomes "3.7", while a whole value such as 4.0 is
                    // shown through getInt as "4".
                    rateT.setText((jsonObject.getDouble("result")%1)>0? String.format("%.1f" , jsonObject.getDouble("result")): ""+(jsonObject.getInt("result")));
                    dialog.dismiss();
                    // Dismissing and rebuilding gives a new dialog with rateInteget 0 and grey
                    // faces, so the user can rate again.
                    initRateDialog();
                }
                else
                    MyToast.createText(context , context.getResources().getString(R.string.serverError) ,Toast.LENGTH_SHORT);

            } catch (JSONException e) {
                ShowLog.show("RateError" , e.toString());
            }
        }
    }

    class PostContentTask extends AsyncTask<ConnectToNet , Void , String>{



        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s) ;
                // Post parses the JSON; any missing field it needs surfaces as the JSONException
                // caught at the end, which leaves the screen unfilled.
                final Post post = new Post(jsonObject);
                // Must be set before initReportDialog, which reads it to choose the layout and the
                // button behaviour.
                isAdmin = post.isAdmin ;
                initReportDialog();
                // Both the avatar and the name open the author's profile, passing post.accId as
                // the "id" extra.
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context , ViewProfileActivity.class);
                        i.putExtra("id" , post.accId);
                        context.startActivity(i);
                    }
                });
                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context , ViewProfileActivity.class);
                        i.putExtra("id" , post.accId);
                        context.startActivity(i);
                    }
                });
                // An avFeId of "0" means there is no uploaded avatar, so a default picture is
                // chosen from mf: 1 gives the boy icon and any other value the girl icon.
                if(!post.avFeId.equals("0")) {
                    ShowLog.show("Ss" , "FEID ---> "+post.avFeId);
                    // A cached copy is loaded from its local file. Otherwise the thumbnail is
                    // loaded from the UGC server and also cached under avFeId, so the next visit
                    // takes the cached path.
                    if (ImageCaching.isCached(post.avFeId))
                        Picasso.with(context).load(ImageCaching.getImageFile(post.avFeId)).placeholder(R.drawable.ic_boy).into(avatar);
                    else {
                        Picasso.with(context).load(ImageCaching.getThumb(Variables.getUGCServerAddress() + post.avatar, 2)).
                                placeholder(R.drawable.def_back).into(avatar);
                        new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getUGCServerAddress() + post.avatar, 2), post.avFeId);
                    }
                }
                else
                {
                    ShowLog.show("Ss" , "p.mf ---> "+post.mf);
                    if(post.mf == 1)
                        avatar.setImageResource(R.drawable.ic_boy);
                    else
                        avatar.setImageResource(R.drawable.ic_girl);
                }
                name.setText(post.name);
                date.setText(post.date);
                subject.setText(post.title);
                content.setText(post.content);
                // Only the filled state is set here; an unfavourited post keeps the icon from the
                // layout.
                if(post.fav)
                    faveB.setImageResource(R.drawable.ic_fav_button_e);
                // Called after the data arrives, so the rating dialog and the rateB listener exist
                // only for a loaded post.
                initRateDialog();
                if(post.rated){
                    setRateIcon(post.rate);
                    // Uses the same one-decimal or whole-number display as RateTask, casting to
                    // int for whole values.
                    rateT.setText((post.rate%1)>0? String.format("%.1f" , post.rate): ""+(int)(post.rate));
                }
                // The owner sees edit and delete with their separators, and the report entry and
                // its separator are hidden; for other users the visibilities stay as the layout
                // defines them.
                if(post.accId.equals(SessionManager.getAccountId(false))){
                    findViewById(R.id.deleteP).setVisibility(View.VISIBLE);
                    findViewById(R.id.editP).setVisibility(View.VISIBLE);
                    findViewById(R.id.reportP).setVisibility(View.GONE);
                    findViewById(R.id.view1).setVisibility(View.VISIBLE);
                    findViewById(R.id.view2).setVisibility(View.VISIBLE);
                    findViewById(R.id.view3).setVisibility(View.GONE);
                }
                // The delete and edit listeners are attached for every post; only the visibility
                // set above depends on ownership.
                findViewById(R.id.deleteP).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for confirmation first: the negative button only closes the prompt,
                        // and the positive one sends deletePost and closes it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
                        builder.setMessage("\u0622\u06cc\u0627 \u0645\u0627\u06cc\u0644 \u0628\u0647 \u062d\u0630\u0641 \u0645\u0637\u0644\u0628 \u0647\u0633\u062a\u06cc\u062f \u061f");
                        builder.setNegativeButton("\u062e\u06cc\u0631", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton("\u0628\u0644\u0647", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConnectToNet net = new ConnectToNet() ;
                                net.setMethod("deletePost" , false);
                                net.setParametrs(SessionManager.getAccountId(true));
                                net.setParametrs(SessionManager.getPass(true));
                                net.setParametrs(id);
                                new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , net);
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });
                findViewById(R.id.editP).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new edit dialog is created on each click and prefilled from
                        // post.content as loaded, so earlier unsaved edits are not kept.
                        final Dialog editDialog = new Dialog(context) ;
                        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        editDialog.setContentView(R.layout.dialog_edit_post);
                        ChangeFont.setFont(context , editDialog.getWindow().getDecorView(),"sans.ttf");
                        ((EditText)editDialog.findViewById(R.id.content)).setText(post.content);
                        editDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editDialog.dismiss();
                            }
                        });
                        editDialog.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ConnectToNet net = new ConnectToNet() ;
                                net.setMethod("editPost" , false);
                                net.setParametrs(SessionManager.getAccountId(true));
                                net.setParametrs(SessionManager.getPass(true));
                                net.setParametrs(id);
                                // The edited text is passed through Coding.getCoded before it is
                                // added as the fourth parameter, after account, password and post
                                // id.
                                net.setParametrs(Coding.getCoded(((EditText)editDialog.findViewById(R.id.content)).getText().toString()));
                                new EditTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , net);
                                editDialog.dismiss();
                            }
                        });
                        editDialog.show();
                    }
                });
            } catch (JSONException e) {
                // A parse failure is only logged; the views keep their inflated state and the
                // post-dependent handlers are never attached.
                ShowLog.show("PostVideoPlayerError" , e.toString());
            }
        }
    }

    class EditTask extends AsyncTask<ConnectToNet , Void , String>{

        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s) ;
                // A true result closes the screen after the toast; false shows a server error and
                // keeps the screen open so the user can try again.
                if(jsonObject.getBoolean("result")){
                    MyToast.createText(context , getString(R.string.editOk) , Toast.LENGTH_SHORT);
                    finish();
                }
                else
                {
                    MyToast.createText(context , getString(R.string.serverError) , Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                ShowLog.show("PostVideoPlayerError" , e.toString());
            }
        }
    }

    class DeleteTask extends AsyncTask<ConnectToNet , Void , String>{

        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s) ;
                // On success the activity finishes, because the post it shows no longer exists; on
                // false the screen stays open.
                if(jsonObject.getBoolean("result")){
                    MyToast.createText(context , getString(R.string.deleteOk) , Toast.LENGTH_SHORT);
                    finish();
                }
                else
                {
                    MyToast.createText(context , getString(R.string.serverError) , Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                ShowLog.show("PostVideoPlayerError" , e.toString());
            }
        }
    }

    /**
     * Any result other than "0" and "-1" is reported to the user as a successful report.
     */
    class ReportTask extends AsyncTask<ConnectToNet , Void , String>{

        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s) ;
                if(!jsonObject.getString("result").equals("0") && !jsonObject.getString("result").equals("-1")){
                    MyToast.createText(context , context.getResources().getString(R.string.sendReportOk) ,Toast.LENGTH_SHORT);
                }
                else
                {
                    // "-1" shows the report-error message and "0" the generic server-error
                    // message.
                    if(jsonObject.getString("result").equals("-1"))
                        MyToast.createText(context , context.getResources().getString(R.string.reportError) ,Toast.LENGTH_SHORT);
                    else
                        MyToast.createText(context , context.getResources().getString(R.string.serverError) ,Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                ShowLog.show("RateError" , e.toString());
            }
        }
    }

    class ChangePostTask extends AsyncTask<ConnectToNet , Void , String>{

        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s) ;
                // A true result closes the screen after the confirmation toast; false leaves it
                // open with a server-error toast.
                if(jsonObject.getBoolean("result")){
                    MyToast.createText(context , context.getResources().getString(R.string.requestOk) ,Toast.LENGTH_SHORT);
                    finish();
                }
                else
                    MyToast.createText(context , context.getResources().getString(R.string.serverError) ,Toast.LENGTH_SHORT);
            } catch (JSONException e) {
                ShowLog.show("RateError" , e.toString());
            }
        }
    }
}
