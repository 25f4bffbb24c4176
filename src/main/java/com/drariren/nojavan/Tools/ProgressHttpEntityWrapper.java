/*
 * Wraps an HTTP entity so that writing its body reports percentage progress. writeTo puts a
 * ProgressFilterOutputStream around the target stream. That stream counts each byte it forwards
 * and calls the callback after every write with the running share of getContentLength(), a value
 * read once when writeTo runs.
 */
package com.drariren.nojavan.Tools;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressHttpEntityWrapper extends HttpEntityWrapper {
    public interface ProgressCallback {
        void progress(float progress);
    }
    private final ProgressCallback progressCallback;

    public ProgressHttpEntityWrapper(HttpEntity entity, ProgressCallback progressCallback) {
        super(entity);
        this.progressCallback = progressCallback;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A stream that is already a ProgressFilterOutputStream is used as is, so bytes are
        // counted once and only that stream's callback hears about them.
        out = (out instanceof ProgressFilterOutputStream) ? out : new ProgressFilterOutputStream(out, progressCallback,getContentLength());
        wrappedEntity.writeTo(out);
    }

    static class ProgressFilterOutputStream extends FilterOutputStream {
        private final ProgressCallback progressCallback;
        private long transferred;
        private long totalBytes;

        ProgressFilterOutputStream(final OutputStream out, final ProgressCallback progressCallback, final long inputLength) {
            super(out);
            this.progressCallback = progressCallback;
            this.transferred = 0;
            this.totalBytes = inputLength;
        }

        @Override
        public void write(final byte[] buffer, final int offset, final int length) throws IOException {
            out.write(buffer, offset, length);
            transferred += length;
            progressCallback.progress(getCurrentProgress());
        }

        @Override
        public void write(final int oneByte) throws IOException {
            out.write(oneByte);
            transferred++;
            progressCallback.progress(getCurrentProgress());
        }

        private float getCurrentProgress() {
            // Percent of totalBytes written so far, e.g. 512 of 2048 bytes gives 25.0.
            return ((float)transferred / totalBytes) * 100;
        }
    }
}
