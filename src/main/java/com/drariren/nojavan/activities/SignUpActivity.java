/*
 * Runs a four-step sign-up flow (terms, phone number, verification code, password) in one
 * container, swapping fragments and recoloring a numbered step header to match selectedFragment.
 * The entered number, code and password live in public fields that are kept across recreation
 * through the saved-state bundle. createAcount checks and normalizes the number, then posts it
 * with the password on a background task. Its reply, and the reply of SendCodeTask, go through
 * handleAccountResponse, which either stores the session and opens MainActivity or shows a mapped
 * error toast. Only one account request runs at a time, and destroying the activity cancels it.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drariren.nojavan.Fragments.InputNumberFragment;
import com.drariren.nojavan.Fragments.SetPasswordFragment;
import com.drariren.nojavan.Fragments.TermsFragment;
import com.drariren.nojavan.Fragments.VerificationCodeFragment;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class SignUpActivity extends AppCompatActivity {

    /**
     * Header title; checkStep sets its text for the current step.
     */
    TextView lable;
    /**
     * Numbered step markers; checkStep colors the first selectedFragment + 1 of them as active and
     * the rest gray.
     */
    TextView step1,step2,step3,step4;
    /**
     * Connectors between the markers; line n is colored once selectedFragment is at least n.
     */
    View line1,line2,line3;
    ImageView navi,search;
    public Activity context;
    /**
     * Container id used by every fragment transaction in this activity.
     */
    int mainFrame;

    /**
     * Step indices held in selectedFragment and saved under "step"; checkStep treats any value
     * other than 0, 1 or 2 as the password step.
     */
    public final int TERM_FRAGMENT=0;
    public final int INPUT_FRAGMENT=1;
    public final int VERIFY_FRAGMENT=2;
    public final int PASSWORD_FRAGMENT=3;

    /**
     * The "0" start value fails isValidIranMobile, so createAcount rejects it until a real number
     * has been set.
     */
    public String number="0";
    public String code="";
    public String pass="";
    public int selectedFragment=TERM_FRAGMENT;
    /**
     * Set while a request runs, so a repeated call to createAcount starts no second request;
     * onPostExecute and onCancelled reset both fields.
     */
    private CreateAccountTask createAccountTask;
    private boolean isCreatingAccount=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        ChangeFont.setFont(this,this.getWindow().getDecorView(),"sans.ttf");
        this.context=this;
        mainFrame=R.id.signUpContent;
        search=findViewById(R.id.leftToggle);
        navi=findViewById(R.id.toggleNavi);
        search.setVisibility(View.INVISIBLE);
        navi.setVisibility(View.INVISIBLE);

        lable=findViewById(R.id.label);
        step1=findViewById(R.id.step1);
        step2=findViewById(R.id.step2);
        step3=findViewById(R.id.step3);
        step4=findViewById(R.id.step4);
        line1=findViewById(R.id.line1);
        line2=findViewById(R.id.line2);
        line3=findViewById(R.id.line3);
        // Add the first fragment only on a fresh start. After recreation the fragment manager
        // restores the shown fragment itself, and the step and entries come from the saved state.
        if (savedInstanceState==null){
            getSupportFragmentManager().beginTransaction().replace(mainFrame,new TermsFragment()).commit();
        } else {
            selectedFragment=savedInstanceState.getInt("step");
            number=savedInstanceState.getString("number");
            code=savedInstanceState.getString("code");
            pass=savedInstanceState.getString("pass");
        }
        // Runs only after the views are found, since it writes to them; on recreation it redraws
        // the header for the restored step.
        checkStep();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("step",selectedFragment);
        outState.putString("number",number);
        outState.putString("code",code);
        outState.putString("pass",pass);
    }

    /**
     * The header is updated first and the fragment replaced after; verifyFragment and setPassword
     * use the same order.
     */
    public void inputFragment(){
        selectedFragment=INPUT_FRAGMENT;
        checkStep();
        getSupportFragmentManager().beginTransaction().replace(mainFrame,new InputNumberFragment()).commit();
    }

    /**
     * Opens the code step once the server has sent the code by SMS.
     */
    public void verifyFragment(){
        selectedFragment=VERIFY_FRAGMENT;
        checkStep();
        getSupportFragmentManager().beginTransaction().replace(mainFrame,new VerificationCodeFragment()).commit();
    }

    public void setPassword(){
        selectedFragment=PASSWORD_FRAGMENT;
        checkStep();
        getSupportFragmentManager().beginTransaction().replace(mainFrame,new SetPasswordFragment()).commit();
    }

    /**
     * Example: number "+98 912-345-6789" normalizes to "09123456789" and passes, while an empty or
     * blank password shows the invalid-password toast and sends nothing.
     */
    public void createAcount(boolean skipTerms){
        if (isCreatingAccount) {
            return;
        }

        String validNumber = normalizeIranMobile(number);
        if (!isValidIranMobile(validNumber)) {
            showMessage(R.string.sign_up_invalid_mobile);
            return;
        }
        if (pass == null || pass.trim().isEmpty()) {
            showMessage(R.string.sign_up_invalid_password);
            return;
        }

        // The normalized form replaces the stored entry, so the session saved later holds the same
        // value that was sent.
        number = validNumber;
        isCreatingAccount = true;
        // Number and password go through Coding.getCoded before leaving the UI thread; the task
        // reads them as strings[0] and strings[1], in this order.
        String[] parameters = new String[]{
                Coding.getCoded(number),
                Coding.getCoded(pass)
        };

        createAccountTask = new CreateAccountTask();
        // Uses the thread pool executor instead of the default serial one, so the request does not
        // queue behind other AsyncTasks.
        createAccountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
    }

    /**
     * Brings a typed number to the 11-digit form 09XXXXXXXXX; null gives "", which later fails
     * validation. Prefixes are rewritten only at the exact lengths tested, so anything else is
     * returned as cleaned and left for isValidIranMobile to reject.
     */
    private static String normalizeIranMobile(String value) {
        if (value == null) return "";

        // Convert Arabic-Indic and Persian digits to ASCII digits
        StringBuilder converted = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch >= '٠' && ch <= '٩') {
                // The digit's offset from that script's zero is added to the ASCII '0'.
                ch = (char) ('0' + (ch - '٠'));
            } else if (ch >= '۰' && ch <= '۹') {
                ch = (char) ('0' + (ch - '۰'));
            }
            converted.append(ch);
        }

        // Removes whitespace, zero-width non-joiner, left-to-right and right-to-left marks,
        // hyphens and parentheses, so formatting characters do not count toward the lengths
        // checked below.
        String number = converted.toString().trim()
                .replaceAll("[\\s\\u200C\\u200E\\u200F\\-()]", "");
        // Example: "+98 912-345-6789" is "+989123456789" after cleaning, 13 characters, so the
        // country code becomes a 0, giving "09123456789"; likewise "00989123456789" (14),
        // "989123456789" (12) and "9123456789" (10) all end as "09123456789".
        if (number.startsWith("+98") && number.length() == 13) {
            number = "0" + number.substring(3);
        } else if (number.startsWith("0098") && number.length() == 14) {
            number = "0" + number.substring(4);
        } else if (number.startsWith("98") && number.length() == 12) {
            number = "0" + number.substring(2);
        } else if (number.startsWith("9") && number.length() == 10) {
            number = "0" + number;
        }
        return number;
    }

    private static boolean isValidIranMobile(String value) {
        // Exactly 11 ASCII digits starting with 09, since matches() needs the whole string to
        // match.
        return value != null && value.matches("^09[0-9]{9}$");
    }

    /**
     * A body that is not a JSON object, including null or empty, gives the invalid-response toast
     * after HTTP 2xx and the server-error toast otherwise. allowLegacyFallback lets a reply
     * without a result key count as true; CreateAccountTask passes false and SendCodeTask true.
     */
    private void handleAccountResponse(String response, boolean httpSuccess, boolean allowLegacyFallback) {
        JSONObject object;
        try {
            object = new JSONObject(response == null ? "" : response);
        } catch (Exception e) {
            showMessage(httpSuccess ? R.string.sign_up_invalid_response : R.string.sign_up_server_error);
            return;
        }

        String reason = object.optString("reason", "").trim();
        String id = object.optString("id", "").trim();
        boolean hasResult = object.has("result");
        boolean result = object.optBoolean("result", false);
        if (!hasResult && allowLegacyFallback) {
            result = true;
        }

        // An id counts only when non-empty and neither "0" nor "null", in any case.
        boolean validId = !id.isEmpty() && !"0".equals(id) && !"null".equalsIgnoreCase(id);
        // All three must hold to sign in; e.g. HTTP 200 with {"result":true,"id":"0"} falls
        // through to showRegistrationReason.
        if (httpSuccess && result && validId) {
            saveSessionAndOpenMain(id);
            return;
        }

        // A non-2xx reply that carries a reason still shows that reason; only one without a reason
        // falls back to the generic server error here.
        if (!httpSuccess && reason.isEmpty()) {
            showMessage(R.string.sign_up_server_error);
            return;
        }
        showRegistrationReason(reason);
    }

    private void saveSessionAndOpenMain(String accountId) {
        // The number is normalized again because SendCodeTask reaches this method without passing
        // through createAcount. apply() updates the in-memory preferences at once and writes to
        // disk in the background.
        getSharedPreferences("session", MODE_PRIVATE)
                .edit()
                .putString("id", accountId)
                .putString("phone", Coding.getCoded(normalizeIranMobile(number)))
                .putString("pass", Coding.getCoded(pass))
                .apply();
        startActivity(new Intent(this, MainActivity.class));
        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity, so Back from MainActivity does not return to sign-up.
        finishAffinity();
    }

    private void showRegistrationReason(String reason) {
        int resId;
        // Unknown or empty reasons, such as a 2xx reply with result false and no reason, show the
        // generic server error.
        switch (reason) {
            case "ALREADY_REGISTERED":
                resId = R.string.sign_up_already_registered;
                break;
            case "INVALID_MOBILE":
                resId = R.string.sign_up_invalid_mobile;
                break;
            case "INVALID_PASSWORD":
                resId = R.string.sign_up_invalid_password;
                break;
            case "CREATE_FAILED":
                resId = R.string.sign_up_create_failed;
                break;
            default:
                resId = R.string.sign_up_server_error;
                break;
        }
        showMessage(resId);
    }

    private void showMessage(int resId) {
        MyToast.createText(this, getString(resId), Toast.LENGTH_LONG);
    }

    /**
     * Active markers and lines use num_back and colorPrimary, pending ones num_back_gray and gray.
     * Example: VERIFY_FRAGMENT (2) lights step1 to step3 and line1 to line2, leaving step4 and
     * line3 gray.
     */
    public void checkStep(){
        if (selectedFragment==TERM_FRAGMENT){
            lable.setText(R.string.sign_up_terms);
            step1.setBackground(getResources().getDrawable(R.drawable.num_back));
            step2.setBackground(getResources().getDrawable(R.drawable.num_back_gray));
            step3.setBackground(getResources().getDrawable(R.drawable.num_back_gray));
            step4.setBackground(getResources().getDrawable(R.drawable.num_back_gray));

            line1.setBackgroundColor(getResources().getColor(R.color.gray));
            line2.setBackgroundColor(getResources().getColor(R.color.gray));
            line3.setBackgroundColor(getResources().getColor(R.color.gray));
        }else if (selectedFragment==INPUT_FRAGMENT){
            lable.setText(getString(R.string.enterYourPhone));
            step1.setBackground(getResources().getDrawable(R.drawable.num_back));
            step2.setBackground(getResources().getDrawable(R.drawable.num_back));
            step3.setBackground(getResources().getDrawable(R.drawable.num_back_gray));
            step4.setBackground(getResources().getDrawable(R.drawable.num_back_gray));

            line1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            line2.setBackgroundColor(getResources().getColor(R.color.gray));
            line3.setBackgroundColor(getResources().getColor(R.color.gray));
        }else if (selectedFragment==VERIFY_FRAGMENT) {
            lable.setText(getString(R.string.enterVerifyCode));
            step1.setBackground(getResources().getDrawable(R.drawable.num_back));
            step2.setBackground(getResources().getDrawable(R.drawable.num_back));
            step3.setBackground(getResources().getDrawable(R.drawable.num_back));
            step4.setBackground(getResources().getDrawable(R.drawable.num_back_gray));

            line1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            line2.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            line3.setBackgroundColor(getResources().getColor(R.color.gray));
        }else{
            lable.setText(getString(R.string.choicePass));
            step1.setBackground(getResources().getDrawable(R.drawable.num_back));
            step2.setBackground(getResources().getDrawable(R.drawable.num_back));
            step3.setBackground(getResources().getDrawable(R.drawable.num_back));
            step4.setBackground(getResources().getDrawable(R.drawable.num_back));

            line1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            line2.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            line3.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    protected void onDestroy() {
        if (createAccountTask != null) {
            // If the task has not finished, cancel(true) interrupts its thread and AsyncTask calls
            // onCancelled instead of onPostExecute, so no toast or activity start follows the
            // destroy.
            createAccountTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Carries the outcome from the background thread to onPostExecute; an exception is marked by
     * networkError, with statusCode -1 and an empty body.
     */
    private static final class RegistrationResponse {
        final int statusCode;
        final String body;
        final boolean networkError;

        RegistrationResponse(int statusCode, String body, boolean networkError) {
            this.statusCode = statusCode;
            this.body = body;
            this.networkError = networkError;
        }
    }

    /**
     * One sign-up POST per instance; it takes the coded number and password as parameters and
     * reports back on the UI thread.
     */
    private class CreateAccountTask extends AsyncTask<String, Void, RegistrationResponse> {
        @Override
        protected RegistrationResponse doInBackground(String... strings) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                // 15 s to connect and 15 s of socket inactivity, so a dead network ends in the
                // network-error toast instead of hanging.
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
                // Posts multipart form fields phone and pass to createAccount/ under the
                // configured web service base.
                HttpPost httpPost = new HttpPost(Variables.getWebService() + "/createAccount/");

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.addTextBody("phone", strings[0]);
                builder.addTextBody("pass", strings[1]);
                httpPost.setEntity(builder.build());

                HttpResponse response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // A reply without an entity yields an empty body, which handleAccountResponse
                // treats as unparsable.
                String body = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
                return new RegistrationResponse(statusCode, body, false);
            } catch (Exception e) {
                ShowLog.show("SignUp", e.getClass().getSimpleName());
                return new RegistrationResponse(-1, "", true);
            } finally {
                // Each task builds its own client, so its connection manager is shut down on every
                // path, success or failure.
                httpClient.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(RegistrationResponse response) {
            // Reset before the finishing check so the guard is released even when the result is
            // dropped.
            isCreatingAccount = false;
            createAccountTask = null;
            if (isFinishing() || isDestroyed()) return;

            if (response.networkError) {
                showMessage(R.string.sign_up_network_error);
                return;
            }
            // Status 200 to 299 counts as success; HTTP_MULT_CHOICE is 300, the exclusive upper
            // bound.
            boolean success = response.statusCode >= HttpURLConnection.HTTP_OK
                    && response.statusCode < HttpURLConnection.HTTP_MULT_CHOICE;
            handleAccountResponse(response.body, success, false);
        }

        @Override
        protected void onCancelled() {
            isCreatingAccount = false;
            createAccountTask = null;
        }
    }

    /**
     * Runs a prepared ConnectToNet request and handles its text as an account reply, taking the
     * HTTP outcome as success and a missing result key as true. An exception gives "", which then
     * shows the invalid-response toast.
     */
    public class SendCodeTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            try {
                return connectToNets[0].getResult();
            } catch (Exception e) {
                ShowLog.show("SignUpCode",e.getClass().getSimpleName());
                return "";
            }

        }

        @Override
        protected void onPostExecute(String s) {
            // The reply is dropped if the activity is closing, as in CreateAccountTask.
            if (isFinishing() || isDestroyed()) return;
            handleAccountResponse(s, true, true);
        }
    }
}
