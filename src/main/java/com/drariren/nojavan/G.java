/*
 * Subclass of Application that stores the application context in a static field at startup and
 * installs a process-wide handler for uncaught exceptions. On a crash, the handler logs the stack
 * and gathers the Android release, the app versionCode, the device name, the full stack trace and
 * the account id. It posts these as a multipart form to the web service's CatchException endpoint
 * on a background thread. The crashing thread then spins on the shared isComplete flag, which the
 * upload task sets when it finishes, and only after that ends the process with exit code 1.
 */
package com.drariren.nojavan;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.drariren.nojavan.Tools.MetadataManager;
import com.drariren.nojavan.Tools.ProgressHttpEntityWrapper;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

public class G extends Application {

    public static Context context;

    /**
     * Declared volatile so the spinning crash thread sees the write made on the upload thread.
     */
    volatile boolean isComplete = false;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                for (StackTraceElement element : ex.getStackTrace()) {
                    ShowLog.show("Error ----> ", element.toString());
                }
                ShowLog.show("Error ----> ", ex.toString());
                handleUncaughtException(thread, ex);
            }
        });

    }

    public void handleUncaughtException(Thread thread, Throwable e) {
        PackageManager packageManager = getPackageManager();

        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            // nothing
        }

        String androidVersion = "" + Build.VERSION.RELEASE;
        // "(null)" is sent when the package lookup failed, so the report still has a value in this
        // field.
        String appVersion = packageInfo == null ? "(null)" : "" + packageInfo.versionCode;
        String device = MetadataManager.getDeviceName();
        String error = Log.getStackTraceString(e);
        String accountId = SessionManager.getAccountId(true);

        // The order matters: doInBackground reads these values by index, 0 to 4, in this exact
        // sequence.
        String[] dataArray = new String[]{
                androidVersion,
                appVersion,
                device,
                error,
                accountId
        };
        // THREAD_POOL_EXECUTOR runs the upload in parallel, so it does not queue behind other
        // AsyncTasks on the default serial executor.
        new SendCrashReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataArray);

        e.printStackTrace();
        // wait until the crash report has been sent
        while (true){
            if(isComplete) break;
        }
        System.exit(1); // kill off the crashed app
    }



    private class SendCrashReportTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            StringBuilder stringBuilder = new StringBuilder();

            HttpClient httpClient = new DefaultHttpClient();
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

            HttpPost httpPost = new HttpPost(Variables.getWebService() + "/CatchException/");


            multipartEntityBuilder.addTextBody("androidVersion", params[0]);
            multipartEntityBuilder.addTextBody("appVersion", params[1]);
            multipartEntityBuilder.addTextBody("device", params[2]);
            multipartEntityBuilder.addTextBody("error", params[3]);
            multipartEntityBuilder.addTextBody("accountId", params[4]);

            // Upload progress reports are ignored; the callback only exists so the entity can be
            // wrapped.
            ProgressHttpEntityWrapper.ProgressCallback callback = new ProgressHttpEntityWrapper.ProgressCallback() {
                @Override
                public void progress(float progress) {
                }
            };
            httpPost.setEntity(new ProgressHttpEntityWrapper(multipartEntityBuilder.build(), callback));

            try {
                HttpResponse response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                // Any HTTP status code is 0 or higher, so the body is read for every response,
                // error responses included. The returned text is not used by the crash handler.
                if (statusCode > -1) {
                    InputStream content = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    content.close();
                } else {
                    ShowLog.show("JSON", "Failed to download file");
                }
            } catch (Exception e) {
                ShowLog.show("JSON", "Failed to download file1    " + e);
            }

            // Set after both the success path and the exception path, because the crash handler
            // waits on this flag before it exits the process.
            isComplete = true;
            return stringBuilder.toString();
        }
    }
}
