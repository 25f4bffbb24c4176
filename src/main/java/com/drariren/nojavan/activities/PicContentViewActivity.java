/*
 * Shows one picture item: its title, its list of pictures, a rating and action fragment, and a
 * grid of related items. onCreate reads the id extra, builds both lists through initRecyclerView,
 * then sends a getPicContent request with the account id, password and that id on the thread-pool
 * executor. PicContentTask parses the reply on the main thread. It fills the pics and arrayList
 * lists that the two adapters share, and adds a ContentButtonFragment built from the same reply.
 * initRecyclerView must run before the request starts, because onPostExecute notifies the adapters
 * it creates.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.GridContentAdapter;
import com.drariren.nojavan.Adapters.PicAdapter;
import com.drariren.nojavan.Classes.Content;
import com.drariren.nojavan.Classes.Pic;
import com.drariren.nojavan.Fragments.ContentButtonFragment;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.LoadingDialog;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Views.MyToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicContentViewActivity extends AppCompatActivity {
    RecyclerView recyclerView, relatedrecyclerView;
    PicAdapter adapter;
    String id = "0";
    LinearLayoutManager layoutManager;
    Activity context;
    GridContentAdapter adapterrelated;
    /**
     * Backing list shared with PicAdapter; onPostExecute appends entries to it and notifies the
     * adapter.
     */
    ArrayList<Pic> pics = new ArrayList<>();
    TextView title, lead, preTitle;
    GridLayoutManager relatedlayoutManager;
    /**
     * Related items shared with GridContentAdapter, appended only after the main content and
     * fragment are in place.
     */
    ArrayList<Content> arrayList = new ArrayList<>();
    LoadingDialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_content_view);
        context=this;
        loadingDialog=new LoadingDialog(context);
        // Dismissed after the main response is parsed and the fragment is added, or when that
        // parse fails.
        loadingDialog.show();
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        id = getIntent().getExtras().getString("id");
        preTitle = findViewById(R.id.preTitle);
        title = findViewById(R.id.title);
        lead = findViewById(R.id.lead);
        initRecyclerView();

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getPicContent", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(id);

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        new PicContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class PicContentTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            // Only the first request is used; getResult runs on the background thread, and its
            // string is handed to onPostExecute.
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jo = new JSONObject(s);
                title.setText(jo.getString("title"));
                // Reading with getString and parsing again accepts pics whether it arrives as a
                // nested array or as a string holding one, because org.json's getString turns an
                // array into its JSON text.
                JSONArray js = new JSONArray(jo.getString("pics"));

                // pics and their tags are shown in their viewHolder
                for (int i = 0; i < js.length(); i++) {
                    JSONObject jt = new JSONObject(js.getString(i));
                    pics.add(new Pic(jt));
                    adapter.notifyDataSetChanged();

                }


                ContentButtonFragment fragment = new ContentButtonFragment();
                Bundle bundle = new Bundle();
                // The fragment receives the reply's cId rather than the id extra, and the whole
                // reply goes along under jso.
                bundle.putString("id", jo.getString("cId"));
                bundle.putBoolean("rated",jo.getBoolean("rated"));
                bundle.putString("title",jo.getString("title"));
                bundle.putString("type","pic");
                // Only myRate is optional and defaults to 0. Any other missing key throws, which
                // skips the fragment.
                bundle.putInt("myRate",jo.has("myRate")?jo.getInt("myRate"):0);
                bundle.putDouble("rate",jo.getDouble("rate"));
                bundle.putString("jso",jo.toString());
                bundle.putBoolean("fav",jo.getBoolean("fav"));
                bundle.putBoolean("hasDownload",false);
                fragment.setArguments(bundle);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.ratingFrame, fragment, null)
                        .commitAllowingStateLoss();
                loadingDialog.dismiss();

                // A separate try means a missing or bad related field only logs, leaving the
                // title, pictures and fragment already shown; related items added before a failing
                // entry stay in the grid.
                try {
                    JSONArray jsrelated = new JSONArray(jo.getString("related"));

                    if (jsrelated.length() > 0) {
                        for (int i = 0; i < jsrelated.length(); i++) {
                            JSONObject relatedJson = jsrelated.getJSONObject(i);
                            arrayList.add(new Content(relatedJson));
                            adapterrelated.notifyDataSetChanged();
                        }
                        ShowLog.show("jsrelated.size:",String.valueOf(jsrelated.length()));
                    }
                } catch (JSONException e) {
                    ShowLog.show("tag",e.toString());
                }
            } catch (JSONException e) {
                // Reached when the reply is not JSON or a required key is missing; pictures parsed
                // before the failure remain in the list.
                ShowLog.show("PicContentError", e.toString());
                loadingDialog.dismiss();
                MyToast.createText(context, getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
            }
        }
    }

    void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);

        // Nested scrolling is off on both lists, so neither list takes part in nested scrolling
        // with an enclosing view.
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new PicAdapter(context, pics);


        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        relatedrecyclerView=findViewById(R.id.graphicRecycler);
        relatedrecyclerView.setNestedScrollingEnabled(false);
        // Two columns, and with isLayoutRTL forced to true the grid places items right to left
        // whatever the device locale.
        relatedlayoutManager=new GridLayoutManager(context, 2) {@Override protected boolean isLayoutRTL() {
            return true;
        }};
        relatedrecyclerView.setLayoutManager(relatedlayoutManager);
        adapterrelated=new GridContentAdapter(context,arrayList,GridContentAdapter.GRAPHIC_TYPE);
        relatedrecyclerView.setAdapter(adapterrelated);

    }
}
