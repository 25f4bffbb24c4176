/*
 * Downloads images over HTTP on AsyncTask's thread pool, decodes each into a Bitmap and writes it
 * as a JPEG named "<id>.jpg". The file goes either into an app-private cache directory or into a
 * public folder on external storage. Static helpers map an id to its cache path, check whether it
 * exists, measure or empty the cache, and format byte counts. Instance methods rely on the
 * Activity given to the constructor for toasts, the media scanner and the storage-permission
 * dialog. A download runs in doInBackground off the main thread, and onPostExecute then saves the
 * result on the main thread, so the file exists only after the task finishes.
 */
package com.drariren.nojavan.Tools;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drariren.nojavan.G;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Views.MyToast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageCaching {
    /**
     * Resolved once when the class is first loaded, so G.context must already be set by then;
     * getDir creates the private "images" directory if it is missing.
     */
    public static String cacheDirectory = G.context.getDir("images", Context.MODE_PRIVATE).getAbsolutePath();
    /**
     * Public folder for user-saved images; saveImageToInternalStorage compares a target path with
     * this exact string to decide whether to run the media scanner.
     */
    public static String saveDirectory = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/nojavan/images/";
    /**
     * The no-argument constructor leaves this null; on the cacheImage path it is only read when
     * the target is saveDirectory.
     */
    Activity context;

    /**
     * Creates the public save directory and any missing parents up front, so later downloads into
     * saveDirectory have a place to write.
     */
    public ImageCaching(Activity context) {
        this.context = context;
        File file = new File(saveDirectory);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public ImageCaching() {
    }

    /**
     * Appends an imageThumbnail query parameter, choosing '&' when a query string already exists:
     * "img.jpg" with 200 gives "img.jpg?imageThumbnail=200", and "img.jpg?v=2" gives
     * "img.jpg?v=2&imageThumbnail=200". A size of zero or less, or an empty URL, returns the input
     * unchanged.
     */
    public static String getThumb(String Url, int size) {
        String thumbURL = Url;
        if (size > 0 && !Url.isEmpty()) {
            if (Url.contains("?"))
                thumbURL = thumbURL + "&imageThumbnail=" + size;
            else
                thumbURL = thumbURL + "?imageThumbnail=" + size;
        }
        return thumbURL;
    }

    /**
     * An id counts as cached when "<id>.jpg" exists in cacheDirectory, the same name cacheImage
     * hands to DownloadTask.
     */
    public static boolean isCached(String ImageId) {
        return new File(cacheDirectory + "/" + ImageId + ".jpg").exists();
    }

    public static boolean isCached(long ImageId) {
        return new File(cacheDirectory + "/" + ImageId + ".jpg").exists();
    }

    public static File getImageFile(String ImageId) {
        return new File(cacheDirectory + "/" + ImageId + ".jpg");
    }

    public static File getImageFile(long ImageId) {
        return new File(cacheDirectory + "/" + ImageId + ".jpg");
    }

    /**
     * Builds the same path getImageFile uses, as a string, without checking that the file exists.
     */
    public static String getImageAddress(String ImageId) {
        return cacheDirectory + "/" + ImageId + ".jpg";
    }

    /**
     * Returns at once. THREAD_POOL_EXECUTOR lets several downloads run in parallel, and a failed
     * download or decode writes no file, so isCached stays false.
     */
    public void cacheImage(String url, String ImageId) {
        new DownloadTask(ImageId + ".jpg", cacheDirectory).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public void cacheImage(String url, long ImageId) {
        new DownloadTask(ImageId + ".jpg", cacheDirectory).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Shows a download-started toast straight away, then targets saveDirectory, which makes the
     * save step scan the file and show a second toast.
     */
    public void saveImage(String url, String ImageId) {
        MyToast.createText(context, context.getResources().getString(R.string.onDownload), Toast.LENGTH_SHORT);

        new DownloadTask(ImageId + ".jpg", saveDirectory).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Prints the stack trace and returns null for a malformed address; doInBackground treats that
     * null as a failed download.
     */
    protected URL stringToURL(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs on the main thread from onPostExecute. Any existing file with the same name is deleted
     * first so the new JPEG replaces it, and the returned Uri is parsed from a plain file path
     * with no scheme.
     */
    private Uri saveImageToInternalStorage(Bitmap bitmapImage, String path, String fileName) {
        File imageFile = new File(path + "/" + fileName);

        if (imageFile.exists())
            imageFile.delete();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);

            // Use the compress method on the BitMap object to write image to
            // the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            // Write errors are only logged, and the scan and toast below still run.
            ShowLog.show("Error", e.toString());
        }

        // Only files in the public folder are scanned so gallery apps list them, followed by a
        // confirmation toast; cached images stay private.
        if (path.equals(saveDirectory)) {
            MediaScannerConnection.scanFile(context, new String[]{imageFile.getPath()}, new String[]{"image/jpeg"}, null);
            MyToast.createText(context, "تصویر در گالری ذخیره شد.", Toast.LENGTH_SHORT);
        }
        return Uri.parse(imageFile.getAbsolutePath());
    }

    /**
     * Deletes the files inside the cache directory but keeps the directory itself, so later
     * downloads can still write there.
     */
    public static void cleanCach() {
        dirDeleteFile(new File(cacheDirectory));
    }

    /**
     * Only top-level entries are deleted, and File.delete does not remove a non-empty
     * subdirectory; the return value is always 0.
     */
    public static long dirDeleteFile(File dir) {
            if (dir.exists()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
            return 0;
    }

    /**
     * Sums File.length of top-level entries only; a missing directory yields 0.
     */
    public static long dirSize(File dir) {
        long result = 0;
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // Sum the file size in bytes
                result += fileList[i].length();
            }
        }
        return result; // return the file size
    }

    /**
     * Example: 1536 bytes with si false uses unit 1024, so exp is 1, the prefix is "Ki" and the
     * result is "1.5 KiB"; 1500 with si true gives "1.5 kB". Values below one unit print as plain
     * bytes.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of unit not above bytes and picks prefix index exp - 1.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * From TIRAMISU on, image access is granted through READ_MEDIA_IMAGES, and older releases use
     * READ_EXTERNAL_STORAGE; requestPermission asks for the same permission on each branch.
     */
    public boolean hasPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * The system prompt appears only after the user taps accept in the explanation dialog.
     * permission is the request code the Activity receives in onRequestPermissionsResult.
     */
    public void requestPermission(int permission) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_permission);
        ChangeFont.setFont(context, dialog.getWindow().getDecorView(), ChangeFont.SANS);

        Button accept = dialog.findViewById(R.id.accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(context,
                            new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                            permission);
                } else {
                    ActivityCompat.requestPermissions(context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            permission);
                }
            }
        });

        Button cancle = dialog.findViewById(R.id.cancle);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Downloads the URL passed as the first execute argument and decodes it fully into memory;
     * name and directory set where onPostExecute writes it.
     */
    private class DownloadTask extends AsyncTask<String, Void, Bitmap> {
        public String name = "";
        public String directory = "";

        public DownloadTask(String name, String directory) {
            this.name = name;
            this.directory = directory;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            URL address = stringToURL(params[0]);
            if (address == null) return null;
            try {
                HttpURLConnection connection = (HttpURLConnection) address.openConnection();
                connection.connect();
                // decodeStream returns null for data it cannot decode, and that null skips saving.
                return BitmapFactory.decodeStream(new BufferedInputStream(connection.getInputStream()));

            } catch (IOException e) {
                ShowLog.show("Tag", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result means a malformed URL, a failed connection or undecodable data, and
            // nothing is written.
            if (result != null)
                saveImageToInternalStorage(result, directory, name);
        }
    }

}
