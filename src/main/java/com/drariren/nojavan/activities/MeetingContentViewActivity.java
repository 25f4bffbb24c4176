/*
 * Displays one meeting content item, fetched from the server by the id passed in the intent.
 * onCreate shows a loading dialog, binds the views, sets up the paragraph list and a two-column
 * related-items grid, and starts ContentTask on the thread pool. ContentTask gets the response in
 * the background. On the main thread it then fills the image, titles, the HTML lead in a WebView,
 * the sorted paragraphs, a ContentButtonFragment with the rating and favourite fields, and the
 * related items. The adapters wrap the same lists that onPostExecute appends to, so each change is
 * followed by notifyDataSetChanged.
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

public class MeetingContentViewActivity extends AppCompatActivity {

    Activity context;

    /**
     * Stays "0" only when the intent carries no extras. If extras exist but lack "id", getString
     * returns null.
     */
    String id = "0";

    ImageView contentPic;
    TextView contentPreTitle;
    TextView contentTitle;
    WebView contentLead;

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    ParagraphAdapter adapter;
    /**
     * The same list is handed to ParagraphAdapter, so it is filled in place rather than replaced.
     */
    ArrayList<Paragraph> paragraphs = new ArrayList<>();

    // for related articles
    RecyclerView relatedrecyclerView;
    GridLayoutManager relatedlayoutManager;
    GridContentAdapter adapterrelated;
    /**
     * Related items, shared in the same way with GridContentAdapter.
     */
    ArrayList<Content> arrayList = new ArrayList<>();

    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_content_view);
        context = this;
        loadingDialog = new LoadingDialog(context);
        // Shown before the request and dismissed in onPostExecute on both the success path and the
        // JSONException path.
        loadingDialog.show();
        ChangeFont.setFont(context,getWindow().getDecorView(),"sans.ttf");

        id = getIntent().getExtras()!=null ? getIntent().getExtras().getString("id") : "0";
        contentPic = findViewById(R.id.image);
        contentPreTitle = findViewById(R.id.preTitle);
        contentTitle = findViewById(R.id.title);
        contentLead = findViewById(R.id.lead);
        initRecycler();

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getMeetingContent",true);
        // Parameters are added in this order: account id, password, then the content id.
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(id);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // on the default serial executor.
        new ContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);
    }

    void initRecycler(){
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new ParagraphAdapter(context,paragraphs);
        layoutManager = new LinearLayoutManager(context,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        relatedrecyclerView = findViewById(R.id.graphicRecycler);
        relatedrecyclerView.setNestedScrollingEnabled(false);
        // Forcing isLayoutRTL makes the grid fill from the right whatever the device direction, so
        // item 0 sits in the right column and item 1 in the left.
        relatedlayoutManager = new GridLayoutManager(context,2){
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        relatedrecyclerView.setLayoutManager(relatedlayoutManager);
        adapterrelated = new GridContentAdapter(context,arrayList, GridContentAdapter.GRAPHIC_TYPE);
        relatedrecyclerView.setAdapter(adapterrelated);
    }

    class ContentTask extends AsyncTask<ConnectToNet,Void,String>{
        @Override
        protected String doInBackground(ConnectToNet... params) {
            // Runs on the background thread, and the result string is handed to onPostExecute.
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                JSONObject jsonObject = new JSONObject(s);
                // This local id shadows the field. It holds feId, which is used only as the image
                // cache key.
                String id  = jsonObject.getString("feId");
                String url = Variables.getServerAddress()+jsonObject.getString("pic");
                // A cached image is loaded from its file. Otherwise the thumbnail URL is loaded
                // and also cached under feId, so later visits take the cached branch.
                if (ImageCaching.isCached(id))
                    Picasso.with(context).load(ImageCaching.getImageFile(id)).placeholder(R.drawable.def_back).into(contentPic);
                else {
                    Picasso.with(context).load(ImageCaching.getThumb(url,3)).placeholder(R.drawable.def_back).into(contentPic);
                    new ImageCaching().cacheImage(ImageCaching.getThumb(url,3),id);
                }
                contentPreTitle.setText(jsonObject.getString("preTitle"));
                contentTitle.setText(jsonObject.getString("title"));
                String baseUrl = Variables.getServerAddress();
                // Wraps the lead in a page that loads the sans font from assets and forces
                // right-to-left justified 14px text on a fixed background, with images at full
                // width. The lead HTML is inserted as is.
                String sum = "<html><head><style type='text/css'>" +
                        "@font-face {" +
                        "font-family: 'sans' ;" +
                        "src: url('file:///android_asset/fonts/sans.ttf')} " +
                        "body {padding : 0 15px;} " +
                        "*{padding:0 10px; font-family: 'sans' !important;background: #c1db71 !important ;font-size: 14px !important; line-height: 2; text-align: justify; direction:rtl;} " +
                        "img {width:100%; height : auto; border-radius : 10px; box-shadow : 0px 0px 8px gray;}" +
                        "</style></head>" +
                        "<body>"+ jsonObject.getString("lead")+"</body></html>";
                // Using the server address as base URL makes relative links and images in the lead
                // resolve against the server.
                contentLead.loadDataWithBaseURL(baseUrl,sum,"text/html", "UTF-8","");

                // "paragraph" holds a JSON array encoded as a string, so it is parsed again, and
                // each element is also parsed from its string form.
                JSONArray paragraphjs = new JSONArray(jsonObject.getString("paragraph"));
                for (int j=0;j<paragraphjs.length();j++){
                    JSONObject jp = new JSONObject(paragraphjs.getString(j));
                    paragraphs.add(new Paragraph(jp));
                }
                // Orders the paragraphs by ascending num, so nums 3, 1, 2 become 1, 2, 3. Equal
                // nums keep their response order because Collections.sort is stable.
                Collections.sort(paragraphs, new Comparator<Paragraph>() {
                    @Override
                    public int compare(Paragraph thisLayer, Paragraph layer) {
                        if (thisLayer.num < layer.num) {
                            return -1;
                        }
                        if (thisLayer.num > layer.num) {
                            return 1;
                        }
                        return 0;
                    }
                });
                adapter.notifyDataSetChanged();

                ContentButtonFragment fragment = new ContentButtonFragment();
                Bundle bundle = new Bundle();
                // The fragment gets cId as its id and type "text". myRate falls back to 0 when
                // absent, but a missing rated, rate or fav throws and jumps to the outer catch
                // after the earlier views are already filled.
                bundle.putString("id",jsonObject.getString("cId"));
                bundle.putString("title",jsonObject.getString("title"));
                bundle.putString("type","text");
                bundle.putBoolean("rated",jsonObject.getBoolean("rated"));
                bundle.putInt("myRate",jsonObject.has("myRate")?jsonObject.getInt("myRate"):0);
                bundle.putDouble("rate",jsonObject.getDouble("rate"));
                bundle.putString("jso",jsonObject.toString());
                bundle.putBoolean("fav",jsonObject.getBoolean("fav"));
                bundle.putBoolean("hasDownload", false);
                fragment.setArguments(bundle);
                // commitAllowingStateLoss avoids an exception if this callback runs after the
                // activity has saved its state.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.ratingFrame, fragment,
                                null)
                        .commitAllowingStateLoss();


                // Dismissed before the related items are parsed, so a failure there cannot leave
                // the dialog open.
                loadingDialog.dismiss();


                // A bad or missing "related" value is only logged, and the main content stays
                // shown.
                try{
                    JSONArray jsrelated = new JSONArray(jsonObject.getString("related"));
                    if(jsrelated.length()>0){
                        for (int i=0;i<jsrelated.length();i++){
                            JSONObject ja = jsrelated.getJSONObject(i);
                            arrayList.add(new Content(ja));
                            // Refreshes the whole grid once per appended item.
                            adapterrelated.notifyDataSetChanged();
                        }
                        ShowLog.show("jsrelated.size:",String.valueOf(jsrelated.length()));
                    }
                }
                catch(JSONException e){
                    ShowLog.show("tag",e.toString());
                }
            }
            catch (JSONException e){
                ShowLog.show("TextContentError",e.toString());
                // On a parse failure in the main fields, the dialog is closed and a server-error
                // toast replaces the content.
                loadingDialog.dismiss();
                MyToast.createText(context, getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
            }
        }
    }
}
