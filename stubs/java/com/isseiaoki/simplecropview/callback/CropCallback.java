// Stand-in for the image-cropping library, which no registry here serves: result of CropImageView work.
package com.isseiaoki.simplecropview.callback;

public interface CropCallback extends Callback {
    void onSuccess(android.graphics.Bitmap cropped);
}
