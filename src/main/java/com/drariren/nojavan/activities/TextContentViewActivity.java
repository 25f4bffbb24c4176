/*
 * Shows one text item fetched from the server: an image, a pre-title, a title, an HTML lead in a
 * WebView, a vertical list of paragraphs and a two-column grid of related items. onCreate shows a
 * loading dialog, binds the views and lets initRecycler attach adapters to the two still-empty
 * lists. It then runs ContentTask with a request built from SessionManager.getAccountId,
 * SessionManager.getPass and the item id. The task fetches the response off the main thread. Back
 * on the main thread it parses the JSON, fills both lists in place, adds a ContentButtonFragment
 * carrying rating and favourite data, and dismisses the dialog.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.GridContentAdapter;
import com.drariren.nojavan.Adapters.ParagraphAdapter;
import com.drariren.nojavan.Classes.Content;
import com.drariren.nojavan.Classes.Paragraph;
import com.drariren.nojavan.Fragments.ContentButtonFragment;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.LoadingDialog;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextContentViewActivity extends AppCompatActivity {

    ImageView contentPic;
    TextView contentPreTitle, contentTitle;
    WebView contentLead;
    RecyclerView recyclerView, relatedrecyclerView;
    LinearLayoutManager layoutManager;

    Activity context;
    /**
     * Item id sent as the last request parameter; it stays "0" when the intent carries no extras.
     */
    String id = "0";
    /**
     * Both lists are handed to their adapters in initRecycler and later filled in place, so
     * reassigning them would leave the adapters showing the old instances.
     */
    ArrayList<Paragraph> paragraphs = new ArrayList<>();
    ArrayList<Content> arrayList = new ArrayList<>();
    ParagraphAdapter adapter;
    LoadingDialog loadingDialog;
    GridLayoutManager relatedlayoutManager;
    GridContentAdapter adapterrelated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_content_view);
        context = TextContentViewActivity.this;
        loadingDialog = new LoadingDialog(this);
        // The dialog is dismissed once the main fields have been applied, or when parsing throws
        // before that point.
        loadingDialog.show();

        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        // When extras exist but hold no "id" key, Bundle.getString returns null rather than the
        // "0" default.
        id = (getIntent().getExtras() != null) ? getIntent().getExtras().getString("id") : "0";

        contentPic = findViewById(R.id.image);
        contentPreTitle = findViewById(R.id.preTitle);
        contentTitle = findViewById(R.id.title);
        contentLead = findViewById(R.id.lead);

        initRecycler();

        // setParametrs is called in a fixed order: account id, then the getPass value, then the
        // item id.
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getTextContent", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(id);

        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        new ContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    void initRecycler() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new ParagraphAdapter(context, paragraphs);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        relatedrecyclerView = findViewById(R.id.graphicRecycler);
        relatedrecyclerView.setNestedScrollingEnabled(false);
        // Forcing isLayoutRTL to true lays out the two columns right to left whatever the device
        // direction, so the first related item sits in the right column.
        relatedlayoutManager = new GridLayoutManager(context, 2) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        relatedrecyclerView.setLayoutManager(relatedlayoutManager);
        adapterrelated = new GridContentAdapter(context, arrayList, GridContentAdapter.GRAPHIC_TYPE);
        relatedrecyclerView.setAdapter(adapterrelated);
    }

    class ContentTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            // Runs on a worker thread; the string from getResult is handed to onPostExecute on the
            // main thread.
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // A JSONException from here until the dialog is dismissed, including one for a
                // missing required key, jumps to the outer catch. That catch logs the error,
                // dismisses the dialog and shows a server-error toast.
                JSONObject jsonObject = new JSONObject(result);
                String feId = jsonObject.getString("feId");
                String pic = Variables.getServerAddress() + jsonObject.getString("pic");
                // feId is the key into the local image cache. On a hit the stored file is loaded;
                // on a miss the thumbnail URL is loaded and the same URL is cached under feId for
                // the next visit.
                if (ImageCaching.isCached(feId)) {
                    Picasso.with(context).load(ImageCaching.getImageFile(feId)).placeholder(R.drawable.def_back).into(contentPic);
                } else {
                    Picasso.with(context).load(ImageCaching.getThumb(pic, 3)).placeholder(R.drawable.def_back).into(contentPic);
                    new ImageCaching().cacheImage(ImageCaching.getThumb(pic, 3), feId);
                }
                contentPreTitle.setText(jsonObject.getString("preTitle"));
                contentTitle.setText(jsonObject.getString("title"));
                String baseUrl = Variables.getServerAddress();
                String mime = "text/html";
                String encoding = "UTF-8";
                String header = "<style type='text/css'> @font-face {font-family: 'sans'; src: url('file:///android_asset/fonts/sans.ttf')}* {padding:0 10px; font-family:'sans' !important;background: #e55a65;font-size: 14px !important; line-height: 2; text-align: justify; direction:rtl;} img {width:100%; height : auto; border-radius : 10px; box-shadow : 0px 0px 8px gray;}</style></head><body>";
                // The style block is prepended to the lead HTML. Passing the server address as
                // base URL lets relative links and image paths in the lead resolve against the
                // server.
                String content = header + jsonObject.getString("lead");

                contentLead.loadDataWithBaseURL(baseUrl, content, mime, encoding, "");

                // "paragraph" holds a JSON array serialised as a string, and each element is in
                // turn parsed from a string into an object.
                JSONArray jsonArray = new JSONArray(jsonObject.getString("paragraph"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject paragraphJson = new JSONObject(jsonArray.getString(i));
                    paragraphs.add(new Paragraph(paragraphJson));
                }

                // Sorts by num in ascending order, so the display order doesn't depend on the
                // server's order: nums 3, 1, 2 come out as 1, 2, 3, and equal nums compare as 0.
                Collections.sort(paragraphs, new Comparator<Paragraph>() {
                    @Override
                    public int compare(Paragraph g1, Paragraph g2) {
                        return g1.num < g2.num ? -1 : (g1.num > g2.num ? 1 : 0);
                    }
                });

                adapter.notifyDataSetChanged();

                ContentButtonFragment buttonFragment = new ContentButtonFragment();
                Bundle bundle = new Bundle();
                bundle.putString("id", jsonObject.getString("cId"));
                bundle.putString("title", jsonObject.getString("title"));
                bundle.putString("type", "text");
                bundle.putBoolean("rated", jsonObject.getBoolean("rated"));
                // myRate is optional and defaults to 0. Every other key read for this bundle is
                // required, and a missing one aborts through the outer catch.
                bundle.putInt("myRate", jsonObject.has("myRate") ? jsonObject.getInt("myRate") : 0);
                bundle.putDouble("rate", jsonObject.getDouble("rate"));
                bundle.putString("jso", jsonObject.toString());
                bundle.putBoolean("fav", jsonObject.getBoolean("fav"));
                bundle.putString("backcolor", "#e55a65");
                bundle.putBoolean("hasDownload", false);
                buttonFragment.setArguments(bundle);

                // commitAllowingStateLoss lets the add go through even if the task finishes after
                // the activity's state was saved.
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.ratingFrame, buttonFragment, null)
                        .commitAllowingStateLoss();

                // The dialog is dismissed before the related items are read, so the page is usable
                // even when that part fails.
                loadingDialog.dismiss();

                // The related list has its own catch. A missing or malformed "related" field only
                // logs, leaving the main content as shown and the grid holding whatever was added
                // before the error.
                try {
                    JSONArray jsrelated = new JSONArray(jsonObject.getString("related"));
                    if (jsrelated.length() > 0) {
                        for (int i = 0; i < jsrelated.length(); i++) {
                            JSONObject relatedJson = jsrelated.getJSONObject(i);
                            arrayList.add(new Content(relatedJson));
                            adapterrelated.notifyDataSetChanged();
                        }
                        ShowLog.show("jsrelated.size:", String.valueOf(jsrelated.length()));
                    }
                } catch (JSONException e) {
                    ShowLog.show("tag", e.toString());
                }
            } catch (JSONException e) {
                ShowLog.show("TextContentError", e.toString());
                loadingDialog.dismiss();
                MyToast.createText(context, getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
            }
        }
    }
}
