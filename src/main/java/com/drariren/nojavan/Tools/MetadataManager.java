/*
 * Reads duration and video size from media files through MediaMetadataRetriever, given a path or a
 * content Uri, and formats millisecond durations as clock text. It also builds a display name for
 * the device. Each reader opens a fresh retriever and releases it in finally, so native resources
 * are freed even when setDataSource throws.
 */
package com.drariren.nojavan.Tools;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.util.TimeZone;

public class MetadataManager {
    static int size;

    /**
     * The duration arrives as a string of milliseconds and is parsed after the retriever is
     * released; when the file has no duration entry, extractMetadata gives null and Long.parseLong
     * throws NumberFormatException.
     */
    public static long getDuration(Context context, Uri fileUri) {
        String durationStr;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, fileUri);
            durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            release(retriever);
        }
        return Long.parseLong(durationStr);
    }

    public static long getDuration(String fileAddress) {
        String durationStr;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fileAddress);
            durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            release(retriever);
        }
        return Long.parseLong(durationStr);
    }

    /**
     * Formats the duration as a time since the epoch, so 125000 ms with "mm:ss" gives "02:05". UTC
     * keeps the local offset out of the hour field, and with hour, minute and second patterns a
     * duration of 24 hours or more wraps around.
     */
    public static String getDurationFormated(String fileAddress, String format) {
        String durationStr;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fileAddress);
            durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            release(retriever);
        }
        long duration = Long.parseLong(durationStr);
        java.util.Date date = new java.util.Date(duration);
        java.text.DateFormat dateFormat = new java.text.SimpleDateFormat(format);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    /**
     * Same formatting for a duration already known in milliseconds, with no file access.
     */
    public static String getDurationFormated(long duration, String format) {
        java.util.Date date = new java.util.Date(duration);
        java.text.DateFormat dateFormat = new java.text.SimpleDateFormat(format);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    public static String getDurationFormated(Context context, Uri fileUri, String format) {
        String durationStr;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, fileUri);
            durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            release(retriever);
        }
        long duration = Long.parseLong(durationStr);
        java.util.Date date = new java.util.Date(duration);
        java.text.DateFormat dateFormat = new java.text.SimpleDateFormat(format);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    /**
     * Returns the width as the retriever's string, or null when the metadata has no such entry.
     */
    public static String getVideoWidth(String fileAddress) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fileAddress);
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        } finally {
            release(retriever);
        }
    }

    public static String getVideoHeight(String fileAddress) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fileAddress);
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        } finally {
            release(retriever);
        }
    }

    /** Frees the retriever's native resources; release declares IOException from API 29. */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    /**
     * The maker is prefixed only when the model does not already start with it, using a
     * case-sensitive check; "Google" with "Pixel 7" gives "Google Pixel 7".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Uppercases the first letter of each whitespace-separated word and leaves other characters as
     * they are: "samsung galaxy" becomes "Samsung Galaxy". Non-letters do not reset the flag, so
     * "7plus" becomes "7Plus". Null or empty input is returned as is.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }
}
