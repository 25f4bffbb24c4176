// Stand-in for the image-cropping library, which no registry here serves: result of CropImageView work.
package com.isseiaoki.simplecropview.callback;

public interface SaveCallback extends Callback {
    void onSuccess(android.net.Uri outputUri);
}
