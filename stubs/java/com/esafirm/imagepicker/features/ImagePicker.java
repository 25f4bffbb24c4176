// Stand-in for the image-picker library, which no registry here serves: opens the system picker
// (ACTION_GET_CONTENT, image/*) and turns the picked content Uri into a real file in the cache directory.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.drariren.nojavan.G;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    private static Context appContext;
    private final Activity activity;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new ImagePicker(activity);
    }

    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker folderTitle(String title) {
        return this;
    }

    public ImagePicker single() {
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Copies the picked image into the cache directory; the list is empty when nothing was picked. */
    public static List<Image> getImages(Intent data) {
        ArrayList<Image> images = new ArrayList<>();
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return images;
        }
        Context context = appContext != null ? appContext : G.context;
        File out = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        boolean local = uri.getScheme() == null || "file".equals(uri.getScheme());
        try (InputStream in = local ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        } catch (Exception e) {
            // The path is still returned; loading the missing or partial file reports the error.
            out.delete();
        }
        images.add(new Image(out.getAbsolutePath()));
        return images;
    }
}
