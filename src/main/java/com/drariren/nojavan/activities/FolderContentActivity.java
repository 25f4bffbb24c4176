/*
 * Shows one folder, selected by the "id" extra: its picture, its title, an HTML lead text in a
 * WebView, and its contents in a two-column grid. onCreate sends a "getFolderContent" request with
 * the account credentials and that id. ContentTask runs the request on a pool thread, then on the
 * UI thread parses the reply as one JSON object and fills the views. It also appends the folder's
 * items to arrayList, which the adapter shares.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.GridContentAdapter;
import com.drariren.nojavan.Classes.Content;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderContentActivity extends AppCompatActivity {

    Activity context = this;

    WebView contentLead;
    TextView contentTitle;
    ImageView contentPic;

    RecyclerView recyclerView;
    GridContentAdapter adapter;
    GridLayoutManager layoutManager;
    ArrayList<Content> arrayList = new ArrayList<>();

    String id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_content);

        id = getIntent().getStringExtra("id");

        contentPic = findViewById(R.id.image);
        contentTitle = findViewById(R.id.title);
        contentLead = findViewById(R.id.lead);

        initRecycler();

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getFolderContent", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(""+id);

        new ContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
    }

    void initRecycler() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        // Same right-to-left, two-column grid as the folder list, but the adapter uses
        // CUSTOM_TYPE.
        layoutManager = new GridLayoutManager(context, 2) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GridContentAdapter(context, arrayList, GridContentAdapter.CUSTOM_TYPE);
        recyclerView.setAdapter(adapter);
    }

    class ContentTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // The reply must have the keys feId, pic, name, lead and contents. A missing key
                // throws, and the error is logged, and the steps after it are skipped; for example
                // a missing "name" leaves the picture loading but no title, lead or items.
                JSONObject object = new JSONObject(s);
                String picId = object.getString("feId");
                String picUrl = Variables.getServerAddress() + object.getString("pic");
                // A cached picture is loaded from its local file; otherwise the thumbnail URL is
                // loaded and also cached under feId, so the next visit can use the file.
                if (ImageCaching.isCached(picId)) {
                    Picasso.with(context).load(ImageCaching.getImageFile(picId)).placeholder(R.drawable.def_back).into(contentPic);
                } else {
                    Picasso.with(context).load(ImageCaching.getThumb(picUrl, 3)).placeholder(R.drawable.def_back).into(contentPic);

                    new ImageCaching().cacheImage(ImageCaching.getThumb(picUrl, 3), picId);
                }

                contentTitle.setText(object.getString("name"));
                String serverAddress = Variables.getServerAddress();
                // A style block goes before the lead: it loads the sans font from app assets and
                // sets right-to-left, justified text, with images scaled to full width.
                String htmlString = "<style type='text/css'> @font-face {font-family: 'sans'; src: url('file:///android_asset/fonts/sans.ttf')}* {padding:0 10px; font-family:'sans' !important;background: #e55a65;font-size: 14px !important; line-height: 2; text-align: justify; direction:rtl;} img {width:100%; height : auto; border-radius : 10px; box-shadow : 0px 0px 8px gray;}</style></head><body>"+ object.getString("lead");
                // Using the server address as base URL lets relative links in the lead, such as
                // img sources, resolve against the server.
                contentLead.loadDataWithBaseURL(serverAddress, htmlString, "text/html", "UTF-8", "");

                // "contents" holds a string that is itself a JSON array, and each element is a
                // string parsed again into a JSONObject.
                JSONArray contents = new JSONArray(object.getString("contents"));
                for (int i = 0; i < contents.length(); i++) {
                    arrayList.add(new Content(new JSONObject(contents.getString(i))));
                }

                // The adapter is notified once, after every item has been appended.
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                ShowLog.show("TextContentError", e.toString());
            }
        }
    }
}
