/*
 * Displays a single image scaled to fit, with an optional button that saves it. onCreate turns the
 * pic extra into a full address through buildImageUrl and keeps the feId extra as the cache key.
 * It then calls loadZoomImage, which tries the locally cached file for that key and falls back to
 * loadFromServer. A tap on the download button saves through ImageCaching when permission is held;
 * otherwise it asks with request code 1, and onRequestPermissionsResult starts the save once
 * permission is granted. Both paths share the downloading flag, so the save starts at most once.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class PicZoomViewActivity extends AppCompatActivity {
    ImageView imageView;
    Activity context;
    LinearLayout download;
    ImageCaching imageCaching;
    String pic = "", feId = "";
    /**
     * Set to true when a save starts and never cleared in this class, so each screen saves at most
     * once.
     */
    boolean downloading = false;
    boolean hasDownload=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_zoom_view);
        context = this;
        imageCaching = new ImageCaching(context);
        download = findViewById(R.id.download);
        imageView = findViewById(R.id.image);

        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        
        // Get pic URL and feId from Intent extras
        String intentPic = getIntent().getStringExtra("pic");
        String intentFeId = getIntent().getStringExtra("feId");
        
        // Build full image URL from pic path using UGC server address
        pic = buildImageUrl(intentPic);
        // A missing id becomes "0", which loadZoomImage treats as having no cache entry.
        feId = intentFeId != null ? intentFeId.trim() : "0";
        // The download button stays visible unless the caller passes download as false.
        hasDownload = getIntent().getBooleanExtra("download", true);
        
        ShowLog.show("ZOOM_RECEIVE", "pic=" + pic + " | feId=" + feId);
        
        // Set ImageView to fit the screen while maintaining aspect ratio
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        // Load image from cache if available, otherwise from server
        loadZoomImage();

        if (!hasDownload) download.setVisibility(View.GONE);

        download.setOnClickListener(view -> {
            if (downloading) return;
            if (imageCaching.hasPermission()) {
                imageCaching.saveImage(pic, feId);
                downloading = true;
            } else imageCaching.requestPermission(1);
        });
    }
    
    /**
     * Build full image URL by combining relative path with UGC server address
     */
    private String buildImageUrl(String relativePath) {
        // Null or blank input yields an empty string, which loadZoomImage shows as the default
        // background.
        if (relativePath == null || relativePath.trim().isEmpty()) {
            return "";
        }
        
        relativePath = relativePath.trim();
        
        // If already a full URL, return as-is
        if (relativePath.startsWith("http://") || relativePath.startsWith("https://")) {
            return relativePath;
        }
        
        // Build full URL using UGC server address
        String baseUrl = Variables.getUGCServerAddress();
        
        // Join base URL and path with a single slash
        if (baseUrl.endsWith("/") && relativePath.startsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        } else if (!baseUrl.endsWith("/") && !relativePath.startsWith("/")) {
            baseUrl += "/";
        }
        
        // Base "a/" with "/p.jpg" drops one slash to give "a/p.jpg". Base "a" with "p.jpg" gains
        // one. Mixed cases are joined as they are.
        return baseUrl + relativePath;
    }
    
    /**
     * Load image for zoom view - try cache first, then server
     */
    private void loadZoomImage() {
        if (pic.isEmpty()) {
            imageView.setImageResource(R.drawable.def_back);
            ShowLog.show("ZOOM_ERROR", "Image URL is empty");
            return;
        }
        
        // Try cache first if feId is available
        if (!"0".equals(feId) && !feId.isEmpty() && ImageCaching.isCached(feId)) {
            // The return after handing the cached file to Picasso keeps the server load from also
            // starting. A failed cache load reaches loadFromServer through onError instead.
            try {
                Picasso.with(context)
                        .load(ImageCaching.getImageFile(feId))
                        .placeholder(R.drawable.def_back)
                        .error(R.drawable.def_back)
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                ShowLog.show("ZOOM_SUCCESS", "Loaded from cache: " + feId);
                            }
                            
                            @Override
                            public void onError() {
                                ShowLog.show("ZOOM_ERROR", "Cache failed, loading from server");
                                // If cache fails, load from server
                                loadFromServer();
                            }
                        });
                return;
            } catch (Exception e) {
                // An exception while building the cache request falls through to the server load
                // below.
                ShowLog.show("ZOOM_ERROR", "Cache exception: " + e);
            }
        }
        
        // Load from server
        loadFromServer();
    }
    
    /**
     * Load image from server URL
     */
    private void loadFromServer() {
        ShowLog.show("ZOOM_URL", pic);
        // Placeholder and error both use def_back, so a failed load leaves the default picture and
        // is only logged.
        Picasso.with(context)
                .load(pic)
                .placeholder(R.drawable.def_back)
                .error(R.drawable.def_back)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        ShowLog.show("ZOOM_SUCCESS", "Loaded from server");
                    }
                    
                    @Override
                    public void onError() {
                        ShowLog.show("ZOOM_ERROR", "Failed to load image: " + pic);
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches requestPermission(1) in the click listener, and only the first
        // grant result is checked.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!downloading) {
                    imageCaching.saveImage(pic, feId);
                    downloading = true;
                }
            }
        }
    }
}
