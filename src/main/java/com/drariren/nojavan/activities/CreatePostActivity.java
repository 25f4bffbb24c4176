/*
 * Starts by loading post subjects through ConnectToNet in SubjectTask. Choosing a subject decides
 * which attach buttons show and clears any earlier attachment. A pick goes through
 * onActivityResult to PrepareTask, which turns URIs into local files; a video first makes a round
 * trip through EditVideoActivity and returns as TRIM_VIDEO. The activity keeps attachType and
 * attachFiles as shared state, and sendPost snapshots them into SendPostTask. isSending blocks a
 * second send and makes back press ask before aborting the upload through httpPost.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.drariren.nojavan.Classes.PostSubject;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.LoadingDialog;
import com.drariren.nojavan.Tools.ProgressHttpEntityWrapper;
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
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a post: picks a post subject, takes the text, attaches what the subject allows (images,
 * one trimmed video or one audio file) and sends it as multipart to {WS}/sendPost/. A successful
 * send finishes the screen, and MeFragment reloads on resume.
 */
public class CreatePostActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult. TRIM_VIDEO is the trimmer's answer and goes
     * through the same PrepareTask path as a picked file.
     */
    static final int PICK_PIC = 1, PICK_VIDEO = 2, PICK_AUDIO = 3, TRIM_VIDEO = 4;

    Activity context;
    Button subjectButton, attachPic, attachVideo, attachAudio, send;
    EditText textBody;
    TextView fileName, progressText;
    ProgressBar progressBar;
    LoadingDialog loading;
    AlertDialog alertDialog;
    /**
     * Assigned on the upload thread in SendPostTask and read on the UI thread by back press, which
     * aborts it.
     */
    HttpPost httpPost = null;

    ArrayList<PostSubject> subjects = new ArrayList<>();
    PostSubject subject = null;
    /**
     * An empty list together with "TEXT" means the post has no attachment.
     */
    ArrayList<File> attachFiles = new ArrayList<>();
    String attachType = "TEXT";
    /**
     * True from a valid sendPost until a failed result or a confirmed back press; a successful
     * send leaves it set because the screen finishes.
     */
    boolean isSending = false;

    @Override
    public void onBackPressed() {
        // While an upload runs, back press asks first. "Yes" clears isSending and aborts, then
        // calls onBackPressed again, which now takes the normal path.
        if (!isSending)
            super.onBackPressed();
        else {
            // The single alertDialog is reused, and each back press replaces both button
            // listeners.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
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
            alertDialog.setMessage(getResources().getString(R.string.postBackpressMessage));
            alertDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);
        context = this;
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        // Created once and reused by every back-press confirmation.
        alertDialog = new AlertDialog.Builder(context).create();
        loading = new LoadingDialog(context);

        subjectButton = findViewById(R.id.subject);
        textBody = findViewById(R.id.postText);
        attachPic = findViewById(R.id.attachPic);
        attachVideo = findViewById(R.id.attachVideo);
        attachAudio = findViewById(R.id.attachAudio);
        fileName = findViewById(R.id.fileName);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progressText);
        send = findViewById(R.id.sendButton);

        subjectButton.setOnClickListener(v -> showSubjects());
        attachPic.setOnClickListener(v -> pick("image/*", PICK_PIC));
        attachVideo.setOnClickListener(v -> pick("video/*", PICK_VIDEO));
        attachAudio.setOnClickListener(v -> pick("audio/*", PICK_AUDIO));
        send.setOnClickListener(v -> sendPost());

        // The subject list request sends the account id, then the password, both taken from
        // SessionManager.
        ConnectToNet net = new ConnectToNet();
        net.setMethod("getPostSubject", true);
        net.setParametrs(SessionManager.getAccountId(true));
        net.setParametrs(SessionManager.getPass(true));
        new SubjectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
    }

    /**
     * If the subject request failed or has not returned yet, the list is empty and the dialog
     * shows no items.
     */
    void showSubjects() {
        String[] names = new String[subjects.size()];
        for (int i = 0; i < names.length; i++) names[i] = subjects.get(i).name;
        // which indexes names and subjects alike because names was filled in the same order.
        new AlertDialog.Builder(context).setItems(names, (dialog, which) -> selectSubject(subjects.get(which))).show();
    }

    void selectSubject(PostSubject s) {
        subject = s;
        subjectButton.setText("موضوع : " + s.name);
        // An empty attachText leaves the previous hint in place.
        if (!s.attachText.isEmpty()) textBody.setHint(s.attachText);
        // A case-insensitive substring test; for example, "pic,video" shows the image and video
        // buttons and hides audio.
        String types = s.attachTypes.toUpperCase(Locale.ROOT);
        attachPic.setVisibility(types.contains("PIC") ? View.VISIBLE : View.GONE);
        attachVideo.setVisibility(types.contains("VIDEO") ? View.VISIBLE : View.GONE);
        attachAudio.setVisibility(types.contains("AUDIO") ? View.VISIBLE : View.GONE);
        // An attachment chosen for the previous subject may not be allowed by this one.
        setAttachment("TEXT", new ArrayList<File>(), "");
    }

    void setAttachment(String type, ArrayList<File> files, String label) {
        attachType = type;
        attachFiles = files;
        fileName.setText(label);
        // The file label shows only while something is attached.
        fileName.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
    }

    void pick(String mime, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(mime).addCategory(Intent.CATEGORY_OPENABLE);
        // Multiple selection is offered unless the subject allows exactly one image; the cap is
        // enforced after picking.
        if (requestCode == PICK_PIC && subject.limit != 1)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the picker or the trimmer changes nothing.
        if (resultCode != RESULT_OK || data == null) return;
        ArrayList<Uri> uris = new ArrayList<>();
        // ClipData is read only for images. Video, audio and the trimmer result use the single
        // data URI, even if a picker sent more.
        ClipData clip = data.getClipData();
        if (clip != null && requestCode == PICK_PIC) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) {
            MyToast.createText(context, R.string.attachError, Toast.LENGTH_SHORT);
            return;
        }
        // limit caps the images of one post; -1, or 0 when absent, sets no cap.
        if (requestCode == PICK_PIC && subject.limit > 0 && uris.size() > subject.limit) {
            MyToast.createText(context, "حداکثر " + subject.limit + " تصویر", Toast.LENGTH_SHORT);
            // Keeps the first limit URIs; for example, seven picked with limit 5 keeps indexes 0
            // to 4.
            uris.subList(subject.limit, uris.size()).clear();
        }
        // Closed in PrepareTask.onPostExecute, whatever the outcome.
        loading.show();
        new PrepareTask(requestCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uris.toArray(new Uri[0]));
    }

    /**
     * Turns picked URIs into local files off the UI thread: images are scaled to at most 1080 px
     * wide and saved as JPEG, other content is copied. A picked video then goes to the trimmer.
     */
    class PrepareTask extends AsyncTask<Uri, Void, ArrayList<File>> {
        final int request;

        PrepareTask(int request) {
            this.request = request;
        }

        @Override
        protected ArrayList<File> doInBackground(Uri... uris) {
            ArrayList<File> files = new ArrayList<>();
            try {
                for (int i = 0; i < uris.length; i++) {
                    String scheme = uris[i].getScheme();
                    // Images are saved as post0.jpg, post1.jpg and so on in the cache, so the next
                    // pick overwrites them. A file URI is used in place. Other content is copied
                    // to post.mp3, post2.mp4 for a picked video or post4.mp4 for a trimmed one.
                    if (request == PICK_PIC)
                        files.add(saveImage(uris[i], new File(getCacheDir(), "post" + i + ".jpg")));
                    else if (scheme == null || scheme.equals("file"))
                        files.add(new File(uris[i].getPath()));
                    else
                        files.add(copyToFile(uris[i], new File(getCacheDir(), request == PICK_AUDIO ? "post.mp3" : "post" + request + ".mp4")));
                }
            } catch (Exception e) {
                ShowLog.show("CreatePost", e.toString());
                return null;
            }
            return files;
        }

        @Override
        protected void onPostExecute(ArrayList<File> files) {
            loading.dismiss();
            if (files == null || files.isEmpty()) {
                MyToast.createText(context, R.string.attachError, Toast.LENGTH_SHORT);
            } else if (request == PICK_VIDEO) {
                // The trimmer gets a local path, and its result re-enters onActivityResult as
                // TRIM_VIDEO.
                startActivityForResult(new Intent(context, EditVideoActivity.class).putExtra("path", files.get(0).getAbsolutePath()), TRIM_VIDEO);
            } else if (request == PICK_PIC) {
                setAttachment("PIC", files, files.size() + " تصویر");
            } else {
                // The trimmed video lands here as "VIDEO", because only PICK_AUDIO maps to
                // "AUDIO".
                setAttachment(request == PICK_AUDIO ? "AUDIO" : "VIDEO", files, files.get(0).getName());
            }
        }
    }

    /**
     * Decodes twice: first the bounds only, then the pixels with a sample size from the width. The
     * stream is reopened because the first decode consumes it.
     */
    File saveImage(Uri uri, File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        options.inJustDecodeBounds = false;
        // Integer division. A 4000 px width gives 3, and any width under 2160, or an unknown width
        // of 0, gives 1.
        options.inSampleSize = Math.max(1, options.outWidth / 1080);
        in = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        // A null bitmap becomes an IOException, so PrepareTask fails the whole pick.
        if (bitmap == null) throw new IOException("not an image");
        if (bitmap.getWidth() > 1080)
            bitmap = Bitmap.createScaledBitmap(bitmap, 1080, 1080 * bitmap.getHeight() / bitmap.getWidth(), false);
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * Copies in 64 KB chunks until read returns -1.
     */
    File copyToFile(Uri uri, File file) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
        out.close();
        return file;
    }

    /**
     * Checks the subject first, then the text. The trimmed text is only used for the check, and
     * the untrimmed text is what gets sent.
     */
    void sendPost() {
        if (isSending) return;
        if (subject == null) {
            MyToast.createText(context, "موضوع را مشخص کنید", Toast.LENGTH_LONG);
        } else if (textBody.getText().toString().trim().isEmpty()) {
            MyToast.createText(context, "لطفا متن را وارد کنید", Toast.LENGTH_LONG);
        } else {
            isSending = true;
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            Variables.hideSoftInputFromWindow(context);
            // SendPostTask reads these by position: 0 is the subject id, 1 the encoded text, 2 the
            // attach type.
            new SendPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    String.valueOf(subject.id), Coding.getCoded(textBody.getText().toString()), attachType);
        }
    }

    private class SendPostTask extends AsyncTask<String, Void, String> {
        /**
         * Captured when sendPost creates the task, so the upload uses the attachment chosen at
         * that moment.
         */
        final ArrayList<File> files = attachFiles;

        @Override
        protected String doInBackground(String... params) {
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            MultipartEntityBuilder entity = MultipartEntityBuilder.create();
            httpPost = new HttpPost(Variables.getWebService() + "/sendPost/");
            String type = params[2];
            entity.addTextBody("accId", SessionManager.getAccountId(true));
            entity.addTextBody("pass", SessionManager.getPass(true));
            entity.addTextBody("subjectId", params[0]);
            entity.addTextBody("text", params[1]);
            entity.addTextBody("attachType", type);
            // Derived from the attach type; "TEXT" sends an empty string.
            entity.addTextBody("fileType", type.equals("PIC") ? ".jpg" : type.equals("VIDEO") ? ".mp4" : type.equals("AUDIO") ? ".mp3" : "");
            // Images go as file0..fileN, a video or audio file as "file".
            for (int i = 0; i < files.size(); i++)
                entity.addPart(type.equals("PIC") ? "file" + i : "file", new FileBody(files.get(i)));

            // Called on the upload thread and posted to the UI. The float percentage is truncated,
            // so 42.7 shows 42%.
            ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
                @Override
                public void progress(final float progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress((int) progress);
                            progressText.setText((int) progress + "%");
                        }
                    });
                }
            };
            httpPost.setEntity(new ProgressHttpEntityWrapper(entity.build(), progressCallback));
            try {
                // Any failure, including an abort from back press, is only logged. The empty or
                // partial body then fails to parse as JSON and shows sendError.
                HttpResponse response = client.execute(httpPost);
                InputStream content = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
                content.close();
            } catch (Exception e) {
                ShowLog.show("CreatePost", "send failed " + e);
            }
            return builder.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            ShowLog.show("CreatePost", s);
            // After a confirmed back press the activity is finishing, so no toast appears.
            if (isFinishing()) return;
            String message = getString(R.string.sendError);
            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.getString("result").equals("ok")) {
                    MyToast.createText(context, R.string.sendOk, Toast.LENGTH_SHORT);
                    finish();
                    return;
                }
                // The server's message replaces the generic error when one is present.
                message = jsonObject.optString("message", message);
            } catch (Exception ex) {
                ShowLog.show("CreatePost", "" + ex);
            }
            // The chosen attachment and text stay in place, so the user can tap send again.
            isSending = false;
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            MyToast.createText(context, message, Toast.LENGTH_SHORT);
        }
    }

    class SubjectTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            // getResult does the network call, so it runs here on the pool thread.
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Elements may be objects or strings holding one, as OtherFragment reads them.
                JSONArray array = new JSONArray(s);
                for (int i = 0; i < array.length(); i++) {
                    PostSubject ps = new PostSubject(new JSONObject(array.getString(i)));
                    // id 0 is the feed's "showAll" pseudo subject, not a subject for posting.
                    if (ps.id != 0) subjects.add(ps);
                }
            } catch (Exception e) {
                // A bad element stops the loop and keeps the subjects added before it. No message
                // is shown, so the subject dialog may be empty or incomplete.
                ShowLog.show("CreatePost", "" + e);
            }
        }
    }
}
