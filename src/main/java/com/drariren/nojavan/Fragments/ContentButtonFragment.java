/*
 * Shows the action bar under one content item, with buttons for rating, comments, favourites,
 * sharing and downloading. onActivityCreated reads the item's fields from the fragment arguments
 * and builds the views, then the rating dialog and the download dialog, in that order, because
 * each step uses fields set by the one before. Rating and favourite requests are built as
 * ConnectToNet objects and run on the AsyncTask thread pool. RateTask and FavTask then update the
 * shared button views and the LoadingDialog on the main thread. Comments and sharing start other
 * activities, and download links open a URL on the server through an ACTION_VIEW intent.
 */
package com.drariren.nojavan.Fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.Animations;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.LoadingDialog;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Tracking;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;
import com.drariren.nojavan.activities.CommentsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentButtonFragment extends Fragment {

    View rootView;
    FragmentActivity context;
    /**
     * Taken from the "hasDownload" argument, and true when that key is missing; when false,
     * initDownloadDialog hides the download controls instead of wiring the button.
     */
    boolean hasDownload;

    /**
     * initial Views for Show Content
     */
    ImageView rateButton, downloadButton, sendCommentButton, favButton, shareButton;
    Button lowQ,highQ,medQ;
    TextView rateT;

    /**
     * rating Dialog and Views
     */
    Dialog ratingDialog,downloadDialog;
    ImageView angry, sad, poker, happy, laughing;

    /**
     * initial Rate Parametres
     */
    boolean rated = false;
    /**
     * The item's current rate as passed in the arguments; it is only shown when rated is true.
     */
    double rate = 0;
    /**
     * The face picked in the open rating dialog, from 1 to 5, or 0 before a pick; initRateDialog
     * sets it back to 0.
     */
    int rateInteger = 0;

    /**
     * initial Fav Parametres
     */
    boolean fav = false;

    /**
     * other variables
     */
    String contentId = "", title = "", type = "";
    /**
     * One loading dialog that is shared by every favourite request; it is shown on click and
     * dismissed in FavTask.onPostExecute on both the success and the parse-error path.
     */
    LoadingDialog dialog;


    /**
     * A hex colour string from the arguments; initViews matches it exactly against three known
     * values to choose the tab background image.
     */
    String backcolor = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in rootView, because onActivityCreated and initViews look up
        // every child view through it.
        return rootView = inflater.inflate(R.layout.fragment_content_button, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // backcolor must be read before initViews, which uses it to pick the tab background.
        backcolor=getArguments().getString("backcolor");
        initViews();
        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");

        contentId = getArguments().getString("id");
        title = getArguments().getString("title");
        type = getArguments().getString("type");
        rated = getArguments().getBoolean("rated");
        rate = getArguments().getDouble("rate");
        fav = getArguments().getBoolean("fav");
        // The second argument is the default, so callers that never pass "hasDownload" still get a
        // working download button.
        hasDownload = getArguments().getBoolean("hasDownload", true);
        // Fills the heart icon when the item is already a favourite; otherwise the layout's own
        // icon stays.
        if (fav)
            favButton.setImageResource(R.drawable.ic_fav_button_e);
        try {
            // downloadInfo must be parsed before initDownloadDialog() below, which reads the size and URL
            // fields from it. Without the argument it stays empty and every quality stays hidden.
            if (getArguments().containsKey("jso"))
                downloadInfo=new JSONObject(getArguments().getString("jso"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initRateDialog();
        // The saved rate sets both the face icon and the label, so the rate is visible before the
        // user rates again.
        if (rated) {
            setRateIcon(rate);
            ShowLog.show("f",""+(rate%1));
            // A whole rate prints without decimals, and any other rate prints with one decimal:
            // 4.0 shows "4", while 3.46 has a remainder of 0.46 and shows "3.5".
            rateT.setText((rate%1)>0?String.format("%.1f", rate):(int) rate+"");
        }

        initDownloadDialog();

        // Leave room at the bottom of the list for this button bar once it has been measured
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs inside post() so the bar has been measured. The list gets 4dp of
                    // padding on the left, top and right, plus a bottom padding of the bar's
                    // height plus 10 px. Video pages skip this step. Any exception is ignored, for
                    // example when the activity has no view with that id or the fragment is no
                    // longer attached.
                    if (!type.equals("video"))
                        getActivity().findViewById(R.id.graphicRecycler).setPadding(Variables.getDpValue(context, 4), Variables.getDpValue(context, 4), Variables.getDpValue(context, 4), rootView.getMeasuredHeight() + 10);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Finds the bar's views in rootView and attaches the comment, favourite and share listeners;
     * rateButton must be set here before initRateDialog adds its listener.
     */
    void initViews() {
        dialog = new LoadingDialog(context);
        if(backcolor!=null&&!backcolor.isEmpty()){
            // A colour that matches none of the three values leaves the tab background from the
            // layout unchanged.
            if(backcolor.equals("#00bdf2"))
                ((ImageView)rootView.findViewById(R.id.tabColor)).setImageResource(R.drawable.ic_tabs_back_blue);
            else if(backcolor.equals("#e55a65"))
                ((ImageView)rootView.findViewById(R.id.tabColor)).setImageResource(R.drawable.ic_tabs_back_light_red);
            else if(backcolor.equals("#f57e25"))
                ((ImageView)rootView.findViewById(R.id.tabColor)).setImageResource(R.drawable.ic_tabs_back_orange);
        }
        rateButton = rootView.findViewById(R.id.rateB);
        rateT = rootView.findViewById(R.id.rateT);
        downloadButton = rootView.findViewById(R.id.download);
        sendCommentButton = rootView.findViewById(R.id.commentB);
        // Opens the comments screen for this item; the only extra it receives is the content id
        // under "id".
        sendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(context,CommentsActivity.class);
                intent.putExtra("id",contentId);
                startActivity(intent);
            }
        });

        favButton = rootView.findViewById(R.id.addToFav);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
                // The button is made unclickable, so a second tap cannot send another request
                // while one is running; FavTask makes it clickable again when the reply arrives.
                favButton.setClickable(false);
                ConnectToNet addToFavCommunication = new ConnectToNet();
                addToFavCommunication.setMethod("/addToFav", false);
                addToFavCommunication.setParametrs(SessionManager.getAccountId(true));
                addToFavCommunication.setParametrs(SessionManager.getPass(true));
                addToFavCommunication.setParametrs(contentId);
                // The parameters go in this order: account id, password, content id, and "0".
                addToFavCommunication.setParametrs("0");
                new FavTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addToFavCommunication);
            }
        });

        shareButton = rootView.findViewById(R.id.shareB);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Builds the shared text from the app string, the type label, the title and a
                // link. For example, type "pic" with id "12" gives a link that ends in
                // "/showContent?pic&ctyu=12" after the server address.
                String text = getActivity().getString(R.string.nojavan1) +
                        "\n\n" + getTypeLabel(type);
                text += " | " + title + "\n\n";
                text = text + Variables.getServerAddress() + "/";
                text = text + "showContent?";
                text = text + type;
                text = text + "&ctyu=";
                text = text + contentId+"\n";

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                // Starts the chooser for a result, so that onActivityResult runs when the user
                // comes back and the share can be counted.
                startActivityForResult(Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_using)), 0);
            }
        });

    }

    /**
     * Returns a fixed label for each of the four known types; any other value, including an
     * unknown type, gets the label in the default branch.
     */
    String getTypeLabel(String s){
        switch (s){
            case "pic":
                return "قاب";
            case "text":
                return "خواندنی";
            case "video":
                return "تماشایی";
            case "graphic":
                return "دیدنی";
            default:
                return "شنیدنی";
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Records a share event for this item for every result it receives, whatever the request
        // or result code, including a cancelled chooser.
        Tracking.ShareEvent(contentId);
    }

    // Faces map to rates 1 (angry) .. 5 (laughing); 0 means nothing chosen yet
    View.OnClickListener rateClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the first tap is acted on; later taps do nothing until initRateDialog resets
            // rateInteger, which happens only after the server accepts a rate.
            if (rateInteger == 0)
                switch (view.getId()) {
                    case R.id.angryFace:
                        rateInteger = 1;
                        checkSelectRate();
                        break;
                    case R.id.sadFace:
                        rateInteger = 2;
                        checkSelectRate();
                        break;
                    case R.id.pokerFace:
                        rateInteger = 3;
                        checkSelectRate();
                        break;
                    case R.id.happyFace:
                        rateInteger = 4;
                        checkSelectRate();
                        break;
                    case R.id.laughingFace:
                        rateInteger = 5;
                        checkSelectRate();
                        break;
                }
        }
    };

    /**
     * Builds a new rating dialog each time it is called, so after a successful rate the faces go
     * back to their layout images and a new choice is possible. It also attaches the open-dialog
     * listener to rateButton, which initViews must already have set.
     */
    void initRateDialog() {
        rateInteger = 0;
        ratingDialog = new Dialog(context);
        ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ratingDialog.setContentView(R.layout.dialog_rate);
        angry = ratingDialog.findViewById(R.id.angryFace);
        sad = ratingDialog.findViewById(R.id.sadFace);
        poker = ratingDialog.findViewById(R.id.pokerFace);
        happy = ratingDialog.findViewById(R.id.happyFace);
        laughing = ratingDialog.findViewById(R.id.laughingFace);

        angry.setOnClickListener(rateClick);
        sad.setOnClickListener(rateClick);
        poker.setOnClickListener(rateClick);
        happy.setOnClickListener(rateClick);
        laughing.setOnClickListener(rateClick);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingDialog.show();
            }
        });
    }

    /**
     * Maps a rate onto five bands, each with its own face: below 2 is angry, below 3 is sad, below
     * 4 is poker, below 5 is happy, and 5 or above is laughing. For example, 3.5 shows the poker
     * face, and 0 shows the angry face.
     */
    void setRateIcon(double rate){
        if (rate < 2) {
            rateButton.setImageResource(R.drawable.ic_angry_face_g);
        } else if (rate < 3) {
            rateButton.setImageResource(R.drawable.ic_sad_face_g);
        } else if (rate < 4) {
            rateButton.setImageResource(R.drawable.ic_poker_face_g);
        } else if (rate < 5) {
            rateButton.setImageResource(R.drawable.ic_happy_face_g);
        } else
            rateButton.setImageResource(R.drawable.ic_laughing_face_g);
    }

    /**
     * Sends the chosen rate to the server at once, then marks the chosen face in the dialog while
     * RateTask waits for the reply.
     */
    void checkSelectRate() {
        ConnectToNet rateCommunication = new ConnectToNet();
        rateCommunication.setMethod("rateContent", false);
        rateCommunication.setParametrs(SessionManager.getAccountId(true));
        rateCommunication.setParametrs(SessionManager.getPass(true));
        rateCommunication.setParametrs(contentId);
        rateCommunication.setParametrs(rateInteger + "");
        new ContentButtonFragment.RateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rateCommunication);
        // The chosen face gets its _p image and the other four get _g images. All running
        // animations are cleared before the chosen face is scaled to 1.2, so only one face stays
        // enlarged; for example, rateInteger 3 enlarges poker.
        switch (rateInteger) {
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
                Animations.scaleView(angry, 1.2F);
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
                Animations.scaleView(sad, 1.2F);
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
                Animations.scaleView(poker, 1.2F);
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
                Animations.scaleView(happy, 1.2F);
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
                Animations.scaleView(laughing, 1.2F);
                break;
        }
    }

    /**
     * Runs the rate request off the main thread and applies the reply on the main thread.
     */
    class RateTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNetCommunications) {
            // getResult is called on the worker thread, and its string is handed to onPostExecute.
            return connectToNetCommunications[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jso = new JSONObject(result);
                // A result of "0" counts as a server error: a toast is shown and the dialog stays
                // open, with rateInteger still set.
                if (jso.getString("result").equals("0")){
                    MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
                    return;
                }
                MyToast.createText(context, context.getResources().getString(R.string.reteAdded), Toast.LENGTH_SHORT);
                // Any other result is read as the new rate to display, and it goes through the
                // same icon bands and whole-or-one-decimal format that onActivityCreated uses.
                setRateIcon(jso.getDouble("result"));
                rateT.setText((jso.getDouble("result")%1)>0?String.format("%.1f", jso.getDouble("result")):jso.getInt("result")+"");
                ratingDialog.dismiss();
                // The dialog is closed first and then rebuilt, which clears the highlighted face
                // and sets rateInteger back to 0.
                initRateDialog();
            } catch (JSONException je) {
                ShowLog.show("RateError", je.toString());
            }
        }
    }

    /**
     * Handles the favourite reply on the main thread; it frees the button and the loading dialog
     * on both the true and the false result.
     */
    class FavTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNetCommunications) {
            return connectToNetCommunications[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jso = new JSONObject(result);
                // A true result fills the heart icon and attaches a listener that sends the same
                // "/addToFav" request with "0" again.
                if (jso.getBoolean("result")) {
                    MyToast.createText(context, context.getResources().getString(R.string.favOk), Toast.LENGTH_SHORT);
                    favButton.setImageResource(R.drawable.ic_fav_button_e);
                    favButton.setClickable(true);
                    favButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.show();
                            favButton.setClickable(false);
                            ConnectToNet addToFavCommunication = new ConnectToNet();
                            addToFavCommunication.setMethod("/addToFav", false);
                            addToFavCommunication.setParametrs(SessionManager.getAccountId(true));
                            addToFavCommunication.setParametrs(SessionManager.getPass(true));
                            addToFavCommunication.setParametrs(contentId);
                            addToFavCommunication.setParametrs("0");
                            new FavTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addToFavCommunication);
                        }
                    });
                }
                else {
                    // A false result makes the button clickable again and shows the empty heart
                    // icon.
                    favButton.setClickable(true);
                    favButton.setImageResource(R.drawable.ic_fav_button);
                }
                // The loading dialog is closed only here and in the catch block below, so a reply
                // that is not JSON still closes it.
                dialog.dismiss();
            } catch (JSONException je) {
                ShowLog.show("RateError", je.toString());
                dialog.dismiss();
            }
        }
    }



    /**
     * Download sizes and relative URLs for three qualities, with suffixes W, M and H; the field
     * starts as an empty object and is replaced only when the "jso" argument parses.
     */
    JSONObject downloadInfo = new JSONObject();
    void initDownloadDialog() {
       // Builds the download dialog once; the buttons inside it are set up from downloadInfo as it
       // stands at this moment.
       downloadDialog = new Dialog(context);
       downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setContentView(R.layout.dialog_download);

        ChangeFont.setFont(context, downloadDialog.getWindow().getDecorView(), ChangeFont.SANS);

        lowQ=downloadDialog.findViewById(R.id.lowQ);
        highQ=downloadDialog.findViewById(R.id.highQ);
        medQ=downloadDialog.findViewById(R.id.medQ);



        try {
            // Each quality gets its button only when its size string is not "0". The qualities are
            // checked in the order W, M, H, and a missing key throws, which skips all later
            // qualities; for example, a missing "sizeM" leaves both medium and high without a
            // button.
            if(!downloadInfo.getString("sizeW").equals("0")) {
                final String url = downloadInfo.getString("urlW");
                lowQ.setVisibility(View.VISIBLE);
                // The button label combines the quality name with the byte count from "sizeW",
                // formatted by ImageCaching.humanReadableByteCount.
                lowQ.setText(String.format(context.getResources().getString(R.string.downloadWithSize), getResources().getString(R.string.low), (ImageCaching.humanReadableByteCount(downloadInfo.getLong("sizeW"), true))));
                lowQ.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored URL is appended to the server address and opened with
                        // ACTION_VIEW; the dialog is then dismissed.
                        final Intent downloadIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Variables.getServerAddress() + url));
                        startActivity(downloadIntent);
                        downloadDialog.dismiss();
                    }
                });
            }
            // The medium quality follows the same rules as the one above, using the "sizeM" and
            // "urlM" fields.
            if(!downloadInfo.getString("sizeM").equals("0")) {
                final String url = downloadInfo.getString("urlM");
                medQ.setVisibility(View.VISIBLE);
                medQ.setText(String.format(getResources().getString(R.string.downloadWithSize), getResources().getString(R.string.med),(ImageCaching.humanReadableByteCount(downloadInfo.getLong("sizeM"), true))));
                medQ.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent downloadIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Variables.getServerAddress() + url));
                        startActivity(downloadIntent);
                        downloadDialog.dismiss();
                    }
                });
            }
            // The high quality follows the same rules, using "sizeH" and "urlH"; it is reached
            // only if both earlier keys were read without an error.
            if(!downloadInfo.getString("sizeH").equals("0")) {
                final String url = downloadInfo.getString("urlH");
                highQ.setVisibility(View.VISIBLE);
                highQ.setText(String.format(getResources().getString(R.string.downloadWithSize),getResources().getString(R.string.high), (ImageCaching.humanReadableByteCount(downloadInfo.getLong("sizeH"), true))));
                highQ.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent downloadIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Variables.getServerAddress() + url));
                        startActivity(downloadIntent);
                        downloadDialog.dismiss();
                    }
                });

                }
        } catch (JSONException e) {
            // A JSON error is only printed; any buttons set up before it keep their setup.
            e.printStackTrace();
            }
        // With downloads allowed, the button opens the prepared dialog; the dialog is still built
        // when they are not, but nothing can show it.
        if (hasDownload)
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    downloadDialog.show();
                }
            });
        else {
            // Both download views are hidden, so the bar shows no download control at all.
            rootView.findViewById(R.id.downloadParent).setVisibility(View.GONE);
            rootView.findViewById(R.id.downloadView).setVisibility(View.GONE);
        }
    }
}
