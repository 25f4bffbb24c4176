/*
 * Shows a splash screen that loops an intro video from the app's raw resources and animates three
 * logos, then routes the user after a 3500 ms delay. Routing depends on the "id" entry in the
 * "session" SharedPreferences: the default "00" sends the user to LoginActivity, and any other
 * value starts AutoLoginTask. AutoLoginTask posts the stored phone, pass and token to the /login
 * web service and, when the reply carries a valid id, saves the profile fields into the same
 * preferences and opens MainActivity. The Firebase token is fetched asynchronously and stored in
 * SessionManager. For an existing session, SendFirebaseIdTask then posts the same login form again
 * so the server receives the token. Both tasks and LoginTask read and write the shared "session"
 * preferences and SessionManager's static values.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.drariren.nojavan.Adapters.Mydatabase;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.Animations;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.CheckNetwork;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ProgressHttpEntityWrapper;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class IntroActivity extends AppCompatActivity {
    /**
     * Holds this activity so the inner tasks can show toasts, start activities and fetch system
     * services from their callbacks.
     */
    Activity context;
    VideoView videoView;
    /**
     * The login task overwrites this with the request it most recently built.
     */
    HttpPost httpPost = null;
    ImageView logoBelow, logoCenter, logoTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        context = this;
        createNotificationChannel();

        // The protocol lives in SessionManager as static state; ConnectionProbeTask logs it back.
        SessionManager.setProtocol("https://");
        createNotificationChannel();
        Mydatabase db = new Mydatabase(context);
        db.changeDatabase();

        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");

        ((TextView) findViewById(R.id.ver)).setText("نسخه 2.11");
        logoCenter = findViewById(R.id.logoCenter);
        logoTop = findViewById(R.id.logoTop);
        logoBelow = findViewById(R.id.logoBelow);

        // An android.resource URI built from the package name and the raw resource id lets
        // VideoView play the clip straight from the APK.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro);
        videoView = findViewById(R.id.videoView);
        videoView.setDrawingCacheEnabled(true);
        videoView.setVideoURI(uri);
        // Looping can only be set once the MediaPlayer exists, which is why it happens in the
        // prepared callback rather than on the VideoView.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        videoView.requestFocus();


        Animations.AnimateFromLeft(logoCenter, 700, 500);
        Animations.AnimateFromRight(logoBelow, 700, 500);
        Animations.AlphaAnimation(logoTop, 700, 1200, 0, 1);

        // The delayed runnable runs on the main thread after the intro has played for 3.5 s.
        // getFirebaseId only registers a listener, so checkLogin runs before the token callback
        // and reads whatever token SessionManager already held.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                getFirebaseId();
                checkLogin(false);
            }
        }, 3500);

    }

    /**
     * Requests the FCM token. On success it stores the token in SessionManager and, if a session
     * exists, posts it to the server through SendFirebaseIdTask.
     */
    void getFirebaseId() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed fetch returns before SessionManager is touched, so any earlier
                        // token stays in place.
                        if (!task.isSuccessful()) {
                            Log.w("SSSf", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // The token starts as "", so if getResult throws, an empty token is stored
                        // and sent.
                        String token = "";
                        try {
                            token = task.getResult();
                            Log.e("SSSf", "----> token received");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        SessionManager.setFirebaseId(token);
                        try {//if user is registered, send the firebase id to the server
                            SharedPreferences sp = getSharedPreferences("session", MODE_PRIVATE);
                            // "00" is the default that means no user has logged in; the same value
                            // is treated as an invalid id in every onPostExecute below.
                            String id = sp.getString("id","00");
                            if(!id.equals("00")) {
                                String phone = SessionManager.getPhone(true);
                                String pass = SessionManager.getPass(true);
                                String reg = SessionManager.getFirebaseId();
                                String api = "0";
                                String[] arr = {phone, pass, reg,api};
                                // THREAD_POOL_EXECUTOR lets this task run alongside AutoLoginTask
                                // instead of waiting behind it on AsyncTask's default serial
                                // executor.
                                new SendFirebaseIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Routes the user only when CheckNetwork reports a network. Otherwise it shows CheckNetwork's
     * dialog and does not navigate.
     */
    public void checkLogin(boolean b) {
        if (CheckNetwork.isEnable(context)) {
            SharedPreferences sp = getSharedPreferences("session", MODE_PRIVATE);
            String id = sp.getString("id", "00");
            if (id.equals("00")) {
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                // The credentials come from SessionManager rather than from the preferences read
                // just above. The array order phone, pass, reg, api must match the indices
                // AutoLoginTask reads.
                String phone = SessionManager.getPhone(true);
                String pass = SessionManager.getPass(true);
                String reg = SessionManager.getFirebaseId();
                String api = "0";
                String[] arr = {phone, pass, reg,api};
                new AutoLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
            }
        } else {
            CheckNetwork.showDialog(context,true);
        }
    }

    /**
     * createNotificationChannel on an ID that already exists does not create a duplicate, so
     * registering at every onCreate is harmless.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(Variables.CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Posts the login form with the freshly fetched token. On success it refreshes the stored
     * profile fields but stays on this screen, because navigation is left to AutoLoginTask.
     */
    private class SendFirebaseIdTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            StringBuilder stringBuilder = new StringBuilder();

            DefaultHttpClient httpClient = new DefaultHttpClient();

            final MultipartEntityBuilder entityBuilder = MultipartEntityBuilder
                    .create();


            // The millisecond timestamp makes each request URL unique, so no cache along the way
            // can answer with an earlier response.
            String webService = Variables.getWebService() + "/login/?t="+System.currentTimeMillis();
            HttpPost httpPost = new HttpPost(webService);
            ShowLog.show("T",webService);
            entityBuilder.addTextBody("phone", strings[0]);
            entityBuilder.addTextBody("pass", strings[1]);
            entityBuilder.addTextBody("reg", strings[2]);
            entityBuilder.addTextBody("api", strings[3]);

            // The progress callback ignores every value, so the wrapper only forwards the
            // multipart entity unchanged.
            final ProgressHttpEntityWrapper.ProgressCallback progressCallback =
                    new ProgressHttpEntityWrapper.ProgressCallback() {
                        @Override
                        public void progress(float progress) {
                        }
                    };

            InputStream inputStream;
            HttpResponse response;

            httpPost.setEntity(new ProgressHttpEntityWrapper(entityBuilder.build(), progressCallback));
            try {
                response = httpClient.execute(httpPost);
                int status = response.getStatusLine().getStatusCode();
                ShowLog.show("status",status+"");
                if (status > -1) {
                    inputStream = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    inputStream.close();

                } else {
                    ShowLog.show("JSON", "Failed to download file");
                }
            } catch (Exception e) {
                ShowLog.show("JSON", "Failed to download file1    " + e);
            } finally {
                // Shutting down in finally releases the client's connections whether the request
                // succeeded or threw.
                httpClient.getConnectionManager().shutdown();
            }
            // Any network failure yields "", which makes JSONObject throw in onPostExecute and
            // leads to the server-error toast.
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject obj = new JSONObject(s);
                // The id is passed through Coding.DecodeV before it is compared with "00", but it
                // is stored undecoded.
                if (obj.has("id") && !Coding.DecodeV(obj.getString("id")).equals("00")) {
                    SharedPreferences sp = getSharedPreferences("session", MODE_PRIVATE);
                    // Each field is committed by its own apply. If a later key such as "avatar" is
                    // missing, getString throws after the earlier fields are already saved, and
                    // the catch shows the server-error toast.
                    sp.edit().putString("id", obj.getString("id")).apply();

                    sp.edit().putString("male", obj.getString("male")).apply();

                    sp.edit().putString("nationalCode", obj.getString("nationalCode")).apply();
                    sp.edit().putString("feId", obj.getString("feId")).apply();

                    sp.edit().putString("name", obj.getString("name")).apply();
                    sp.edit().putString("avatar", obj.getString("avatar")).apply();
                    sp.edit().putString("family", obj.getString("family")).apply();
                    sp.edit().putString("userName", obj.getString("userName")).apply();

                    sp.edit().putString("slogan", obj.getString("slogan")).apply();
                    sp.edit().putString("birthDate", obj.getString("birthDate")).apply();
                    sp.edit().putString("cityCode", obj.getString("cityCode")).apply();
                }else {
                    MyToast.createText(context, "اطلاعات ورود صحیح نمی باشد.", Toast.LENGTH_SHORT);
                }
            } catch (Exception ex) {
                MyToast.createText(context, R.string.serverError, Toast.LENGTH_LONG);
                ShowLog.show("ReadMahfelJSONFeedTask", "" + ex);
            }
        }
    }


    /**
     * Logs in with the stored credentials, retrying once after a warm-up request. The sentinel
     * "__RETRY__" marks a failure worth retrying, and it never reaches onPostExecute.
     */
    private class AutoLoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Missing or null parameters skip the network entirely. The empty result then fails
            // JSON parsing and shows the server-error toast.
            if (params == null || params.length < 4 || params[0] == null
                    || params[1] == null || params[2] == null || params[3] == null) {
                return "";
            }

            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                // First attempt
                String result = executeLoginPost(httpClient, params);
                // Success and non-retryable failures return at once. For example, a 200 reply with
                // a body returns that body, and a 404 returns "".
                if (!"__RETRY__".equals(result)) {
                    return result; // success or hard failure
                }

                // Warm-up connection
                try {
                    // Before the second attempt, a GET to /morning on the same client is sent. Its
                    // failure is only logged, so the second login attempt still runs.
                    String warmUrl = Variables.getWebService() + "/morning?t=" + System.currentTimeMillis();
                    HttpGet warm = new HttpGet(warmUrl);
                    org.apache.http.HttpResponse warmResp = httpClient.execute(warm);
                    if (warmResp.getEntity() != null) {
                        // Reading the warm-up entity to the end frees the client's connection so
                        // the next post can use it.
                        org.apache.http.util.EntityUtils.toString(warmResp.getEntity(), "UTF-8");
                    }
                } catch (Exception e) {
                    ShowLog.show("LOGIN", "Warm-up failed: " + e.toString());
                }

                // Second attempt
                String second = executeLoginPost(httpClient, params);
                // A second retryable failure becomes "", so the sequence 506 then 506 ends in the
                // server-error toast rather than a third attempt.
                if ("__RETRY__".equals(second)) {
                    return "";
                }
                return second;
            } catch (Exception e) {
                ShowLog.show("LOGIN", "Login exception: " + e.toString());
                return "";
            } finally {
                try {
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception ignore) {
                }
            }
        }

        /**
         * Sends one login post and maps the outcome. It returns the body on 200, "__RETRY__" on
         * 506 or a refused connection, and "" on any other status or exception.
         */
        private String executeLoginPost(DefaultHttpClient httpClient, String[] params) {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                String webService = Variables.getWebService() + "/login/?t=" + System.currentTimeMillis();
                HttpPost post = new HttpPost(webService);
                httpPost = post;

                // Headers to discourage stale/cached connections
                post.setHeader("Cache-Control", "no-cache, no-store");
                post.setHeader("Pragma", "no-cache");
                post.setHeader("Accept", "application/json");

                MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                // BROWSER_COMPATIBLE mode writes simple part headers, and each field is sent as
                // plain text.
                entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                entityBuilder.addTextBody("phone", params[0], ContentType.TEXT_PLAIN);
                entityBuilder.addTextBody("pass", params[1], ContentType.TEXT_PLAIN);
                entityBuilder.addTextBody("reg", params[2], ContentType.TEXT_PLAIN);
                entityBuilder.addTextBody("api", params[3], ContentType.TEXT_PLAIN);

                post.setEntity(entityBuilder.build());

                HttpResponse response = httpClient.execute(post);
                int status = response.getStatusLine().getStatusCode();
                ShowLog.show("LOGIN", "Status: " + status);

                // The body is read fully before the status is checked, so even a 506 reply is
                // consumed and the connection is free for the warm-up and the second post.
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                    inputStream.close();
                }

                // Status 506 is the one HTTP status that triggers a retry; every other non-200
                // status is a hard failure.
                if (status == 506) {
                    ShowLog.show("LOGIN", "Proxy returned 506, retry required");
                    return "__RETRY__";
                }

                if (status != 200) {
                    ShowLog.show("LOGIN", "Login failed with status: " + status);
                    return "";
                }

                return stringBuilder.toString();
            } catch (org.apache.http.conn.HttpHostConnectException e) {
                ShowLog.show("LOGIN", "Connection failed, retry required: " + e.toString());
                return "__RETRY__";
            } catch (Exception e) {
                ShowLog.show("LOGIN", "Request exception: " + e.toString());
                return "";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            ShowLog.show("result", "result : " + s);
            try {
                JSONObject obj = new JSONObject(s);
                // On a valid id the profile is saved and MainActivity starts. finishAffinity
                // closes this activity and any below it in the task, so Back does not return to
                // the splash screen.
                if (obj.has("id") && !Coding.DecodeV(obj.getString("id")).equals("00")) {
                    ShowLog.show("Tag", "id : " + obj.getString("id"));
                    SharedPreferences sp = getSharedPreferences("session", MODE_PRIVATE);
                    sp.edit().putString("id", obj.getString("id")).apply();

                    sp.edit().putString("male", obj.getString("male")).apply();

                    sp.edit().putString("nationalCode", obj.getString("nationalCode")).apply();
                    sp.edit().putString("feId", obj.getString("feId")).apply();

                    sp.edit().putString("name", obj.getString("name")).apply();
                    sp.edit().putString("avatar", obj.getString("avatar")).apply();
                    sp.edit().putString("family", obj.getString("family")).apply();
                    sp.edit().putString("userName", obj.getString("userName")).apply();

                    sp.edit().putString("slogan", obj.getString("slogan")).apply();
                    sp.edit().putString("birthDate", obj.getString("birthDate")).apply();
                    sp.edit().putString("cityCode", obj.getString("cityCode")).apply();
                    ShowLog.show("Tag", "c : " + obj.getString("cityCode"));
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                    finishAffinity();
                } else {
                    MyToast.createText(context, "اطلاعات ورود صحیح نمی باشد.", Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                MyToast.createText(context, R.string.serverError, Toast.LENGTH_LONG);
                ShowLog.show("ReadMahfelJSONFeedTask", "" + e);
            }
        }
    }

    /**
     * videoView is assigned in onCreate, which always runs before onStart, so playback restarts
     * each time the screen becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        videoView.start();
    }

    /**
     * When ConnectivityManager reports an active, connected network, it opens one HTTPS connection
     * and then logs the protocol stored in SessionManager; the response itself is discarded and
     * the task always returns "".
     */
    class ConnectionProbeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String urlString = "https://app.example";

            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
                    // The 3000 ms limit applies only to establishing the connection. Reading the
                    // response code forces the request to be sent, and any IOException is
                    // swallowed.
                    conn.setConnectTimeout(3000);
                    conn.connect();
                    conn.getResponseCode();
                } catch (IOException e) {
                }
            }
            ShowLog.show("tag", SessionManager.getProtocol());
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs a ConnectToNet request off the main thread and handles its reply like AutoLoginTask. It
     * additionally saves the phone and pass from SessionManager, so the next launch finds
     * credentials in the preferences.
     */
    public class LoginTask extends AsyncTask<ConnectToNet, Void, String> {
        ConnectToNet net;

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            this.net = connectToNets[0];
            return net.getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            JSONObject obj = null;
            try {
                obj = new JSONObject(s);
                if (obj.has("id") && !Coding.DecodeV(obj.getString("id")).equals("00")) {
                    SharedPreferences sp = getSharedPreferences("session", MODE_PRIVATE);
                    sp.edit().putString("id", obj.getString("id")).apply();

                    sp.edit().putString("pass", SessionManager.getPass(true)).apply();
                    sp.edit().putString("phone", SessionManager.getPhone(true)).apply();

                    sp.edit().putString("male", obj.getString("male")).apply();

                    sp.edit().putString("nationalCode", obj.getString("nationalCode")).apply();
                    sp.edit().putString("feId", obj.getString("feId")).apply();

                    sp.edit().putString("name", obj.getString("name")).apply();
                    sp.edit().putString("avatar", obj.getString("avatar")).apply();
                    sp.edit().putString("family", obj.getString("family")).apply();
                    sp.edit().putString("userName", obj.getString("userName")).apply();

                    sp.edit().putString("slogan", obj.getString("slogan")).apply();
                    sp.edit().putString("birthDate", obj.getString("birthDate")).apply();
                    sp.edit().putString("cityCode", obj.getString("cityCode")).apply();
                } else {
                    MyToast.createText(context, "اطلاعات ورود صحیح نمی باشد.", Toast.LENGTH_SHORT);
                    return;
                }

                // This point is reached only after a valid id has been saved, because the invalid
                // branch returns early. Any parse or missing-field exception skips navigation and
                // shows nothing.
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finishAffinity();
            } catch (Exception ex) {
            }
        }
    }
}
