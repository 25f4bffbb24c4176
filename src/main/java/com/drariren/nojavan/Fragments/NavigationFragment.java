/*
 * Runs the main navigation drawer. Once the activity exists it builds a clear-cache dialog and the
 * menu listener. On every resume it swaps the drawer header depending on whether a name is stored
 * in the session, restyles all menu titles with the bundled sans font, and rebinds the header tap
 * to open profile editing. When a name is present it also sends a background login POST with the
 * stored phone, password and Firebase id, retrying once after a warm-up GET on a 506 status or a
 * refused connection, and writes the returned profile fields into the "session" preferences. Menu
 * selections open activities or dialogs and then ask the host activity to close the drawer.
 */
package com.drariren.nojavan.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.drariren.nojavan.Interfaces.closeDrawer;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.CustomTypefaceSpan;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.EditProfileActivity;
import com.drariren.nojavan.activities.HelpActivity;
import com.drariren.nojavan.activities.LoginActivity;
import com.drariren.nojavan.activities.MyMessagesActivity;
import com.drariren.nojavan.activities.SearchActivity;
import com.drariren.nojavan.activities.SendTicketActivity;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NavigationFragment extends Fragment {

    /**
     * Host activity, set in onActivityCreated; every later method and listener relies on it
     * already being assigned.
     */
    Activity context;
    View rootView;
    NavigationView navigationView;
    /**
     * Built once and reused for every clear-cache selection; only its size text changes between
     * showings.
     */
    Dialog cacheDialog;
    /**
     * Avatar and name are looked up again on each checkComplete, because the header view they
     * belong to is replaced each time.
     */
    ImageView avatar;
    TextView name;
    LinearLayout header;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_navigation, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        navigationView = rootView.findViewById(R.id.nav_view);

        cacheDialog = new Dialog(context);
        cacheDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cacheDialog.setContentView(R.layout.dialog_clear_cach);
        ChangeFont.setFont(context, cacheDialog.getWindow().getDecorView(), "sans.ttf");
        Button accept = cacheDialog.findViewById(R.id.accept);
        accept.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the cached images under ImageCaching.cacheDirectory, then closes the
                // dialog.
                ImageCaching.dirDeleteFile(new File(ImageCaching.cacheDirectory));
                cacheDialog.dismiss();
            }
        });
        Button cancel = cacheDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cacheDialog.dismiss();
            }
        });
        setNavigationViewListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // checkComplete must run first: it removes and re-inflates the header, so the font pass
        // and the header lookup below would otherwise work on a view that is no longer shown.
        checkComplete();
        changeFont();
        // Both header layouts need a view with id nav_header; otherwise findViewById returns null
        // and setting the listener throws.
        header = navigationView.getHeaderView(0).findViewById(R.id.nav_header);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context , EditProfileActivity.class));
            }
        });
    }

    void changeFont(){
        // تغيير فونت رأس المنو
        View headerView = navigationView.getHeaderView(0);
        ChangeFont.setFont(context, headerView, "sans.ttf");
        
        // تغيير فونت جميع بنود المنو
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            // Menu entries that carry a submenu have each child item restyled before the entry
            // itself.
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem);
                }
            }
            // The parent entry is styled too, so section titles use the same font as their items.
            applyFontToMenuItem(menuItem);
        }
    }
    
    private void applyFontToMenuItem(MenuItem menuItem) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/sans.ttf");
        SpannableString spannableString = new SpannableString(menuItem.getTitle());
        // The span runs from 0 to the full title length; an empty title gets a zero-length span
        // and shows unchanged.
        spannableString.setSpan(new CustomTypefaceSpan("", font), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(spannableString);
    }

    /**
     * True when the session holds a non-empty name; recomputed on each checkComplete.
     */
    boolean complete = false;

    void checkComplete(){
        // An empty stored name selects nav_header_complete and skips the login request and header
        // binding below.
        if (SessionManager.getName(false).equals("")){

            complete = false;
            // Removing the current header before adding the new one leaves the fresh layout at
            // index 0, which getHeaderView(0) relies on later.
            navigationView.removeHeaderView(navigationView.getHeaderView(0));
            navigationView.addHeaderView(LayoutInflater.from(context).inflate(R.layout.nav_header_complete, navigationView, false));


        } else {

            complete = true;
            navigationView.removeHeaderView(navigationView.getHeaderView(0));
            navigationView.addHeaderView(LayoutInflater.from(context).inflate(R.layout.nav_header_main, navigationView, false));

        }

        if (complete){

            String phone = SessionManager.getPhone(true);
            String pass = SessionManager.getPass(true);
            String firebaseId = SessionManager.getFirebaseId();
            String api = "0";

            // THREAD_POOL_EXECUTOR lets the login run alongside other AsyncTasks rather than
            // queued behind them. The array order (phone, pass, firebaseId, api) must match
            // params[0..3] in executeLoginPost.
            new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{phone, pass, firebaseId, api});

            avatar = navigationView.getHeaderView(0).findViewById(R.id.nav_header_imageView);
            name = navigationView.getHeaderView(0).findViewById(R.id.nav_header_textView);
            // Shows name and family separated by one space.
            name.setText(SessionManager.getName(false) + " " + SessionManager.getFamily(false));

            // A non-empty avatar path is loaded by Picasso from the server address plus that path,
            // passed through ImageCaching.getThumb. Otherwise a stored male value of "1" picks the
            // boy drawable and any other value picks the girl one.
            if (! SessionManager.getAvatar(false).equals("")){
                Picasso.with(context)
                        .load(ImageCaching.getThumb(Variables.getServerAddress() + SessionManager.getAvatar(false), 2))
                        .into(avatar);

            } else {
                if (SessionManager.getMale(false).equals("1")){
                    avatar.setImageResource(R.drawable.ic_boy);
                } else {
                    avatar.setImageResource(R.drawable.ic_girl);
                }
            }

        }
    }

    /**
     * Produces either the body of a 200 login response or ""; onPostExecute parses that string on
     * the main thread.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String response = "";
            // With fewer than four parameters or any null one, no request is made and "" is
            // returned; the JSON parse in onPostExecute then fails and is only logged.
            if (params == null || params.length < 4) {
                return response;
            }
            if (params[0] == null || params[1] == null || params[2] == null || params[3] == null) {
                return response;
            }

            // One client serves the first attempt, the warm-up and the retry, and is shut down in
            // finally.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                response = executeLoginPost(httpClient, params);
                // executeLoginPost returns the "__RETRY__" sentinel for status 506 or a refused
                // connection. Only one retry is made, and a second sentinel is turned into "" so
                // the sentinel never reaches onPostExecute.
                if ("__RETRY__".equals(response)) {
                    // Retry once after a warm-up request.
                    try {
                        // The timestamp query makes every warm-up URL distinct. The body is read
                        // fully and discarded so the shared client is free for the retry; a failed
                        // warm-up is logged and the retry still runs.
                        String warmUpUrl = Variables.getWebService() + "/morning?t=" + System.currentTimeMillis();
                        HttpGet warmUpRequest = new HttpGet(warmUpUrl);
                        HttpResponse warmUpResponse = httpClient.execute(warmUpRequest);
                        HttpEntity warmUpEntity = warmUpResponse.getEntity();
                        if (warmUpEntity != null) {
                            EntityUtils.toString(warmUpEntity, "UTF-8");
                        }
                    } catch (Exception e) {
                        ShowLog.show("LOGIN", "Warm-up failed: " + e.toString());
                    }
                    response = executeLoginPost(httpClient, params);
                    if ("__RETRY__".equals(response)) {
                        response = "";
                    }
                }
            } catch (Exception e) {
                ShowLog.show("LOGIN", "Login exception: " + e.toString());
            } finally {
                try {
                    // Shutdown errors are swallowed so the response collected above is still
                    // returned.
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    // Ignore.
                }
            }
            return response;
        }

        /**
         * Returns the body text for status 200, "" for any other status or an unexpected
         * exception, and the sentinel for 506 or HttpHostConnectException.
         */
        private String executeLoginPost(DefaultHttpClient httpClient, String[] params) {
            StringBuilder builder = new StringBuilder();
            try {
                // The millisecond timestamp, together with the no-cache headers below, keeps each
                // login URL unique so no cached reply is reused.
                String url = Variables.getWebService() + "/login/?t=" + System.currentTimeMillis();
                HttpPost loginPost = new HttpPost(url);
                httpPost = loginPost;
                loginPost.setHeader("Cache-Control", "no-cache, no-store");
                loginPost.setHeader("Pragma", "no-cache");
                loginPost.setHeader("Accept", "application/json");

                MultipartEntityBuilder builderHttp = MultipartEntityBuilder.create();
                builderHttp.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // The multipart form fields are phone, pass, reg (the Firebase id) and api, taken
                // in that order from params.
                builderHttp.addTextBody("phone", params[0], ContentType.TEXT_PLAIN);
                builderHttp.addTextBody("pass", params[1], ContentType.TEXT_PLAIN);
                builderHttp.addTextBody("reg", params[2], ContentType.TEXT_PLAIN);
                builderHttp.addTextBody("api", params[3], ContentType.TEXT_PLAIN);
                loginPost.setEntity(builderHttp.build());

                HttpResponse response = httpClient.execute(loginPost);
                int statusCode = response.getStatusLine().getStatusCode();
                ShowLog.show("LOGIN", "Status: " + statusCode);

                HttpEntity entity = response.getEntity();
                // The body is read before the status is checked, so the stream is consumed even on
                // failure. Lines are joined with no separator, so a body of {"a": on one line and
                // 1} on the next becomes {"a":1}.
                if (entity != null) {
                    InputStream inputStream = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                    inputStream.close();
                }

                // Checked before the generic non-200 test, so 506 turns into a retry rather than a
                // plain failure.
                if (statusCode == 506) {
                    ShowLog.show("LOGIN", "Proxy returned 506, retry required");
                    return "__RETRY__";
                }
                if (statusCode != 200) {
                    ShowLog.show("LOGIN", "Login failed with status: " + statusCode);
                    return "";
                }
                return builder.toString();
            } catch (HttpHostConnectException e) {
                ShowLog.show("LOGIN", "Connection failed, retry required: " + e.toString());
                return "__RETRY__";
            } catch (Exception e) {
                ShowLog.show("LOGIN", "Request exception: " + e.toString());
                return "";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // An empty or non-JSON string throws here and ends in the logging catch below.
                JSONObject responseJson = new JSONObject(s);
                if (responseJson.has("id")) {
                    // The decoded id is used only for the comparison; the raw encoded string is
                    // what gets stored. A decoded value of "00" stores nothing.
                    String id = Coding.DecodeV(responseJson.getString("id"));
                    if (!id.equals("00")) {
                        // Each field is written and applied on its own, so a missing key makes
                        // getString throw after the earlier fields were saved; for example,
                        // without "slogan", the keys from id through userName are kept.
                        SharedPreferences pref = context.getSharedPreferences("session", Context.MODE_PRIVATE);
                        pref.edit().putString("id", responseJson.getString("id")).apply();
                        pref.edit().putString("male", responseJson.getString("male")).apply();
                        pref.edit().putString("nationalCode", responseJson.getString("nationalCode")).apply();
                        pref.edit().putString("feId", responseJson.getString("feId")).apply();
                        pref.edit().putString("name", responseJson.getString("name")).apply();
                        pref.edit().putString("avatar", responseJson.getString("avatar")).apply();
                        pref.edit().putString("family", responseJson.getString("family")).apply();
                        pref.edit().putString("userName", responseJson.getString("userName")).apply();
                        pref.edit().putString("slogan", responseJson.getString("slogan")).apply();
                        pref.edit().putString("birthDate", responseJson.getString("birthDate")).apply();
                        pref.edit().putString("cityCode", responseJson.getString("cityCode")).apply();
                    }
                }
            } catch (Exception e) {
                ShowLog.show("ReadMahfelJSONFeedTask", "" + e);
            }
        }
    }

    /**
     * Holds the most recent login request built by executeLoginPost.
     */
    HttpPost httpPost = null;

    private void setNavigationViewListener() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                int id = menuItem.getItemId();
                // Every selection, including ids with no matching case, ends by casting the host
                // activity to closeDrawer, so the host must implement that interface.
                switch (id) {
                    case R.id.clearCache:
                        File directory = new File(ImageCaching.cacheDirectory);
                        TextView textView = cacheDialog.findViewById(R.id.cacheSize);
                        // The cache size is measured fresh on each selection, formatted by
                        // humanReadableByteCount, and inserted into the cacheSize string before
                        // the dialog opens.
                        textView.setText(String.format(getString(R.string.cacheSize), ImageCaching.humanReadableByteCount(ImageCaching.dirSize(directory), true)));
                        cacheDialog.show();
                        break;

                    case R.id.help:
                        startActivity(new Intent(context , HelpActivity.class));
                        break;

                    case R.id.introduction:
                        // The shared text is a fixed title, two line breaks, then the server
                        // address, offered through a system chooser.
                        String title = "به ما بپیوندید\n\n";
                        String body = Variables.getServerAddress();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, title + body);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_using)));
                        break;

                    case R.id.logOut:
                        // After the session is cleared and the login screen opened, the host
                        // activity is finished so Back cannot return to the logged-in screen.
                        SessionManager.clearSession();
                        startActivity(new Intent(context, LoginActivity.class));
                        context.finish();
                        break;
                    
                    case R.id.myMessage:
                        startActivity(new Intent(context, MyMessagesActivity.class));
                        break;

                    case R.id.nav_item_five:
                        startActivity(new Intent(context, SearchActivity.class));
                        break;

                    case R.id.notiSetting:
                        // A new dialog is built on each selection; its save button only dismisses
                        // it.
                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.dialog_noti_setting);
                        ChangeFont.setFont(context, dialog.getWindow().getDecorView(), ChangeFont.SANS);
                        View save = dialog.findViewById(R.id.save);
                        save.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        break;

                    case R.id.support:
                        startActivity(new Intent(context, SendTicketActivity.class));
                        break;


                }
                ((closeDrawer) context).closeDrawer();
                return true;
            }
        });
    }

}
