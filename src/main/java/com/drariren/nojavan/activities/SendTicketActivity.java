/*
 * Lets a user write a support ticket (a new one or a reply), pick a subject and optionally attach
 * a file, then uploads it as a multipart POST while showing progress. onCreate reads an optional
 * parent ticket and subject from the intent, builds the subject picker and starts SubjectTask,
 * which fills the shared subjects list that SubjectAdapter shows. Picking a file goes through
 * onActivityResult, which sets attach and attachType; JPEG images are re-encoded into a cache file
 * first. sendPost checks the form, sets isSending and starts SendMessageWithFileTask, whose result
 * either closes the screen or clears isSending so the user can retry.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.loader.content.CursorLoader;

import com.drariren.nojavan.Classes.PostSubject;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.ProgressHttpEntityWrapper;
import com.drariren.nojavan.Tools.ScreenManager;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendTicketActivity extends AppCompatActivity {

    Activity context;
    Button subjectButton;
    /**
     * Zero means no subject has been chosen; sendPost rejects zero unless parent is something
     * other than "0".
     */
    long subjectId = 0;
    Dialog subjectDialog;
    ArrayList<PostSubject> subjects = new ArrayList<>();
    SubjectAdapter subjectAdapter;
    Button send;
    Button attachButton;
    EditText title;
    ProgressBar progressBar;
    TextView progressText;
    HttpPost httpPost = null;
    /**
     * The file sent as the "file" part; null means the request carries only the text fields.
     */
    File attach = null;
    /**
     * Extension with its leading dot, sent as fileType; the cancel button resets it to ".jpg", so
     * a ticket without a file still sends ".jpg".
     */
    String attachType = ".jpg";
    ImageView cropImage;
    TextView timeVideo, fileName, fileSize;
    EditText textBody;
    ImageView typePic;
    /**
     * Set just before the upload starts and cleared when it fails; sendPost ignores taps while it
     * is true, and onBackPressed asks for confirmation.
     */
    boolean isSending = false;
    CardView fileDetail;
    AlertDialog alertDialog;
    ImageView cancel;

    @Override
    public void onBackPressed() {
        if (!isSending)
            super.onBackPressed();
        else {
            // The same dialog from onCreate is reused; setButton replaces the listener set by an
            // earlier back press. Choosing yes clears isSending, so the nested onBackPressed call
            // takes the super branch and leaves the screen.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isSending = false;
                    onBackPressed();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setMessage(getResources().getString(R.string.postBackpressMessage));
            alertDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_ticket);
        context = this;
        // An intent carrying "parent" makes this a reply to that ticket; a missing "subId"
        // defaults to 0, the value sendPost treats as no subject.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("parent")){
            parent = getIntent().getStringExtra("parent");
            subjectId = getIntent().getLongExtra("subId", 0);
        }
        alertDialog = new AlertDialog.Builder(context).create();
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        subjectButton = findViewById(R.id.subject);
        send = findViewById(R.id.sendButton);
        attachButton = findViewById(R.id.attach);
        cropImage = findViewById(R.id.cropImage);
        timeVideo = findViewById(R.id.time);
        typePic = findViewById(R.id.typePic);
        cancel = findViewById(R.id.cancel);
        textBody = findViewById(R.id.postText);
        title = findViewById(R.id.postTitle);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progressText);
        fileName = findViewById(R.id.fileName);
        fileSize = findViewById(R.id.fileSize);
        fileDetail = findViewById(R.id.fileDetail);
        Variables.hideSoftInputFromWindow(this);

        initSubjectDialog();
        // parent already holds "0" from its field initializer when there is no extra, so the
        // subject button stays visible only for new tickets.
        if(!parent.equals("0")){
            subjectButton.setVisibility(View.GONE);
        }

        ConnectToNet connectToNet = new ConnectToNet();
        // The subject list request carries the account id and then the password; SubjectTask runs
        // it on the thread pool so the screen stays usable meanwhile.
        connectToNet.setMethod("getTicketSubject", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        new SubjectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
        subjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subjectDialog.show();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPost();
            }
        });

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageCaching imageCaching = new ImageCaching(context);
                // Without storage permission this tap only requests it (request code 1) and the
                // picker is not opened.
                if (imageCaching.hasPermission()) {
                    Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Any MIME type is accepted; the picked file returns to onActivityResult under
                    // PICKFILE_REQUEST_CODE.
                    getContentIntent.setType("*/*");
                    startActivityForResult(getContentIntent, PICKFILE_REQUEST_CODE);
                } else {
                    imageCaching.requestPermission(1);
                }
            }
        });
        // Returns the attachment state to how it was before any pick; onActivityResult also
        // triggers this when a picked file can't be read.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileDetail.setVisibility(View.GONE);
                attach = null;
                attachType = ".jpg";
                typePic.setVisibility(View.GONE);
            }
        });
    }

    public void initSubjectDialog() {
        subjectDialog = new Dialog(context);
        subjectDialog.setContentView(R.layout.dialog_list);
        ChangeFont.setFont(context, subjectDialog.getWindow().getDecorView(), "sans.ttf");
        subjectAdapter = new SubjectAdapter();
        ListView listView = subjectDialog.findViewById(R.id.list_view);
        listView.setAdapter(subjectAdapter);

    }
    /**
     * "0" marks a new ticket; the value is sent as the "parent" field by the upload task.
     */
    String parent = "0";
    public void sendPost() {
        if(!isSending){
            // Checks run in the order subject, title, body; the first failure shows a message and
            // nothing is sent. Only fully empty text fails, so a body of spaces passes.
            if (subjectId == 0 && parent.equals("0")) {
                MyToast.createText(context, "موضوع را مشخص کنید", Toast.LENGTH_LONG);
            } else if (title.getText().toString().equals("")) {
                MyToast.createText(context, "عنوان را وارد کنید.", Toast.LENGTH_LONG);
            } else if (textBody.getText().toString().equals("")) {
                MyToast.createText(context, "لطفا متن را وارد کنید", Toast.LENGTH_LONG);
            } else {
                // Set before the task starts so a second tap on send falls through the outer check
                // and is ignored.
                isSending = true;
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                Variables.hideSoftInputFromWindow(context);
                // The argument order must match the fields[0..6] indices read in
                // SendMessageWithFileTask: account, pass, subject, text, file type, status, title.
                new SendMessageWithFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        SessionManager.getAccountId(true),
                        SessionManager.getPass(true),
                        String.valueOf(subjectId),
                        Coding.getCoded(textBody.getText().toString().replace("\n", " ")).replace(" ", ""),
                        attachType,
                        Coding.getCoded("ارسال شده"),
                        Coding.getCoded(title.getText().toString().replace("\n", " ")).replace(" ", ""));
            }
        }
    }

    /**
     * Reads the activity's subjects list directly; the count is the list size and both item and id
     * are the row position.
     */
    public class SubjectAdapter extends BaseAdapter implements ListAdapter {
        @Override
        public int getCount() {
            ShowLog.show("tag", subjects.toString());
            return subjects.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View myView = LayoutInflater.from(context).inflate(R.layout.item_custom_list, null, false);
            // If the row has no subject, the exception is swallowed and the row shows no text.
            try {
                ((TextView) myView.findViewById(R.id.text1)).setText(subjects.get(i).name);
            } catch (Exception ignored) {
            }
            ChangeFont.setFont(context, myView, "sans.ttf");
            // Tapping a row stores the subject's id for sendPost, shows its name on the subject
            // button and closes the dialog.
            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        subjectButton.setText("موضوع : " + subjects.get(i).name);
                        subjectId = subjects.get(i).id;
                        subjectDialog.dismiss();
                    } catch (Exception ex) {
                        ShowLog.show("SubjectError", ex.toString());
                    }
                }
            });
            return myView;
        }
    }

    /**
     * doInBackground only runs the request; parsing happens in onPostExecute on the UI thread,
     * where changing subjects and the adapter is allowed.
     */
    public class SubjectTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            ShowLog.show("sss", s);
            try {
                // Each element of the JSON array becomes a PostSubject appended to subjects. A
                // response that is not a JSON array is logged and the list stays as it was;
                // elements parsed before a bad one stay in the list.
                JSONArray array = new JSONArray(s);
                for (int i = 0; i < array.length(); i++) {
                    subjects.add(new PostSubject(array.getJSONObject(i)));
                    subjectAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Identifies the file picker result in onActivityResult.
     */
    final int PICKFILE_REQUEST_CODE = 12;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves everything unchanged with no message; an OK result for another
        // request code, or without data, shows the attach error.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == PICKFILE_REQUEST_CODE && data.getData() != null && !data.getData().equals("")) {
                fileDetail.setVisibility(View.VISIBLE);
                try {
                    String pathSegments[] = getRealPathFromURI(data.getData()).split("/");
                    String name = pathSegments[pathSegments.length - 1];
                    // The extension is the text after the last dot of the file name: "scan.v2.JPG"
                    // gives ".JPG", which the case-sensitive JPEG test below does not match, so it
                    // is attached as is; a name with no dot, "notes", gives ".notes".
                    attachType = "." + name.split("\\.")[name.split("\\.").length - 1];
                    fileName.setText(name);
                    // When getFileSize falls back to a file name instead of a number, parseLong
                    // throws and the outer catch drops the attachment.
                    fileSize.setText(ImageCaching.humanReadableByteCount(Long.parseLong(getFileSize(data.getData())), true));

                    if (attachType.equals(".jpeg") || attachType.equals(".jpg")) {
                        try {
                            // decodeFile returns null for data it cannot decode, so
                            // saveBitmapToFile throws on it and the inner catch attaches the
                            // original file without a preview.
                            Bitmap bitmap = BitmapFactory.decodeFile(getRealPathFromURI(data.getData()));
                            attach = saveBitmapToFile(bitmap);
                            typePic.setVisibility(View.VISIBLE);
                            typePic.setImageBitmap(bitmap);
                            ShowLog.show("Ss", "111");
                        } catch (Exception ex) {
                            typePic.setVisibility(View.GONE);
                            ShowLog.show("Ss", "222 " + ex.toString());
                            attach = new File(getRealPathFromURI(data.getData()));
                        }
                    } else {
                        typePic.setVisibility(View.GONE);
                        attach = new File(getRealPathFromURI(data.getData()));
                    }
                } catch (Exception ex) {
                    // The file could not be read: it is dropped as the cancel button drops it.
                    cancel.performClick();
                    MyToast.createText(context, R.string.attachError, Toast.LENGTH_SHORT);
                }
            } else {
                MyToast.createText(context, R.string.attachError, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Always writes to the same crop.jpg in the image cache directory, so each new JPEG pick
     * replaces the previous one. A 4000x3000 bitmap is scaled to 1080 by 1080*3000/4000 = 810;
     * integer division rounds the height down. The JPEG is written at quality 100.
     */
    public File saveBitmapToFile(Bitmap bitmap) {
        // Scale down to at most 1080px wide, keeping the aspect ratio
        if (bitmap.getWidth() > 1080) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 1080, 1080 * bitmap.getHeight() / bitmap.getWidth(), false);
        }
        File file = new File(ImageCaching.cacheDirectory + "/" + "crop.jpg");
        if (file.exists()) {
            file.delete();
        }
        // An IOException here is only logged, and the same File object is still returned to the
        // caller.
        try {
            FileOutputStream out = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            ShowLog.show("Error", e.toString());
        }
        return file;
    }

    /**
     * Resolves a content Uri to a filesystem path through the media DATA column; loadInBackground
     * is called directly, so the query runs on the calling thread.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result;
        String[] projection = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(context, contentURI, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();
        try {
            // getColumnIndexOrThrow throws when the provider has no such column, and that
            // exception reaches onActivityResult's outer catch.
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        } finally {
            cursor.close();
        }
        // A provider that has the column but no value for it falls back to the Uri's own path.
        if (result == null) {
            result = contentURI.getPath();
        }
        return result;
    }

    public String getFileSize(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Builds the ticket fields into a multipart body, wraps it to report upload progress, posts it
     * to the web service's sendTicket endpoint and returns the response text, or an empty string
     * when the request throws.
     */
    private class SendMessageWithFileTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... fields) {
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

            httpPost = new HttpPost(Variables.getWebService() + "/sendTicket/");

            multipartEntityBuilder.addTextBody("accId",
                    fields[0]);
            multipartEntityBuilder.addTextBody("pass",
                    fields[1]);
            multipartEntityBuilder.addTextBody("subjectId",
                    fields[2]);
            multipartEntityBuilder.addTextBody("text",
                    fields[3]);
            multipartEntityBuilder.addTextBody("fileType",
                    fields[4]);
            multipartEntityBuilder.addTextBody("status",
                    fields[5]);
            multipartEntityBuilder.addTextBody("title",
                    fields[6]);
            // parent is read from the activity field when the task runs instead of being passed in
            // with the other fields.
            multipartEntityBuilder.addTextBody("parent",
                    parent);

            // The callback is invoked off the UI thread, so it posts each update to the UI thread.
            // The label follows the bar: progress 50 of max 100 gives percent 0.5, and on a
            // 1080px-wide screen the label sits at x = 0.5*1080 - 20 = 520.
            ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {

                @Override
                public void progress(final float progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress((int) progress);
                            float percent = (float) progressBar.getProgress() / progressBar.getMax();
                            progressText.setText((int) progress + "");
                            progressText.setX(percent * ScreenManager.getScreenWith(context) - 20);
                        }
                    });
                }
            };

            // attach is read from the field at this point; with no picked file only the text parts
            // are sent.
            if (attach != null)
                try {
                    multipartEntityBuilder.addPart("file",
                            new FileBody(attach));
                } catch (Exception ex) {
                    ShowLog.show("s", "doInBackground:  " + ex);
                }
            httpPost.setEntity(new ProgressHttpEntityWrapper(multipartEntityBuilder.build(), progressCallback));
            try {
                HttpResponse response = client.execute(httpPost);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                ShowLog.show("status", "" + statusCode);
                if (statusCode > -1) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;

                    // readLine drops line breaks, so a multi-line response is joined into one
                    // string before parsing.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    content.close();
                } else {
                    ShowLog.show("JSON", "Failed to download file");
                }
            } catch (Exception e) {
                ShowLog.show("JSON", "Failed to download file1    " + e);
            }
            return builder.toString();
        }

        /**
         * A result of "ok" shows success and closes the screen. Any other result, or a body that
         * is not JSON (including the empty string from a failed request), clears isSending so the
         * user can send again.
         */
        @Override
        protected void onPostExecute(String s) {
            try {
                ShowLog.show("ReadMahfelJSONFeedTask", s);
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.getString("result").equals("ok")) {
                    MyToast.createText(context, R.string.sendOk, Toast.LENGTH_SHORT);
                    finish();
                } else {
                    isSending = false;
                    MyToast.createText(context, R.string.sendError, Toast.LENGTH_SHORT);
                }
            } catch (Exception ex) {
                ShowLog.show("ReadMahfelJSONFeedTask", "" + ex);
                isSending = false;
                MyToast.createText(context, R.string.serverError, Toast.LENGTH_SHORT);
            }
        }
    }
}
