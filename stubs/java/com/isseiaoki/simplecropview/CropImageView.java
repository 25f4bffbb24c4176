// Stand-in for the image-cropping library, which no registry here serves: an ImageView that shows a bitmap
// with a square crop frame (drag inside to move it, drag its lower-right corner to resize it), rotates the
// bitmap, and crops the framed region.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends ImageView {
    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_180D(180), ROTATE_270D(270), ROTATE_M90D(-90), ROTATE_M180D(-180), ROTATE_M270D(-270);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final int MAX_SIDE = 2048;
    private Bitmap bitmap;
    private final RectF frame = new RectF(); // in bitmap pixels
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private float lastX, lastY;
    private boolean resizing;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(0x99000000);
    }

    /**
     * Empty in this stub, so frame and image changes never animate, unlike SimpleCropView, where
     * this switches those animations.
     */
    public void setAnimationEnabled(boolean enabled) {
    }

    /**
     * Runs synchronously here, decoding on the caller's thread and calling back before it returns,
     * unlike SimpleCropView, which loads on a background thread.
     */
    public void startLoad(Uri sourceUri, LoadCallback callback) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            try (InputStream in = open(sourceUri)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            opts.inSampleSize = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
            Bitmap decoded;
            try (InputStream in = open(sourceUri)) {
                decoded = BitmapFactory.decodeStream(in, null, opts);
            }
            if (decoded == null) {
                throw new IOException("cannot decode " + sourceUri);
            }
            int degrees = 0;
            try (InputStream in = open(sourceUri)) {
                int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                degrees = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (Exception ignored) {
                // No readable EXIF data: keep the bitmap as decoded.
            }
            show(rotated(decoded, degrees));
        } catch (Exception | OutOfMemoryError e) {
            callback.onError();
            return;
        }
        callback.onSuccess();
    }

    public void rotateImage(RotateDegrees degrees) {
        if (bitmap != null) {
            show(rotated(bitmap, degrees.getValue()));
        }
    }

    /** Hands the framed region to cropCallback first, then tries to save it as JPEG to saveUri. */
    public void startCrop(Uri saveUri, CropCallback cropCallback, SaveCallback saveCallback) {
        if (bitmap == null) {
            cropCallback.onError();
            return;
        }
        int left = Math.max(0, Math.round(frame.left));
        int top = Math.max(0, Math.round(frame.top));
        int side = Math.max(1, Math.min(Math.round(frame.width()),
                Math.min(bitmap.getWidth() - left, bitmap.getHeight() - top)));
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, side, side);
        cropCallback.onSuccess(cropped);
        boolean saved;
        try (OutputStream os = isFile(saveUri) ? new FileOutputStream(saveUri.getPath())
                : getContext().getContentResolver().openOutputStream(saveUri)) {
            saved = os != null && cropped.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (Exception e) {
            saved = false;
        }
        if (saved) {
            saveCallback.onSuccess(saveUri);
        } else {
            saveCallback.onError();
        }
    }

    private static boolean isFile(Uri uri) {
        return uri.getScheme() == null || "file".equals(uri.getScheme());
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream in = isFile(uri) ? new FileInputStream(uri.getPath()) : getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    private static Bitmap rotated(Bitmap source, int degrees) {
        if (degrees % 360 == 0) {
            return source;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
    }

    /**
     * The frame here is always a centred square, 80% of the bitmap's shorter side, and cannot take
     * another shape, unlike SimpleCropView, whose crop mode sets the frame's shape and ratio.
     */
    private void show(Bitmap b) {
        bitmap = b;
        float side = 0.8f * Math.min(b.getWidth(), b.getHeight());
        frame.set((b.getWidth() - side) / 2, (b.getHeight() - side) / 2, (b.getWidth() + side) / 2, (b.getHeight() + side) / 2);
        setImageBitmap(b);
    }

    /** Maps a bitmap rectangle to view coordinates. */
    private RectF toView(RectF r) {
        RectF out = new RectF(r);
        getImageMatrix().mapRect(out);
        out.offset(getPaddingLeft(), getPaddingTop());
        return out;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF img = toView(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        RectF f = toView(frame);
        canvas.drawRect(img.left, img.top, img.right, f.top, shadePaint);
        canvas.drawRect(img.left, f.bottom, img.right, img.bottom, shadePaint);
        canvas.drawRect(img.left, f.top, f.left, f.bottom, shadePaint);
        canvas.drawRect(f.right, f.top, img.right, f.bottom, shadePaint);
        canvas.drawRect(f, framePaint);
        float h = 6 * getResources().getDisplayMetrics().density;
        canvas.drawRect(f.right - 2 * h, f.bottom - 2 * h, f.right, f.bottom, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] p = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        inverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float slop = inverse.mapRadius(32 * getResources().getDisplayMetrics().density);
                resizing = Math.hypot(p[0] - frame.right, p[1] - frame.bottom) < slop;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = p[0] - lastX, dy = p[1] - lastY;
                if (resizing) {
                    float min = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10f;
                    float side = Math.max(min, frame.width() + Math.max(dx, dy));
                    side = Math.min(side, Math.min(bitmap.getWidth() - frame.left, bitmap.getHeight() - frame.top));
                    frame.right = frame.left + side;
                    frame.bottom = frame.top + side;
                } else {
                    dx = Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right));
                    dy = Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom));
                    frame.offset(dx, dy);
                }
                invalidate();
                break;
            default:
                break;
        }
        lastX = p[0];
        lastY = p[1];
        return true;
    }
}
