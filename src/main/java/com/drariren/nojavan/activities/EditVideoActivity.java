/*
 * Lets the user trim a video file whose path arrives in the "path" extra, then returns the trimmed
 * video's Uri to the caller through setResult. onCreate checks the input file and the output
 * folder and configures the K4LVideoTrimmer view, with this activity as both of its listeners. The
 * trimmer then drives the flow through callbacks: onTrimStarted shows the progress dialog, and
 * getResult, cancelAction and onError hide it again. Each callback posts its work with
 * runOnUiThread, and each one that finishes the activity first sets a result code.
 */
package com.drariren.nojavan.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Views.MyToast;

import java.io.File;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class EditVideoActivity extends AppCompatActivity implements OnTrimVideoListener, OnK4LVideoListener {
    /**
     * Bound from R.id.timeLine; stays null if onCreate exits before that lookup, which is why
     * cancelAction checks it.
     */
    private K4LVideoTrimmer mVideoTrimmer;
    /**
     * Created in onCreate but only shown once trimming starts; it is non-cancelable so the user
     * cannot dismiss it mid-trim.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video);

        // A missing intent, a missing extra and a blank string all count as no path.
        final String path = getIntent() == null ? null : getIntent().getStringExtra("path");
        if (path == null || path.trim().isEmpty()) {
            failAndFinish(R.string.video_prepare_failed);
            return;
        }

        final File selectedVideo = new File(path);
        // isFile rejects both missing paths and directories, and a zero-byte file is rejected as
        // well.
        if (!selectedVideo.isFile() || selectedVideo.length() == 0) {
            failAndFinish(R.string.video_prepare_failed);
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.trimming_progress));

        mVideoTrimmer = findViewById(R.id.timeLine);
        if (mVideoTrimmer == null) {
            failAndFinish(R.string.video_trim_failed);
            return;
        }

        // getExternalFilesDir returns null when shared storage is unavailable, so an app-private
        // directory is the fallback.
        final File moviesDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        final File destinationDir = moviesDir != null ? moviesDir : getDir("trimmed_videos", MODE_PRIVATE);
        // The second isDirectory check matters because mkdirs returns false when the folder
        // already exists, for example if it appeared after the first check; setup fails only if
        // the folder is still absent.
        if (!destinationDir.isDirectory() && !destinationDir.mkdirs() && !destinationDir.isDirectory()) {
            failAndFinish(R.string.video_trim_failed);
            return;
        }

        try {
            // Configuration errors thrown by the library are caught below and turned into a
            // trim-failure exit rather than a crash in onCreate.
            mVideoTrimmer.setMaxDuration(60);
            mVideoTrimmer.setOnTrimVideoListener(this);
            mVideoTrimmer.setOnK4LVideoListener(this);
            mVideoTrimmer.setDestinationPath(destinationDir.getAbsolutePath());
            mVideoTrimmer.setVideoURI(Uri.fromFile(selectedVideo));
            mVideoTrimmer.setVideoInformationVisibility(true);
        } catch (Exception e) {
            ShowLog.show("EditVideoActivity", "Trimmer initialization failed:" + e);
            failAndFinish(R.string.video_trim_failed);
        }
    }

    /**
     * Can be called from any thread; if the activity is already finishing it does nothing, so
     * repeated failures neither toast twice nor finish twice.
     */
    private void failAndFinish(final int messageResId) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            MyToast.createText(this, getString(messageResId), Toast.LENGTH_LONG);
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private void dismissProgress() {
        // The dialog is null when onCreate returned before creating it, and dismiss is skipped
        // when it is not showing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onTrimStarted() {
        runOnUiThread(() -> {
            if (mProgressDialog != null && !isFinishing() && !isDestroyed()) {
                mProgressDialog.show();
            }
        });
    }

    @Override
    public void getResult(final Uri uri) {
        runOnUiThread(() -> {
            dismissProgress();
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (uri == null) {
                MyToast.createText(this, getString(R.string.video_result_invalid), Toast.LENGTH_LONG);
                return;
            }

            final String uriScheme = uri.getScheme();
            if (uriScheme == null || "file".equalsIgnoreCase(uriScheme)) {
                final String uriPath = uri.getPath();
                if (uriPath == null || uriPath.trim().isEmpty()) {
                    MyToast.createText(this, getString(R.string.video_result_invalid), Toast.LENGTH_LONG);
                    return;
                }
                final File trimmedFile = new File(uriPath);
                if (!trimmedFile.isFile() || trimmedFile.length() == 0) {
                    MyToast.createText(this, getString(R.string.video_result_invalid), Toast.LENGTH_LONG);
                    return;
                }
            } else if (!"content".equalsIgnoreCase(uriScheme)) {
                MyToast.createText(this, getString(R.string.video_result_invalid), Toast.LENGTH_LONG);
                return;
            }

            final Intent resultIntent = new Intent();
            resultIntent.setData(uri);
            // Only content Uris carry the read-permission grant so the caller can open them; file
            // Uris are passed unchanged.
            if ("content".equalsIgnoreCase(uriScheme)) {
                resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            setResult(RESULT_OK, resultIntent);
            finish();
        });
    }

    @Override
    public void cancelAction() {
        runOnUiThread(() -> {
            dismissProgress();
            if (mVideoTrimmer != null) {
                try {
                    mVideoTrimmer.destroy();
                } catch (RuntimeException e) {
                    ShowLog.show("EditVideoActivity", "Trimmer cleanup failed" + e);
                }
            }
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    @Override
    public void onError(final String s) {
        // Logged on the calling thread before anything is posted; the activity stays open with no
        // result set, so the user can try again.
        ShowLog.show("EditVideoActivity", "Trimming failed: " + s);
        runOnUiThread(() -> {
            dismissProgress();
            if (!isFinishing() && !isDestroyed()) {
                MyToast.createText(this, getString(R.string.video_trim_failed), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Nothing has to happen when the video is ready; the interface only requires this method to
     * exist.
     */
    @Override
    public void onVideoPrepared() {
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a visible dialog from outliving the activity's
        // window.
        dismissProgress();
        super.onDestroy();
    }
}
