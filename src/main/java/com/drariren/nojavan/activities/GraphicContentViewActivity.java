/*
 * Displays one graphic content item fetched from the server by the id passed in the launching
 * intent. onCreate binds the views, sets up two lists over the pics and arrayList fields, then
 * starts GraphicContentTask on the thread pool and shows the loading dialog. The task's background
 * step only calls getResult on the ConnectToNet built in onCreate. onPostExecute then runs on the
 * main thread: it parses the JSON reply, fills the titles, the HTML lead, the picture list, a
 * rating fragment and the related grid, and dismisses the dialog. onDestroy dismisses the dialog
 * as well, so it is not left open over a finished activity.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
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
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphicContentViewActivity extends AppCompatActivity {


    /**
     * onCreate overwrites this with the "id" intent extra, which is null if the extra is absent;
     * the "0" default only holds before that.
     */
    String id = "0";

    /**
     * Both lists are shared by reference with the adapters built in initRecyclerView. The task
     * appends to them and notifies the adapters, so they must not be reassigned.
     */
    ArrayList<Pic> pics = new ArrayList<>();
    ArrayList<Content> arrayList = new ArrayList<>();

    RecyclerView recyclerView, relatedrecyclerView;
    LinearLayoutManager layoutManager;
    GridLayoutManager relatedlayoutManager;
    PicAdapter adapter;
    GridContentAdapter adapterrelated;

    Activity context;

    TextView preTitle, title;
    WebView lead;

    View rootView;

    /**
     * Created lazily in showProgressDialog and null until then, which is why dismissProgressDialog
     * checks it.
     */
    LoadingDialog loadingDialog = null;


    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_graphic_content_view);
        context = this;

        id = getIntent().getStringExtra("id");

        preTitle = findViewById(R.id.preTitle);
        title = findViewById(R.id.title);
        lead = findViewById(R.id.lead);

        initRecyclerView();

        // After the method name, parameters are added one by one in this order: account id,
        // password, then the content id from the intent.
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getGraphicContent", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(id);

        // Uses the thread pool executor rather than the default serial one, so this request does
        // not queue behind other AsyncTasks. The dialog shown next is closed only in onPostExecute
        // or onDestroy.
        new GraphicContentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
        showProgressDialog();

    }

    /**
     * this method shows the loading dialog.
     */
    private void showProgressDialog() {
        // The font change runs only on first creation and applies sans.ttf to the whole view tree
        // under the decor view.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
            ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        }
        loadingDialog.show();
    }

    private void dismissProgressDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    void initRecyclerView() {

        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);

        // Nested scrolling is off on both lists, so they move with their parent instead of taking
        // scroll gestures themselves.
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new PicAdapter(context, pics);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        relatedrecyclerView = findViewById(R.id.graphicRecycler);
        relatedrecyclerView.setNestedScrollingEnabled(false);
        // The anonymous subclass forces isLayoutRTL to true, so the two-column grid fills right to
        // left whatever the device direction; for example, the first related item lands in the
        // right column.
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

    class GraphicContentTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {

            // The network call blocks here, off the main thread, and its string goes unchanged to
            // onPostExecute.
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            try {
                // A null or non-JSON result throws JSONException here and lands in the outer
                // catch, which dismisses the dialog and shows the server error toast.
                JSONObject jsonObject = new JSONObject(result);

                // title, preTitle and lead are required keys: a missing one throws and skips
                // everything after it. An empty string only leaves that view at its layout
                // visibility.
                if (!jsonObject.getString("title").equals("")) {
                    title.setText(jsonObject.getString("title"));
                    title.setVisibility(View.VISIBLE);
                }

                if (!jsonObject.getString("preTitle").equals("")) {
                    preTitle.setText(jsonObject.getString("preTitle"));
                    preTitle.setVisibility(View.VISIBLE);
                }

                if (!jsonObject.getString("lead").equals("")) {

                    // The lead fragment is wrapped in a page whose CSS loads sans.ttf from the app
                    // assets and sets font, size, background colour and right-to-left justified
                    // text. It also scales images to full width. The server address is the base
                    // URL, so relative image paths in the lead resolve against it.
                    String serverAddress = Variables.getServerAddress();

                    String html = "<html><head>" +
                            "<style type='text/css'>" +
                            "@font-face {font-family: 'sans';" +
                            "src: url('file:///android_asset/fonts/sans.ttf')}" +
                            "*{" +
                            "padding:0 10px;" +
                            "font-family: 'sans' !important;" +
                            "background: #00bdf2 !important;" +
                            "font-size: 14px !important; " +
                            "line-height: 2; " +
                            "text-align: justify; " +
                            "direction:rtl;" +
                            "} " +
                            "img {width:100%; height : auto; border-radius : 10px; box-shadow : 0px 0px 8px gray;}" +
                            "</style></head><body>" +
                            jsonObject.getString("lead") +
                            "</body></html>";

                    lead.loadDataWithBaseURL(serverAddress, html, "text/html", "UTF-8", "");
                    lead.setVisibility(View.VISIBLE);
                }

                // pics is a string holding a JSON array whose elements are themselves JSON
                // strings. Each element is parsed into an object before building a Pic, and the
                // adapter is notified after every add.
                JSONArray jsonArray = new JSONArray(jsonObject.getString("pics"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    pics.add(new Pic(new JSONObject(jsonArray.getString(i))));
                    adapter.notifyDataSetChanged();
                }


                // The rating fragment gets everything through its arguments. myRate defaults to 0
                // when absent, while cId, rated, rate and fav are required and throw into the
                // outer catch.
                ContentButtonFragment fragment = new ContentButtonFragment();
                Bundle bundle = new Bundle();
                bundle.putString("id", jsonObject.getString("cId"));
                bundle.putBoolean("rated", jsonObject.getBoolean("rated"));
                if (jsonObject.has("myRate")) {
                    bundle.putInt("myRate", jsonObject.getInt("myRate"));
                } else {
                    bundle.putInt("myRate", 0);
                }

                bundle.putDouble("rate", jsonObject.getDouble("rate"));
                bundle.putString("title", jsonObject.getString("title"));
                bundle.putString("type", "graphic");
                // The whole reply is also passed to the fragment as text under jso.
                bundle.putString("jso", jsonObject.toString());
                bundle.putBoolean("fav", jsonObject.getBoolean("fav"));
                bundle.putString("backcolor", "#00bdf2");
                fragment.setArguments(bundle);
                // commitAllowingStateLoss lets the add proceed even if the activity state was
                // already saved when the reply arrives, instead of throwing.
                getSupportFragmentManager().beginTransaction().add(R.id.ratingFrame, fragment, null).commitAllowingStateLoss();
                // Reached only when every required key above parsed; otherwise the outer catch
                // dismisses it.
                loadingDialog.dismiss();

                try {
                    // related is optional: its own catch only logs, so a missing or malformed list
                    // leaves the grid empty without the error toast. Items parsed before a failure
                    // stay in arrayList.
                    JSONArray jsrelated = new JSONArray(jsonObject.getString("related"));
                    if (jsrelated.length() > 0) {
                        for (int i = 0; i < jsrelated.length(); i++) {
                            arrayList.add(new Content(jsrelated.getJSONObject(i)));
                            adapterrelated.notifyDataSetChanged();
                        }
                        ShowLog.show("jsrelated.size:", String.valueOf(jsrelated.length()));
                    }

                } catch (JSONException e) {
                    ShowLog.show("tag", e.toString());

                }

            } catch (JSONException e) {
                // Views filled before the failing key keep their content; for example, a shown
                // title remains when pics is missing.
                ShowLog.show("PicContentError", e.toString());
                loadingDialog.dismiss();
                MyToast.createText(context, getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);

            }

        }
    }

}
