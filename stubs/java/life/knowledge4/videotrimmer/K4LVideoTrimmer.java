// Stand-in for the video-trimmer library, which no registry here serves: a FrameLayout with a VideoView
// preview (tap to play/pause), start/end SeekBars kept within the maximum duration, and Save/Cancel buttons.
// Save copies the chosen part with MediaExtractor + MediaMuxer (no re-encoding) into the destination folder.
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Shows the chosen range with two plain SeekBars and text labels, unlike the library's view, which
 * draws a strip of frame thumbnails under a single range bar with two handles.
 */
public class K4LVideoTrimmer extends FrameLayout {
    private final VideoView videoView;
    private final TextView info;
    private final TextView range;
    private final SeekBar startBar;
    private final SeekBar endBar;
    private OnTrimVideoListener trimListener;
    private OnK4LVideoListener videoListener;
    private Uri source;
    private String destination;
    private int maxMs = Integer.MAX_VALUE;
    private int durationMs; // 0 while unknown
    private int rotation;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        FrameLayout preview = new FrameLayout(context);
        column.addView(preview, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        videoView = new VideoView(context);
        preview.addView(videoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        videoView.setOnClickListener(v -> togglePlay());
        info = new TextView(context);
        range = new TextView(context);
        startBar = new SeekBar(context);
        endBar = new SeekBar(context);
        for (View v : new View[]{info, range, startBar, endBar}) {
            column.addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        startBar.setOnSeekBarChangeListener(new RangeListener(true));
        endBar.setOnSeekBarChangeListener(new RangeListener(false));
        LinearLayout buttons = new LinearLayout(context);
        column.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Button cancel = new Button(context);
        cancel.setText("انصراف");
        cancel.setOnClickListener(v -> {
            if (trimListener != null) {
                trimListener.cancelAction();
            }
        });
        Button save = new Button(context);
        save.setText("ذخیره");
        save.setOnClickListener(v -> save());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setMaxDuration(int seconds) {
        maxMs = seconds * 1000;
        resetRange();
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        trimListener = listener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener listener) {
        videoListener = listener;
    }

    public void setDestinationPath(String dirPath) {
        destination = dirPath;
    }

    public void setVideoURI(Uri uri) {
        source = uri;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String r = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            durationMs = d == null ? 0 : Integer.parseInt(d);
            rotation = r == null ? 0 : Integer.parseInt(r);
            retriever.release();
        } catch (Exception e) {
            durationMs = 0; // unknown here; the preview may still report it
        }
        resetRange();
        videoView.setOnPreparedListener(mp -> {
            if (mp.getDuration() > 0 && mp.getDuration() != durationMs) {
                durationMs = mp.getDuration();
                resetRange();
            }
            videoView.seekTo(startBar.getProgress());
            if (videoListener != null) {
                videoListener.onVideoPrepared();
            }
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            if (trimListener != null) {
                trimListener.onError("Cannot play the video (" + what + ", " + extra + ")");
            }
            return true;
        });
        videoView.setVideoURI(uri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        info.setVisibility(visible ? VISIBLE : GONE);
    }

    public void destroy() {
        videoView.stopPlayback();
    }

    private void togglePlay() {
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            int pos = videoView.getCurrentPosition();
            if (pos < startBar.getProgress() || pos >= endBar.getProgress()) {
                videoView.seekTo(startBar.getProgress());
            }
            videoView.start();
        }
    }

    private void resetRange() {
        int total = durationMs > 0 ? durationMs : (maxMs == Integer.MAX_VALUE ? 0 : maxMs);
        startBar.setMax(total);
        endBar.setMax(total);
        startBar.setProgress(0);
        endBar.setProgress(Math.min(total, maxMs));
        long size = source != null && "file".equals(source.getScheme()) ? new File(source.getPath()).length() : 0;
        info.setText(String.format(Locale.US, "%s  |  %d KB", time(durationMs), size / 1024));
        showRange();
    }

    private void showRange() {
        range.setText(time(startBar.getProgress()) + " - " + time(endBar.getProgress()));
    }

    private static String time(int ms) {
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    private class RangeListener implements SeekBar.OnSeekBarChangeListener {
        private final boolean isStart;

        RangeListener(boolean isStart) {
            this.isStart = isStart;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            if (isStart) {
                endBar.setProgress(Math.max(progress, (int) Math.min(endBar.getProgress(), (long) progress + maxMs)));
            } else {
                startBar.setProgress(Math.min(progress, Math.max(startBar.getProgress(), progress - maxMs)));
            }
            showRange();
            videoView.seekTo(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    }

    private void save() {
        if (trimListener == null || source == null) {
            return;
        }
        videoView.pause();
        final long startUs = startBar.getProgress() * 1000L;
        final long endUs = endBar.getProgress() * 1000L;
        trimListener.onTrimStarted();
        new Thread(() -> {
            File out = new File(destination, "trim_" + System.currentTimeMillis() + ".mp4");
            try {
                try {
                    mux(out, startUs, endUs);
                } catch (Exception e) {
                    out.delete();
                    if (durationMs > maxMs) { // unknown duration (0) counts as fitting
                        throw e;
                    }
                    copy(out);
                }
                if (!out.isFile() || out.length() == 0) {
                    throw new IOException("empty output");
                }
                trimListener.getResult(Uri.fromFile(out));
            } catch (Exception e) {
                out.delete();
                trimListener.onError("Trimming failed: " + e.getMessage());
            }
        }).start();
    }

    /** Copies the samples of [startUs, endUs] from the source into out, without re-encoding. */
    private void mux(File out, long startUs, long endUs) throws IOException {
        // Trims with MediaExtractor and MediaMuxer, where the library cuts the MP4 with the
        // mp4parser library instead.
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(getContext(), source, null);
            int[] map = new int[extractor.getTrackCount()];
            int bufferSize = 1 << 20;
            for (int i = 0; i < map.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                map[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    if (muxer == null) {
                        muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    }
                    extractor.selectTrack(i);
                    map[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            if (muxer == null) {
                throw new IOException("no audio or video track");
            }
            muxer.setOrientationHint(rotation);
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            long baseUs = -1;
            int written = 0;
            while (true) {
                int size = extractor.readSampleData(buffer, 0);
                long t = extractor.getSampleTime();
                if (size < 0 || t < 0 || t > endUs) {
                    break;
                }
                if (baseUs < 0) {
                    baseUs = t;
                }
                int track = extractor.getSampleTrackIndex();
                if (t >= baseUs && track >= 0 && map[track] >= 0) {
                    sample.set(0, size, t - baseUs, (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(map[track], buffer, sample);
                    written++;
                }
                extractor.advance();
            }
            if (written == 0) {
                throw new IOException("no samples in the chosen range");
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                    // release after a failed start throws; the output is discarded anyway
                }
            }
        }
    }

    private void copy(File out) throws IOException {
        boolean local = source.getScheme() == null || "file".equals(source.getScheme());
        try (InputStream in = local ? new FileInputStream(source.getPath()) : getContext().getContentResolver().openInputStream(source);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                throw new IOException("cannot open " + source);
            }
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        }
    }
}
