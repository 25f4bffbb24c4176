// Stand-in for the video-trimmer library, which no registry here serves: results of K4LVideoTrimmer's
// Save and Cancel buttons (may be called from any thread).
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
