/*
 * Lets the user create a new group or edit an existing one: a name, an optional bio and an
 * optional cropped avatar are sent as a multipart POST. onCreate reads the intent to choose the
 * mode; in edit mode it first fetches the group's details to fill the form. Picking an image opens
 * a crop dialog, and the cropped image is saved to a cache file held in attach, which the create
 * or update task then uploads. The isSending flag, the shared httpPost and the disabled button
 * keep one request at a time and make back presses ask before leaving mid-request.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.ProgressHttpEntityWrapper;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CreateGroupActivity extends AppCompatActivity {

    CircleImageView groupAvatar;
    TextView changeAvatar;
    private ActivityResultLauncher<String> pickImageLauncher;

    TextInputLayout nameLayout;
    TextInputEditText groupName;
    TextInputEditText groupBio;
    ProgressBar progressBar;
    Button btnCreate;

    Activity context;
    CropImageView mCropView;
    /**
     * Null until a crop succeeds; a non-null value makes the create or update request include the
     * image file part.
     */
    File attach = null;
    /**
     * Holds the request currently being built or run by a task, so onBackPressed can abort it from
     * the UI thread.
     */
    HttpPost httpPost = null;
    AlertDialog alertDialog;
    /**
     * True while a detail load, create or update is running; it is cleared in each task's
     * onPostExecute or by the exit confirmation.
     */
    boolean isSending = false;
    /**
     * The trimmed group id from the intent, or null in create mode; it is sent encoded to the
     * detail and update endpoints.
     */
    String teamworkId = null;
    boolean isEditMode = false;

    /**
     * Primary intent extra for the id of the group to edit; a missing, blank or "0" value means
     * create mode.
     */
    public static final String EXTRA_TEAMWORK_ID = "teamworkId";
    /** Fallback extra key read when no teamwork id is passed. */
    public static final String EXTRA_ID_FALLBACK = "id";

    @Override
    public void onBackPressed() {
        // While a request runs, back asks for confirmation instead of leaving; the same dialog
        // instance is reused and its buttons are reset on each press.
        if (isSending) {
            if (alertDialog == null)
                alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag before calling onBackPressed again makes the second call
                    // take the else branch and close the activity instead of showing the dialog
                    // again.
                    isSending = false;
                    if (httpPost != null) httpPost.abort();
                    onBackPressed();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setMessage("در حال ارسال اطلاعات هستید. خارج می‌شوید؟");
            alertDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        // context must be set before initViews, which builds the AlertDialog from it.
        context = this;
        initViews();
        // Registered in onCreate, before the activity starts, as AndroidX requires; a cancelled
        // pick delivers a null uri, which is ignored.
        pickImageLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) showCropFromUri(uri);
                });
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        Variables.hideSoftInputFromWindow(this);
        // Must run before the button text is set and before loadGroupDetail, because both depend
        // on isEditMode and teamworkId.
        resolveModeFromIntent();
        if (isEditMode) {
            btnCreate.setText("ذخیره تغییرات");
            loadGroupDetail();
        } else {
            btnCreate.setText("ایجاد گروه");
        }
    }

    /**
     * Sets teamworkId and isEditMode from the intent, falling back to the second key when the
     * first is blank. For example, teamworkId=" 42 " gives id "42" and edit mode, while "0" or
     * whitespace under both keys gives create mode. With no intent, the fields keep their defaults
     * (null, false).
     */
    private void resolveModeFromIntent() {
        Intent i = getIntent();
        if (i == null) return;
        String id = i.getStringExtra(EXTRA_TEAMWORK_ID);
        if (id == null || id.trim().length() == 0) {
            // Fallback if a caller passes only "id".
            id = i.getStringExtra(EXTRA_ID_FALLBACK);
        }
        if (id != null && id.trim().length() > 0 && !"0".equals(id.trim())) {
            teamworkId = id.trim();
            isEditMode = true;
        } else {
            teamworkId = null;
            isEditMode = false;
        }
    }

    private void initViews() {
        groupAvatar = findViewById(R.id.groupAvatar);
        changeAvatar = findViewById(R.id.changeAvatar);
        nameLayout = findViewById(R.id.nameLayout);
        groupName = findViewById(R.id.groupName);
        groupBio = findViewById(R.id.groupBio);
        progressBar = findViewById(R.id.progress_bar);
        btnCreate = findViewById(R.id.btnCreate);
        // Created here so onBackPressed can reuse it; onBackPressed also creates one if it is
        // still null.
        alertDialog = new AlertDialog.Builder(context).create();

        groupAvatar.setOnClickListener(imagePicker);
        changeAvatar.setOnClickListener(imagePicker);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSave();
            }
        });
    }

    private final View.OnClickListener imagePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openSystemImagePicker();
        }
    };

    /** Opens the system image picker. */
    private void openSystemImagePicker() {
        pickImageLauncher.launch("image/*");
    }

    /**
     * Fetches the existing group before editing. It sets the sending state and disables the button
     * so no save can start until GroupDetailTask finishes. The parameters are added in this order:
     * account id, password and encoded group id.
     */
    private void loadGroupDetail() {
        if (teamworkId == null) return;
        isSending = true;
        btnCreate.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getGroupDetail", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(Coding.getCoded(teamworkId));
        new GroupDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    /**
     * Checks the form and starts the matching upload task. An empty trimmed name shows an error
     * and stops; an empty bio is allowed and sent as an encoded empty string. The task reads the
     * name from params[0] and the bio from params[1].
     */
    private void submitSave() {
        nameLayout.setError(null);
        String name = groupName != null ? String.valueOf(groupName.getText()).trim() : "";
        String bio = groupBio != null ? String.valueOf(groupBio.getText()).trim() : "";
        if (name.length() == 0) {
            nameLayout.setError("نام گروه الزامی است");
            return;
        }
        // The button stays unclickable and isSending stays true until the task's onPostExecute
        // resets both, which blocks double submission.
        btnCreate.setClickable(false);
        isSending = true;
        progressBar.setVisibility(View.VISIBLE);
        String[] params = new String[]{Coding.getCoded(name), Coding.getCoded(bio)};
        if (isEditMode) {
            new UpdateGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            new CreateGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    /**
     * Shows a dialog where the chosen image can be rotated and cropped. Pressing crop writes the
     * cropped image to a cache file and, on success, stores a rescaled upload copy in attach,
     * shows it in the avatar and closes the dialog. Closing without cropping leaves attach and the
     * avatar as they were.
     */
    public void showCropFromUri(Uri uri) {
        final Dialog cropDialog = new Dialog(this);
        cropDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cropDialog.setContentView(R.layout.dialog_crop_profile);
        mCropView = cropDialog.findViewById(R.id.cropImageView);
        mCropView.setAnimationEnabled(true);
        mCropView.startLoad(uri, new LoadCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }
        });
        cropDialog.findViewById(R.id.crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri destinationUri = Uri.fromFile(new File(CreateGroupActivity.this.getCacheDir(), "group_crop.jpg"));
                mCropView.startCrop(destinationUri, new CropCallback() {
                    @Override
                    public void onSuccess(Bitmap cropped) {
                        // The upload copy goes to its own file, separate from the crop
                        // destination, and is scaled by saveBitmapToCache.
                        attach = saveBitmapToCache(cropped);
                        groupAvatar.setImageBitmap(cropped);
                        cropDialog.dismiss();
                    }

                    @Override
                    public void onError() {

                    }
                }, new SaveCallback() {
                    @Override
                    public void onSuccess(Uri outputUri) {

                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        });
        cropDialog.findViewById(R.id.rotateL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
            }
        });
        cropDialog.findViewById(R.id.rotateR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });
        cropDialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropDialog.dismiss();
            }
        });
        cropDialog.show();
    }

    /** Saves bitmap to cache (jpg) and returns file for upload. Scales down to at most 1080 px wide. */
    private File saveBitmapToCache(Bitmap bitmap) {
        int max = 1080;
        // Keeps the aspect ratio using integer math; a 2160x1440 crop becomes 1080 wide and
        // 1440*1080/2160 = 720 high. Images 1080 px wide or narrower are written unscaled.
        if (bitmap.getWidth() > max) {
            bitmap = Bitmap.createScaledBitmap(bitmap, max, bitmap.getHeight() * max / bitmap.getWidth(), false);
        }
        File file = new File(getCacheDir(), "group_crop_upload.jpg");
        // Removes any earlier upload so an old avatar is not sent if writing fails partway.
        if (file.exists()) file.delete();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            // On a write failure the error is only logged, and the file object is still returned
            // and assigned to attach.
            ShowLog.show("CreateGroup", "saveBitmapToCache error: " + e);
        }
        return file;
    }

    /**
     * Creates a group on a worker thread. It reads attach and the session credentials, stores its
     * request in httpPost so it can be aborted, and returns the raw response body, or whatever was
     * read before an error, for onPostExecute to parse.
     */
    private class CreateGroupTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder result = new StringBuilder();
            HttpClient httpclient = new DefaultHttpClient();
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            httpPost = new HttpPost(Variables.getWebService() + "/createTeamwork");
            builder.addTextBody("accId", SessionManager.getAccountId(true));
            builder.addTextBody("pass", SessionManager.getPass(true));
            builder.addTextBody("name", strings[0]);
            builder.addTextBody("description", strings[1]);
            // The file type field is sent even when no image is attached, unlike in
            // UpdateGroupTask.
            builder.addTextBody("fileType", ".jpg");
            if (attach != null)
                builder.addPart("file", new FileBody(attach));

            // Progress is reported from the thread that writes the entity, so each update is
            // posted to the UI thread before it touches the progress bar.
            ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
                @Override
                public void progress(final float progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress((int) progress);
                        }
                    });
                }
            };
            httpPost.setEntity(new ProgressHttpEntityWrapper(builder.build(), progressCallback));

            try {
                HttpResponse response = httpclient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                ShowLog.show("CreateGroup", "create status=" + statusCode);
                // Any HTTP status passes this check, so an error body is also read and passed on;
                // if it is not JSON, the parse in onPostExecute fails and shows the connection
                // error toast.
                if (statusCode > -1) {
                    InputStream content = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    content.close();
                }
            } catch (Exception e) {
                ShowLog.show("CreateGroup", "create http error: " + e);
            } finally {
                // Closes the client's connections on success, failure or abort, since each task
                // creates its own client.
                httpclient.getConnectionManager().shutdown();
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            btnCreate.setClickable(true);
            isSending = false;
            try {
                JSONObject jObj = new JSONObject(result);
                boolean ok = jObj.optBoolean("result", false);
                if (ok) {
                    MyToast.createText(context, "گروه با موفقیت ایجاد شد", Toast.LENGTH_SHORT);
                    finish();
                } else {
                    String msg = jObj.optString("message", "خطا در ایجاد گروه");
                    MyToast.createText(context, msg, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                ShowLog.show("CreateGroup", "create parse error: " + e + " result=" + result);
                MyToast.createText(context, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Loads the group being edited. ConnectToNet.getResult is called in doInBackground, so it runs
     * off the UI thread, and its string is parsed in onPostExecute.
     */
    private class GroupDetailTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            btnCreate.setClickable(true);
            isSending = false;
            try {
                JSONObject jObj = new JSONObject(result);
                boolean ok = jObj.optBoolean("result", false);
                // Edit mode cannot go on without the group's data, so a failed response closes the
                // screen after showing the message.
                if (!ok) {
                    String msg = jObj.optString("message", "خطا در دریافت اطلاعات گروه");
                    MyToast.createText(context, msg, Toast.LENGTH_SHORT);
                    finish();
                    return;
                }
                String feId = Coding.DecodeV(jObj.optString("feId", "0"));
                String avatar = Coding.DecodeV(jObj.optString("avatar", ""));
                // A feId of "0", empty or null means there is no custom avatar, and the default
                // image is shown.
                if (feId != null && feId.length() > 0 && !"0".equals(feId)) {
                    // A cached image is loaded from its local file. Otherwise a size-2 thumbnail
                    // URL built from the server address and avatar path is loaded and also cached
                    // under feId for next time.
                    if (ImageCaching.isCached(feId)) {
                        Picasso.with(context).load(ImageCaching.getImageFile(feId)).placeholder(R.drawable.def_back).into(groupAvatar);
                    } else {
                        String url = ImageCaching.getThumb(Variables.getServerAddress() + avatar, 2);
                        Picasso.with(context).load(url).placeholder(R.drawable.def_back).into(groupAvatar);
                        new ImageCaching().cacheImage(url, feId);
                    }
                } else {
                    groupAvatar.setImageResource(R.drawable.def_back);
                }
                String name = Coding.DecodeV(jObj.optString("name", ""));
                String bio = Coding.DecodeV(jObj.optString("bio", ""));
                groupName.setText(name);
                groupBio.setText(bio);
                // The loaded avatar is only shown, not uploaded; an image goes into the update
                // only if the user crops a new one after this.
                attach = null;
            } catch (Exception e) {
                ShowLog.show("CreateGroup", "GroupDetailTask parse error: " + e + " result=" + result);
                MyToast.createText(context, "خطا در دریافت اطلاعات گروه", Toast.LENGTH_SHORT);
                finish();
            }
        }
    }

    /**
     * Same request flow as CreateGroupTask, but it posts to the update endpoint with the encoded
     * teamworkId. The file part and its type are added only when a new image was cropped, so an
     * edit without one sends just the name and bio.
     */
    private class UpdateGroupTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder result = new StringBuilder();
            HttpClient httpclient = new DefaultHttpClient();
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            httpPost = new HttpPost(Variables.getWebService() + "/updateTeamwork");
            builder.addTextBody("accId", SessionManager.getAccountId(true));
            builder.addTextBody("pass", SessionManager.getPass(true));
            // teamworkId is set in edit mode, the only mode that starts this task.
            builder.addTextBody("teamworkId", Coding.getCoded(teamworkId));
            builder.addTextBody("name", strings[0]);
            builder.addTextBody("description", strings[1]);
            if (attach != null) {
                builder.addTextBody("fileType", ".jpg");
                builder.addPart("file", new FileBody(attach));
            }

            ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
                @Override
                public void progress(final float progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress((int) progress);
                        }
                    });
                }
            };
            httpPost.setEntity(new ProgressHttpEntityWrapper(builder.build(), progressCallback));

            try {
                HttpResponse response = httpclient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                ShowLog.show("CreateGroup", "update status=" + statusCode);
                if (statusCode > -1) {
                    InputStream content = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    content.close();
                }
            } catch (Exception e) {
                ShowLog.show("CreateGroup", "update http error: " + e);
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            btnCreate.setClickable(true);
            isSending = false;
            try {
                JSONObject jObj = new JSONObject(result);
                boolean ok = jObj.optBoolean("result", false);
                if (ok) {
                    MyToast.createText(context, "تغییرات با موفقیت ذخیره شد", Toast.LENGTH_SHORT);
                    finish();
                } else {
                    String msg = jObj.optString("message", "خطا در ذخیره تغییرات");
                    MyToast.createText(context, msg, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                ShowLog.show("CreateGroup", "update parse error: " + e + " result=" + result);
                MyToast.createText(context, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT);
            }
        }
    }
}
