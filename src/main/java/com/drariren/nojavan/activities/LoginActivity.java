/*
 * Presents a phone-and-password sign-in screen that sends the credentials on a background thread
 * and, when the server accepts them, stores the returned profile in the "session" shared
 * preferences, opens MainActivity and closes the task's activities. login checks the input, asks
 * Firebase Messaging for a token, shows the loading dialog, starts a 12-second countdown and
 * launches LoginTask. LoginTask posts a multipart form, retries once after a warm-up GET when the
 * first post signals it, and its onPostExecute either saves the session or shows a toast. The
 * loading dialog and the countdown are shared fields: the timer's finish or the task's result
 * dismisses the dialog, and onStop and onDestroy cancel both. A forgotten-password link asks for
 * confirmation, sends the coded phone through ConnectToNet in ForgetPassTask, and shows the
 * outcome in the link's own text.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.CheckNetwork;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.LoadingDialog;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;

import java.io.BufferedReader;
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

public class LoginActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous listeners and inner tasks can pass it wherever a
     * Context is needed.
     */
    Activity context;
    EditText phone, pass;
    ImageView search, navi;
    Button signUp;
    Button login;
    /**
     * Reassigned on every executeLoginPost call, so after a retry it refers to the second request.
     */
    HttpPost httpPost = null;
    LoadingDialog loadingDialog = null;
    CountDownTimer timer = null;
    @Override
    protected void onStop() {
        // Cancelling the countdown keeps onFinish from showing the server-error toast once the
        // screen is stopped, and the dialog is dismissed so it is not left showing over a stopped
        // activity.
        if(timer!=null)
        timer.cancel();
        if(loadingDialog!=null)
        loadingDialog.dismiss();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Repeats the onStop cleanup; the null checks cover fields that onCreate may not have
        // assigned yet.
        if(timer!=null)
        timer.cancel();
        if(loadingDialog!=null)
        loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context=this;
        // 12000 ms in total with 1000 ms ticks. The ticks do nothing; only the finish at 12
        // seconds matters, giving the user a timeout message. It does not cancel LoginTask, so a
        // result that arrives later is still handled.
        timer = new CountDownTimer(12000, 1000) {
            public void onTick(long millisUntil) {
            }
            public void onFinish() {
                MyToast.createText(context, R.string.serverError, Toast.LENGTH_LONG);
                if(loadingDialog!=null)
                    loadingDialog.dismiss();
            }
        };
        loadingDialog = new LoadingDialog(context);
        ChangeFont.setFont(this, getWindow().getDecorView(), "sans.ttf");
        signUp = findViewById(R.id.signUpB);
        login = findViewById(R.id.loginB);
        phone = findViewById(R.id.phoneE);
        pass = findViewById(R.id.passE);
        search = findViewById(R.id.leftToggle);
        navi = findViewById(R.id.toggleNavi);
        search.setVisibility(View.INVISIBLE);
        navi.setVisibility(View.INVISIBLE);

        // Any editor action on the password field starts a login, whatever its actionId; returning
        // false leaves the event to the field's default handling.
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                login(false);
                return false;
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                login(false);


            }
        });
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SignUpActivity.class);
                startActivity(intent);
            }
        });
        final TextView forgetPass = findViewById(R.id.forgetPass);
        forgetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The positive button checks only that the phone field is not empty, unlike
                // login's 11-character check, so any non-empty value is sent.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                if (phone.getText().toString().equals("")) {
                                    phone.setError(getString(R.string.enterNum));
                                } else {

                                    final TextView forgetPass = findViewById(R.id.forgetPass);
                                    // The link is disabled and shows a waiting background until
                                    // ForgetPassTask resets it. If the reply has no "code" key or
                                    // cannot be parsed, it stays in this state.
                                    forgetPass.setClickable(false);
                                    forgetPass.setText(" ");
                                    forgetPass.setBackgroundResource(R.drawable.wait_icon);
                                    ConnectToNet connect = new ConnectToNet();
                                    connect.setMethod("v2/sendPass", true);
                                    connect.setParametrs(Coding.getCoded(phone.getText().toString()));
                                    ShowLog.show("22", Coding.getCoded(phone.getText().toString()));
                                    // The thread-pool executor lets this request run alongside
                                    // other AsyncTasks instead of queuing behind them on the
                                    // default serial executor.
                                    new ForgetPassTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connect);
                                }

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }
                };


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.forgetPassText))
                        .setPositiveButton(context.getString(R.string.send), dialogClickListener)
                        .setNegativeButton(context.getString(R.string.cancel), dialogClickListener).show();


            }
        });
    }
    private class ForgetPassTask extends AsyncTask<ConnectToNet, Void, String> {
        String result1;
        @Override
        protected String doInBackground(ConnectToNet... connect) {

            // getResult is called here, so the network work it does runs off the main thread.
            return connect[0].getResult();
        }

        protected void onPostExecute(String feed) {

            // A null or non-JSON feed throws inside this try and is ignored, which leaves the link
            // disabled with the waiting background.
            try {
                JSONObject jsonObject = new JSONObject(feed);

                // Worked cases: code "0" shows phoneNotFound, code "-1" shows PassNotSended, and
                // any other value such as "1" shows PassSended. Each branch clears the waiting
                // background by passing 0.
                if(jsonObject.has("code")&&!jsonObject.getString("code").equals("0")&&!jsonObject.getString("code").equals("-1")){

                    final TextView forgetPass = findViewById(R.id.forgetPass);
                    forgetPass.setText(R.string.PassSended);
                    forgetPass.setBackgroundResource(0);
                }else if(jsonObject.has("code")&&jsonObject.getString("code").equals("-1")) {

                    final TextView forgetPass = findViewById(R.id.forgetPass);
                    forgetPass.setText(R.string.PassNotSended);
                    forgetPass.setBackgroundResource(0);


                }else if(jsonObject.has("code")&&jsonObject.getString("code").equals("0")){

                    final TextView forgetPass = findViewById(R.id.forgetPass);
                    forgetPass.setText(R.string.phoneNotFound);
                    forgetPass.setBackgroundResource(0);}

            } catch (Exception e) {
            }
        }
    }

    private class LoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... data) {
            String response = "";

            // All four values are required. A null token in data[2], which happens if
            // SessionManager has none stored, returns "" without any request.
            if (data == null || data.length < 4 || data[0] == null || data[1] == null || data[2] == null || data[3] == null) {
                return response;
            }

            // One client serves the first post, the warm-up and the retry, and its connection
            // manager is shut down in finally whatever the outcome.
            DefaultHttpClient client = new DefaultHttpClient();

            try {
                String result = executeLoginPost(client, data);

                // "__RETRY__" is a sentinel from executeLoginPost, returned for HTTP 506 or a
                // failed host connection.
                if ("__RETRY__".equals(result)) {
                    // Warm-up request then retry once
                    try {
                        // The timestamp makes each warm-up URL distinct. The body is read fully
                        // and thrown away so the client's connection is released before the retry
                        // reuses it.
                        String warmUrl = Variables.getWebService() + "/morning?t=" + System.currentTimeMillis();
                        HttpGet warmup = new HttpGet(warmUrl);
                        HttpResponse warmRes = client.execute(warmup);
                        HttpEntity warmEntity = warmRes.getEntity();
                        if (warmEntity != null) {
                            EntityUtils.toString(warmEntity, "UTF-8");
                        }
                    } catch (Exception ex) {
                        // A failed warm-up is only logged; the retry still follows.
                        ShowLog.show("LOGIN", "Warm-up failed: " + ex.toString());
                    }

                    result = executeLoginPost(client, data);
                    // Only one retry is made. A second sentinel becomes "", so the sentinel never
                    // reaches onPostExecute.
                    response = "__RETRY__".equals(result) ? "" : result;
                } else {
                    response = result;
                }
            } catch (Exception e) {
                ShowLog.show("LOGIN", "Login exception: " + e.toString());
            } finally {
                try { client.getConnectionManager().shutdown(); } catch (Exception ignore) {}
            }

            return response;
        }

        private String executeLoginPost(DefaultHttpClient client, String[] data) {
            StringBuilder builder = new StringBuilder();
            try {
                // The millisecond timestamp gives each post a unique URL, which works with the
                // no-cache headers below to avoid cached replies.
                String serverUrl = Variables.getWebService() + "/login/" + "?t=" + System.currentTimeMillis();
                httpPost = new HttpPost(serverUrl);

                // Avoid caching on proxy/host
                httpPost.setHeader("Cache-Control", "no-cache, no-store");
                httpPost.setHeader("Pragma", "no-cache");
                httpPost.setHeader("Accept", "application/json");

                final MultipartEntityBuilder entity = MultipartEntityBuilder.create();
                entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // Part order follows the array built in login: coded phone, coded password,
                // messaging token, then the fixed api value.
                entity.addTextBody("phone", data[0], ContentType.TEXT_PLAIN);
                entity.addTextBody("pass", data[1], ContentType.TEXT_PLAIN);
                entity.addTextBody("reg", data[2], ContentType.TEXT_PLAIN);
                entity.addTextBody("api", data[3], ContentType.TEXT_PLAIN);
                httpPost.setEntity(entity.build());

                HttpResponse response = client.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                ShowLog.show("LOGIN", "Status: " + statusCode);
                HttpEntity resEntity = response.getEntity();

                // The body is read before the status is checked, so error responses are consumed
                // too. Lines are joined without separators, which does not affect JSON parsing.
                if (resEntity != null) {
                    InputStream is = resEntity.getContent();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) builder.append(line);
                    br.close();
                    is.close();
                }

                // Worked cases: status 506 returns the sentinel, 200 returns the body, and any
                // other status, for example 500, returns "".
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
        protected void onPostExecute(String feed) {
            try {
                // An empty feed makes this constructor throw. The exception is only logged and the
                // dialog stays open, so the user sees the server-error toast when the countdown
                // finishes, up to 12 seconds after login started.
                JSONObject jsonObject = new JSONObject(feed);

                // Success needs an "id" whose decoded form is not "00". Every key below is read
                // with getString, which throws if the key is missing. Values applied before that
                // key stay stored, and no navigation happens.
                if (jsonObject.has("id") && !Coding.DecodeV(jsonObject.getString("id")).equals("00")) {
                    SharedPreferences pref = getSharedPreferences("session", MODE_PRIVATE);
                    pref.edit().putString("id", jsonObject.getString("id")).apply();
                    // The stored password is converted with persianToDecimal before coding, while
                    // the value sent in login was coded straight from the field text.
                    pref.edit().putString("pass", Coding.getCoded(Coding.persianToDecimal(pass.getText().toString()))).apply();
                    pref.edit().putString("phone", Coding.getCoded(phone.getText().toString())).apply();
                    pref.edit().putString("male", jsonObject.getString("male")).apply();
                    pref.edit().putString("nationalCode", jsonObject.getString("nationalCode")).apply();
                    pref.edit().putString("feId", jsonObject.getString("feId")).apply();
                    pref.edit().putString("name", jsonObject.getString("name")).apply();
                    pref.edit().putString("avatar", jsonObject.getString("avatar")).apply();
                    pref.edit().putString("family", jsonObject.getString("family")).apply();
                    pref.edit().putString("userName", jsonObject.getString("userName")).apply();
                    pref.edit().putString("slogan", jsonObject.getString("slogan")).apply();
                    pref.edit().putString("birthDate", jsonObject.getString("birthDate")).apply();
                    pref.edit().putString("cityCode", jsonObject.getString("cityCode")).apply();

                    // finishAffinity closes this activity and those below it in the task, so Back
                    // from MainActivity does not return to the login screen.
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                    loadingDialog.dismiss();
                    if(timer!=null)
                        timer.cancel();
                    finishAffinity();
                } else {
                    // Wrong credentials dismiss the dialog and cancel the countdown, so the
                    // server-error toast does not follow this one.
                    MyToast.createText(context, "اطلاعات ورود صحیح نمی باشد.", Toast.LENGTH_SHORT);
                    loadingDialog.dismiss();
                    if(timer!=null)
                        timer.cancel();
                }
            } catch (Exception e) {
                ShowLog.show("ReadMahfelJSONFeedTask", "" + e);
            }
        }
    }

    /**
     * Requests the messaging token asynchronously. The listener runs later and stores the token
     * through SessionManager. A failed task stores nothing, and an exception from getResult stores
     * the empty string.
     */
    void getFirebaseId(){
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("SSSf", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = "" ;
                try {
                    token = task.getResult();
                    Log.e("SSSf", "----> "+token );
                } catch (Exception e){
                    e.printStackTrace();
                }
                SessionManager.setFirebaseId(token);
            }
        });
    }

    /**
     * The phone must be exactly 11 characters and the password non-empty. Because getFirebaseId
     * finishes later, loginParams[2] holds whatever token SessionManager already had, not the one
     * just requested.
     */
    public void login(boolean useFallback) {
        if (CheckNetwork.isEnable(context)) {
            if (phone.getText().length() != 11) {
                phone.setError("شماره وارد شده صحیح نمی باشد.");
            } else if (pass.getText().length() == 0) {
                pass.setError("رمز عبور را وارد نمایید.");
            } else {
                getFirebaseId();
                // The dialog and the countdown start before the task, so the timer's onFinish or
                // the task's onPostExecute has something to dismiss.
                loadingDialog.show();
                timer.start();
                String[] loginParams = new String[4];
                loginParams[0] = Coding.getCoded(phone.getText().toString());
                loginParams[1] = Coding.getCoded(pass.getText().toString());
                loginParams[2] = SessionManager.getFirebaseId();
                loginParams[3] = "0";
                new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginParams);
            }
        } else
            CheckNetwork.showDialog(context, true);
    }
    /**
     * Saves the session from a reply in the same way as LoginTask's result handling, but does not
     * touch the dialog or the countdown. It codes the password without persianToDecimal and
     * ignores parse errors silently.
     */
    public class SendCodeTask extends
            AsyncTask<ConnectToNet, Void, String> {
        ConnectToNet connect;

        @Override
        protected String doInBackground(ConnectToNet... connect) {
            // Keeps the ConnectToNet passed in as a field of this task.
            this.connect = connect[0];
            return this.connect.getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {

                JSONObject jObject = new JSONObject(result);
                // As in LoginTask, a missing profile key throws partway through, leaving the
                // earlier values stored and skipping navigation.
                if (jObject.has("id") && !Coding.DecodeV(jObject.getString("id")).equals("00")) {

                    SharedPreferences pref = getSharedPreferences("session",
                            MODE_PRIVATE);
                    pref.edit().putString("id", jObject.getString("id"))
                            .apply();
                    pref.edit().putString("pass",
                            Coding.getCoded(pass.getText().toString()))
                            .apply();
                    pref.edit().putString("phone",
                            Coding.getCoded(phone.getText().toString()))
                            .apply();
                    pref.edit()
                            .putString("male",
                                    jObject.getString("male"))
                            .apply();
                    pref.edit().putString("nationalCode", jObject.getString("nationalCode")).apply();
                    pref.edit().putString("feId", jObject.getString("feId")).apply();
                    pref.edit().putString("name", jObject.getString("name")).apply();
                    pref.edit().putString("avatar", jObject.getString("avatar")).apply();
                    pref.edit().putString("family", jObject.getString("family")).apply();
                    pref.edit().putString("userName", jObject.getString("userName")).apply();
                    pref.edit().putString("slogan", jObject.getString("slogan")).apply();
                    pref.edit().putString("birthDate", jObject.getString("birthDate")).apply();
                    pref.edit().putString("cityCode", jObject.getString("cityCode")).apply();

                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                    finishAffinity();
                } else {
                    MyToast.createText(context, "اطلاعات ورود صحیح نمی باشد.",
                            Toast.LENGTH_SHORT);
                }

            } catch (Exception e) {

            }
        }
    }

}
