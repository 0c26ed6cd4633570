package com.ValraDex.AfasyQR;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public class TimeFormatter {
    /**
     * "m:ss", or "h:mm:ss" from an hour on; for example 75 gives "1:15".
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatTime(int millis) {
        return formatDuration(millis / 1000);
    }

    /**
     * format takes the two sizes as %1$s and %2$s.
     */
    public static String formatDownloadProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
    }

    public static String formatDownloadProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * A byte count in kilobytes, so that files past 2 GB still fit a progress bar's int.
     */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
