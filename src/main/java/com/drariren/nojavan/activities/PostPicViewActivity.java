/*
 * Shows one post and lets the user rate, report, favourite, or, when allowed, delete, edit or
 * change its status. onCreate sends a request for the post named by the "id" extra and runs it in
 * PostContentTask. That task's onPostExecute fills the views, sets isAdmin, and only then builds
 * the report and rating dialogs, so the rate and report buttons do nothing until the content
 * arrives. Every other action builds a ConnectToNet request from shared fields (id, rateInteget,
 * reportMode, changeMode, deleteText) set by the click listeners. Each request runs in its own
 * AsyncTask, whose onPostExecute reads the JSON "result" on the main thread, shows a toast, and
 * for delete, edit and status change finishes the activity on success.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.drariren.nojavan.Adapters.PostImagesAdapter;
import com.drariren.nojavan.Classes.Post;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.Animations;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPicViewActivity extends AppCompatActivity {

    ImageView avatar,poster;
    TextView name,date,subject,content,rateT,postImageCounter;
    ViewPager2 postImagesPager;
    ImageView rateB,faveB,reportB;
    ConstraintLayout ratingParent;
    Activity context;
    /**
     * 0 means no face has been chosen in the current rating dialog. The rate listener acts only
     * while it is 0, so each dialog instance sends at most one rating request, and initRateDialog
     * puts it back to 0.
     */
    int rateInteget=0;
    ImageView angry,sad,laughing,poker,happy,navi,search;
    /**
     * dialog is the rating dialog. reportDialog uses either the report layout or the change-post
     * layout, chosen by isAdmin when it is built.
     */
    Dialog dialog,reportDialog;
    /**
     * Post identifier from the launching intent. It is sent with every request this screen makes.
     */
    String id="";
    /**
     * Each holds 1, 2 or 3 according to which of the three dialog buttons was pressed. It is read
     * when the request is built.
     */
    int reportMode=0,changeMode=0;
    String deleteText="";
    /**
     * Copied from the loaded Post. It stays false until PostContentTask has parsed the content.
     */
    boolean isAdmin=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_pic_view);
        // The activity reference is kept so the anonymous listeners and inner tasks can use it as
        // a Context.
        context=this;
        // Must follow setContentView, since initViews looks up views in the inflated layout.
        initViews();
        // keep the scroll content clear of the rating bar
        ratingParent.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs after layout, so getMeasuredHeight returns the real bar height. The
                    // padding is 4dp on the other three sides, and the bottom is the bar height
                    // plus 10 px. Any exception is swallowed, which leaves the padding unchanged.
                    findViewById(R.id.scroll).setPadding(Variables.getDpValue(context,4),Variables.getDpValue(context,4),Variables.getDpValue(context,4),ratingParent.getMeasuredHeight()+10);}
                catch (Exception e){
                }
            }
        });
        // Applied after initViews so the font reaches every view in the decor view tree.
        ChangeFont.setFont(context,getWindow().getDecorView(),"sans.ttf");
        id=getIntent().getStringExtra("id");
        ConnectToNet connectToNet=new ConnectToNet();
        // Parameters are added in order: account id, password, post id. The other requests here
        // follow the same pattern, with their extra values appended last.
        connectToNet.setMethod("getPostContent",true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(id);
        // executeOnExecutor with THREAD_POOL_EXECUTOR runs this task in parallel with the other
        // tasks instead of queueing them on AsyncTask's default serial executor.
        new PostContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);

    }
    /**
     * Called from PostContentTask after isAdmin is set, because the layout choice depends on it.
     * Both layouts must provide report1, report2 and report3, and the admin layout must also
     * provide the causeDelete field.
     */
    void initReportDialog(){
        reportDialog=new Dialog(context);
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(!isAdmin){
            reportDialog.setContentView(R.layout.dialog_report);
        }else{
            reportDialog.setContentView(R.layout.dialog_change_post);
        }
        ChangeFont.setFont(context,reportDialog.getWindow().getDecorView(),"sans.ttf");
        // The report button gets its listener only here, so before the content loads a tap does
        // nothing.
        reportB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportDialog.show();
            }
        });
        Button r1= reportDialog.findViewById(R.id.report1);
        r1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A normal user's choice becomes a report reason. An admin's choice becomes a
                // status change that also carries the text typed into causeDelete at the moment of
                // the tap.
                if(!isAdmin){
                    reportMode=1;
                    checkSelectReport();
                }else{
                    changeMode=1;
                    deleteText=((EditText)reportDialog.findViewById(R.id.causeDelete)).getText().toString();
                    changePostStatus();
                }


            }
        });
        Button r2= reportDialog.findViewById(R.id.report2);
        r2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isAdmin){
                    reportMode=2;
                    checkSelectReport();
                }else{
                    changeMode=2;
                    deleteText=((EditText)reportDialog.findViewById(R.id.causeDelete)).getText().toString();
                    changePostStatus();
                }

            }
        });
        Button r3= reportDialog.findViewById(R.id.report3);
        r3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isAdmin) {
                    reportMode = 3;
                    checkSelectReport();
                }else{
                    changeMode=3;
                    deleteText=((EditText)reportDialog.findViewById(R.id.causeDelete)).getText().toString();
                    changePostStatus();
                }

            }
        });

    }

    /**
     * Resets the pager, counter and poster before choosing one of three cases, so a repeated call
     * never leaves a stale adapter visible. With no images the default background goes into
     * poster. One image loads into poster and opens zoom on tap. Two or more images switch to the
     * pager and the counter.
     */
    private void showPostImages(Post post) {
        String[] images = splitPostValues(post.pic);
        // feIds may be shorter than images. Every lookup falls back to "0" when an index has no
        // matching feId.
        String[] feIds = splitPostValues(post.feId);

        postImagesPager.setVisibility(View.GONE);
        postImageCounter.setVisibility(View.GONE);
        poster.setVisibility(View.VISIBLE);
        postImagesPager.setAdapter(null);

        // An empty array comes from a null, blank or "0" pic value (see splitPostValues).
        if (images.length == 0) {
            Picasso.with(context).load(R.drawable.def_back).into(poster);
            return;
        }

        if (images.length == 1) {
            String pic = images[0];
            String feId = feIds.length > 0 ? feIds[0] : "0";
            loadSinglePostImage(pic, feId);
            // Example: pic "a.jpg" with feId "0" still zooms, but it is sent with feId "0".
            poster.setOnClickListener(v -> openImageZoom(pic, feId));
            return;
        }

        poster.setVisibility(View.GONE);
        postImagesPager.setVisibility(View.VISIBLE);
        postImageCounter.setVisibility(View.VISIBLE);

        PostImagesAdapter adapter = new PostImagesAdapter(context, images, feIds);
        // The tapped page is read from the pager's current item. Example: images "a.jpg,b.jpg"
        // with feId "12" gives page 0 → ("a.jpg","12") and page 1 → ("b.jpg","0").
        adapter.setOnImageClickListener(v -> {
            int current = postImagesPager.getCurrentItem();
            if (current >= 0 && current < images.length) {
                String pic = images[current];
                String feId = current < feIds.length ? feIds[current] : "0";
                openImageZoom(pic, feId);
            }
        });

        postImagesPager.setAdapter(adapter);
        // Starts on the first page without animation, which matches the "1 / n" counter text set
        // just below.
        postImagesPager.setCurrentItem(0, false);
        postImagesPager.setUserInputEnabled(true);
        postImageCounter.setText("1 / " + images.length);

        // The counter shows position + 1 because pages are zero-based. Example: the second of
        // three pages shows "2 / 3".
        postImagesPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                postImageCounter.setText((position + 1) + " / " + images.length);
            }
        });
    }

    /**
     * Turns a comma-separated server field into trimmed, non-empty items. Null, blank or a whole
     * value of "0" gives an empty array. Example: " a.jpg, ,b.jpg " becomes ["a.jpg","b.jpg"],
     * while "0,a.jpg" keeps both items because only the whole string is compared with "0".
     */
    private String[] splitPostValues(String values) {
        if (values == null || values.trim().isEmpty() || "0".equals(values.trim())) {
            return new String[0];
        }

        ArrayList<String> result = new ArrayList<>();
        String[] raw = values.split(",");
        for (String item : raw) {
            String value = item.trim();
            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        // Passing new String[0] makes toArray allocate a correctly sized String array.
        return result.toArray(new String[0]);
    }

    /**
     * A feId of "0" means there is no cache key. Otherwise the cached file is used when
     * ImageCaching has one. When it doesn't, the thumbnail URL is built from the UGC server
     * address plus pic with size argument 3, loaded into poster, and cached under feId for the
     * next visit.
     */
    private void loadSinglePostImage(String pic, String feId) {
        if (!"0".equals(feId) && ImageCaching.isCached(feId)) {
            Picasso.with(context).load(ImageCaching.getImageFile(feId)).placeholder(R.drawable.def_back).into(poster);
        } else {
            String thumbUrl = ImageCaching.getThumb(Variables.getUGCServerAddress() + pic, 3);
            Picasso.with(context).load(thumbUrl).placeholder(R.drawable.def_back).into(poster);
            if (!"0".equals(feId)) {
                new ImageCaching().cacheImage(thumbUrl, feId);
            }
        }
    }

    private void openImageZoom(String pic, String feId) {
        logImageZoom(pic, feId);
        Intent intent = new Intent(context, PicZoomViewActivity.class);
        // Both values are trimmed again before they go into the extras. The "download" extra is
        // always false from this screen.
        intent.putExtra("pic", pic.trim());
        intent.putExtra("feId", feId.trim());
        intent.putExtra("download", false);
        context.startActivity(intent);
    }

    private void logImageZoom(String pic, String feId) {
        ShowLog.show("ZOOM_SEND", "pic=" + pic + " | feId=" + feId);
    }
    /**
     * Maps the tapped face to a rating: angry 1, sad 2, poker 3, happy 4, laughing 5. Each case
     * sends the rating at once through checkSelectRate. When a rating is already set, or the id
     * matches no face, execution reaches only the log line.
     */
    View.OnClickListener rate=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(rateInteget==0){
                switch (view.getId()){
                    case R.id.angryFace:{
                        rateInteget=1;
                        checkSelectRate();
                        return;
                    }
                    case R.id.sadFace:{
                        rateInteget=2;
                        checkSelectRate();
                        return;
                    }
                    case R.id.pokerFace:{
                        rateInteget=3;
                        checkSelectRate();
                        return;
                    }
                    case R.id.happyFace:{
                        rateInteget=4;
                        checkSelectRate();
                        return;
                    }
                    case R.id.laughingFace:{
                        rateInteget=5;
                        checkSelectRate();
                        return;
                    }
                }
            }

            ShowLog.show("tag","ssssss");

        }

    };
    /**
     * Builds a fresh rating dialog each time and resets rateInteget. PostContentTask calls it
     * once, and RateTask calls it again after a successful rating, so the faces go back to their
     * layout icons with no selection. rateB must already be found by initViews.
     */
    void initRateDialog(){
        rateInteget=0;
        dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);
         angry=dialog.findViewById(R.id.angryFace);
         sad=dialog.findViewById(R.id.sadFace);
         poker=dialog.findViewById(R.id.pokerFace);
         happy=dialog.findViewById(R.id.happyFace);
         laughing=dialog.findViewById(R.id.laughingFace);
        angry.setOnClickListener(rate);
        sad.setOnClickListener(rate);
        poker.setOnClickListener(rate);
        happy.setOnClickListener(rate);
        laughing.setOnClickListener(rate);
        rateB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        });
        reportB=findViewById(R.id.reportB);
    }
    /**
     * Buckets the average rating: below 2 angry, [2,3) sad, [3,4) poker, [4,5) happy, 5 or more
     * laughing. Example: 3.5 is not below 3 but is below 4, so it gets the poker icon.
     */
    void setRateIcon(double rate){
        if(rate<2){
            rateB.setImageResource(R.drawable.ic_angry_face_g);
        }else if(rate<3){
            rateB.setImageResource(R.drawable.ic_sad_face_g);
        }else if(rate<4){
            rateB.setImageResource(R.drawable.ic_poker_face_g);
        }else if(rate<5){
            rateB.setImageResource(R.drawable.ic_happy_face_g);
        }else{
            rateB.setImageResource(R.drawable.ic_laughing_face_g);
        }
    }
    /**
     * Finds the views used by the rest of the screen, hides the two toolbar toggles, and swaps the
     * imageView4 icon.
     */
    void initViews(){
        avatar=findViewById(R.id.avatar);
        name=findViewById(R.id.name);
        date=findViewById(R.id.date);
        ratingParent=findViewById(R.id.ratingParent);
        subject=findViewById(R.id.subName);
        content=findViewById(R.id.content);
        poster=findViewById(R.id.poster);
        rateB=findViewById(R.id.rateB);
        rateT=findViewById(R.id.rateT);
        faveB=findViewById(R.id.addToFav);
        reportB=findViewById(R.id.reportB);
        search=findViewById(R.id.leftToggle);
        navi=findViewById(R.id.toggleNavi);
        postImagesPager=findViewById(R.id.postImagesPager);
        postImageCounter=findViewById(R.id.postImageCounter);
        search.setVisibility(View.INVISIBLE);
        navi.setVisibility(View.INVISIBLE);
        ImageView profile=findViewById(R.id.imageView4);
        profile.setImageResource(R.drawable.ic_plus_we);
        faveB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled before the request so repeated taps can't queue more
                // favourite requests. FavTask's result makes it clickable again.
                faveB.setClickable(false);
                ConnectToNet connectToNet=new ConnectToNet();
                connectToNet.setMethod("/addToFav",false);
                connectToNet.setParametrs(SessionManager.getAccountId(true));
                connectToNet.setParametrs(SessionManager.getPass(true));
                // A fixed "0" is sent before the post id in every favourite request from this
                // screen.
                connectToNet.setParametrs("0");
                connectToNet.setParametrs(id);
                new FavTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);
            }
        });

    }
    /**
     * Sends the report reason from reportMode as a string. It dismisses the dialog right away
     * without waiting for the result, which ReportTask shows as a toast.
     */
    void checkSelectReport(){
        ConnectToNet connectToNet=new ConnectToNet();
        connectToNet.setMethod("reportPost",false);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(id);
        connectToNet.setParametrs(reportMode+"");
        new ReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);
        reportDialog.dismiss();

    }
    /**
     * Unlike the other requests, every parameter passes through Coding.encryptString, including
     * the admin's free-text cause, and the account id and password come from the false-argument
     * getters.
     */
    void changePostStatus(){
        ShowLog.show("S",SessionManager.getAccountId(false));
        ConnectToNet connectToNet=new ConnectToNet();
        connectToNet.setMethod("/changePostStatus",false);
        connectToNet.setParametrs(Coding.encryptString(SessionManager.getAccountId(false)));
        connectToNet.setParametrs(Coding.encryptString(SessionManager.getPass(false)));
        connectToNet.setParametrs(Coding.encryptString(id));
        connectToNet.setParametrs(Coding.encryptString(changeMode+""));
        connectToNet.setParametrs(Coding.encryptString(deleteText));
        new ChangePostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);
        reportDialog.dismiss();
    }
    /**
     * The request is sent first, then the dialog is updated at once: the chosen face gets its _p
     * drawable, the other four get _g, all animations are cleared, and the chosen face is scaled
     * to 1.2. A rating outside 1–5 matches no case and changes nothing.
     */
    void checkSelectRate(){
        ConnectToNet connectToNet=new ConnectToNet();
        connectToNet.setMethod("ratePost",false);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(id);
        connectToNet.setParametrs(rateInteget+"");
        new RateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);

        switch(rateInteget){
            case 1:{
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
                Animations.scaleView(angry,1.2f);

                break;


            }
            case 2:{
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
                Animations.scaleView(sad,1.2f);

                break;

            }
            case 3:{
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
                Animations.scaleView(poker,1.2f);

                break;

            }
            case 4:{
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
                Animations.scaleView(happy,1.2f);

                break;

            }
            case 5:{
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
                Animations.scaleView(laughing,1.2f);

                break;

            }
        }
    }
    /**
     * doInBackground runs the blocking getResult off the main thread. onPostExecute runs on the
     * main thread, so views can be updated there. The next five tasks use the same split.
     */
    class RateTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                JSONObject jsonObject=new JSONObject(s);
                // "0" means failure. Any other value is read as the post's new rating. getString
                // also accepts a numeric JSON value and returns its text.
                if(!jsonObject.getString("result").equals("0")){
                    MyToast.createText(context,context.getResources().getString(R.string.reteAdded),Toast.LENGTH_SHORT);
                    setRateIcon(jsonObject.getDouble("result"));
                    // A fractional rating shows one decimal and a whole one shows as an integer.
                    // Example: 3.5 → "3.5", 4.0 → "4". String.format uses the default locale.
                    rateT.setText((jsonObject.getDouble("result")%1>0)?String.format("%.1f", jsonObject.getDouble("result")):""+jsonObject.getInt("result") );
                    dialog.dismiss();
                    // Rebuilding the dialog resets rateInteget to 0 so the user can rate again. On
                    // a "0" result the dialog stays open with rateInteget still set, so further
                    // taps reach only the log line.
                    initRateDialog();
                }else{
                    MyToast.createText(context,context.getResources().getString(R.string.serverError),Toast.LENGTH_SHORT);
                }
            }catch (JSONException e){
                ShowLog.show("RateError",e.toString());
            }
        }
    }
    class ReportTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                JSONObject jsonObject=new JSONObject(s);
                // Any result other than "0" and "-1" counts as a sent report.
                if(!jsonObject.getString("result").equals("0") && !jsonObject.getString("result").equals("-1")){
                    MyToast.createText(context,context.getResources().getString(R.string.sendReportOk),Toast.LENGTH_SHORT);

                }else{
                    // "-1" shows the reportError message, while "0" shows the generic server
                    // error.
                    if(jsonObject.getString("result").equals("-1")){
                        MyToast.createText(context,context.getResources().getString(R.string.reportError),Toast.LENGTH_SHORT);
                    }else {
                        MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
                    }
                }
            }catch (JSONException e){
                ShowLog.show("RateError",e.toString());
            }
        }
    }
    class ChangePostTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                JSONObject jsonObject=new JSONObject(s);
                // getBoolean accepts a JSON boolean or the strings "true"/"false". Any other value
                // throws JSONException, which is logged with no toast.
                if(jsonObject.getBoolean("result")){
                    MyToast.createText(context,context.getResources().getString(R.string.requestOk),Toast.LENGTH_SHORT);
                    // A successful status change closes the screen instead of refreshing it.
                    finish();
                }else{
                    MyToast.createText(context,context.getResources().getString(R.string.serverError),Toast.LENGTH_SHORT);
                }

            }catch (JSONException e){
                ShowLog.show("RateError",e.toString());
            }
        }
    }
    class FavTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                JSONObject jsonObject=new JSONObject(s);
                // setOnClickListener makes the view clickable again, so installing this listener
                // re-enables the button that was disabled when the request was sent. On a false
                // result the icon changes and the button is enabled again.
                if(jsonObject.getBoolean("result")){
                    MyToast.createText(context,context.getResources().getString(R.string.favOk),Toast.LENGTH_SHORT);
                    // The filled icon marks the post as a favourite.
                    faveB.setImageResource(R.drawable.ic_fav_button_e);
                    faveB.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            faveB.setClickable(false);
                            ConnectToNet connectToNet=new ConnectToNet();
                            connectToNet.setMethod("/addToFav",false);
                            connectToNet.setParametrs(SessionManager.getAccountId(true));
                            connectToNet.setParametrs(SessionManager.getPass(true));
                            connectToNet.setParametrs("0");
                            connectToNet.setParametrs(id);
                            new FavTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);
                        }
                    });

                }else{
                    faveB.setImageResource(R.drawable.ic_fav_button);
                    faveB.setClickable(true);
                }



            }catch (JSONException e){
                ShowLog.show("RateError",e.toString());
            }
        }
    }

    /**
     * Runs the content request started in onCreate. The ordering is deliberate: isAdmin is set
     * before initReportDialog picks its layout, and initRateDialog runs after the content fills
     * in. If parsing throws, none of the listeners below are installed.
     */
    class PostContentTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                JSONObject jsonObject=new JSONObject(s);
                Post post=new Post(jsonObject);
                // Must come before initReportDialog, which reads isAdmin to choose the admin or
                // the user layout.
                isAdmin=post.isAdmin;
                initReportDialog();
                // The avatar and the name both open the author's profile, passing the author's
                // accId as "id".
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(context,ViewProfileActivity.class);
                        intent.putExtra("id",post.accId);
                        context.startActivity(intent);
                    }
                });
                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(context,ViewProfileActivity.class);
                        intent.putExtra("id",post.accId);
                        context.startActivity(intent);
                    }
                });
                // An avFeId of "0" means there is no uploaded avatar, so a default is chosen by
                // mf: 1 gives the boy icon, anything else the girl icon. Otherwise the cached file
                // is used, or a size-2 thumbnail is loaded and cached under avFeId.
                if(!post.avFeId.equals("0")){
                    if(ImageCaching.isCached(post.avFeId)){
                        Picasso.with(context).load(ImageCaching.getImageFile(post.avFeId)).placeholder(R.drawable.ic_boy).into(avatar);
                    }else{
                        Picasso.with(context).load(ImageCaching.getThumb(Variables.getUGCServerAddress()+post.avatar,2)).placeholder(R.drawable.def_back).into(avatar);
                        new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getUGCServerAddress()+post.avatar,2),post.avFeId);
                    }
                }else{
                    if(post.mf==1){
                        avatar.setImageResource(R.drawable.ic_boy);
                    }else{
                        avatar.setImageResource(R.drawable.ic_girl);
                    }
                }
                name.setText(post.name);
                date.setText(post.date);
                subject.setText(post.title);
                content.setText(post.content);
                // Only sets the filled icon. A post that isn't a favourite keeps the layout's
                // default icon.
                if(post.fav){
                    faveB.setImageResource(R.drawable.ic_fav_button_e);
                }
                showPostImages(post);
                // Follows showPostImages, and rateB gets its click listener only here, so rating
                // can't start before the content is known.
                initRateDialog();
                if(post.rated){
                    setRateIcon(post.rate);
                    // Same formatting as in RateTask: one decimal for a fractional rating, an
                    // integer otherwise. It is shown only when post.rated is true.
                    rateT.setText((post.rate%1>0.0)?String.format("%.1f", post.rate):""+(int)post.rate);
                }
                // The owner is found by comparing the post's accId with getAccountId(false). The
                // owner sees delete and edit, and the report entry and view3 are hidden.
                if(post.accId.equals(SessionManager.getAccountId(false))) {
                    findViewById(R.id.deleteP).setVisibility(View.VISIBLE);
                    findViewById(R.id.editP).setVisibility(View.VISIBLE);
                    findViewById(R.id.reportP).setVisibility(View.GONE);
                    findViewById(R.id.view1).setVisibility(View.VISIBLE);
                    findViewById(R.id.view2).setVisibility(View.VISIBLE);
                    findViewById(R.id.view3).setVisibility(View.GONE);

                }
                // The delete and edit listeners are installed for every viewer. Only the
                // visibility set above for the owner exposes them.
                findViewById(R.id.deleteP).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder alertDialog=new AlertDialog.Builder(context);
                        // A confirmation dialog. Only its positive button sends the delete
                        // request, and the negative button just dismisses it.
                        alertDialog.setMessage("آیا مایل به حذف مطلب هستید ؟");
                        alertDialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        alertDialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ConnectToNet connectToNet=new ConnectToNet();
                                // Sends only the session credentials and the post id. DeleteTask
                                // finishes the activity on success.
                                connectToNet.setMethod("deletePost",false);
                                connectToNet.setParametrs(SessionManager.getAccountId(true));
                                connectToNet.setParametrs(SessionManager.getPass(true));
                                connectToNet.setParametrs(id);
                                new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);

                                dialogInterface.dismiss();
                            }
                        });
                        alertDialog.show();

                    }
                });
                findViewById(R.id.editP).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This local dialog shadows the rating-dialog field, so every dialog
                        // reference in this listener means the edit dialog.
                        Dialog dialog=new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_edit_post);
                        ChangeFont.setFont(context,dialog.getWindow().getDecorView(),"sans.ttf");
                        ((EditText)dialog.findViewById(R.id.content)).setText(post.content);
                        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ConnectToNet connectToNet=new ConnectToNet();
                                connectToNet.setMethod("editPost",false);
                                connectToNet.setParametrs(SessionManager.getAccountId(true));
                                connectToNet.setParametrs(SessionManager.getPass(true));
                                connectToNet.setParametrs(id);
                                // The edited text passes through Coding.getCoded before it is sent
                                // as the last parameter. The dialog closes without waiting for
                                // EditTask.
                                connectToNet.setParametrs(Coding.getCoded(((EditText)dialog.findViewById(R.id.content)).getText().toString()));
                                new EditTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });

            }catch (JSONException e){
                // On a parse failure the views stay empty and the rate, report, avatar, delete and
                // edit actions stay unwired. Only a log entry is written.
                ShowLog.show("PostVideoPlayerError",e.toString());
            }
        }
    }
    class DeleteTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                JSONObject jsonObject=new JSONObject(s);
                // On true the activity finishes, since the post it shows has been deleted. On
                // false it stays open with a server-error toast.
                if(jsonObject.getBoolean("result")){
                    MyToast.createText(context,getString(R.string.deleteOk),Toast.LENGTH_SHORT);
                    finish();
                }else{
                    MyToast.createText(context,getString(R.string.serverError),Toast.LENGTH_SHORT);
                }
            }catch(JSONException e){
                ShowLog.show("PostVideoPlayerError",e.toString());
            }
        }
    }
    class EditTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                JSONObject jsonObject=new JSONObject(s);
                // On success the activity finishes instead of showing the edited content. On false
                // the old content stays and a server-error toast appears.
                if(jsonObject.getBoolean("result")){
                    MyToast.createText(context,getString(R.string.editOk),Toast.LENGTH_SHORT);
                    finish();
                }else{
                    MyToast.createText(context,getString(R.string.serverError),Toast.LENGTH_SHORT);
                }
            }catch(JSONException e){
                ShowLog.show("PostVideoPlayerError",e.toString());
            }
        }
    }
}
