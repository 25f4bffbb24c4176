// Stand-in for the video-trimmer library, which no registry here serves: told when the preview is ready.
package life.knowledge4.videotrimmer.interfaces;

public interface OnK4LVideoListener {
    void onVideoPrepared();
}
