/*
 * Turns milliseconds or seconds into clock text with Locale.US digits, and turns byte counts into
 * readable sizes inside a caller-supplied format string.
 */
package com.ixlerel.dev21822.app872507;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times as "m:ss", or "h:mm:ss" from one hour on, and download byte counts.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A position in milliseconds, for example 83000 gives "1:23".
     */
    public static String formatPosition(int millis) {
        // Integer division truncates, so 83999 ms still shows "1:23".
        return formatDuration(millis / 1000);
    }

    /**
     * A duration in seconds, for example 3725 gives "1:02:05".
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        // Minutes always wrap at 60. For 3725: 3725 / 3600 = 1 hour, 3725 / 60 = 62 and 62 % 60 =
        // 2 minutes, 3725 % 60 = 5 seconds, giving "1:02:05".
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Fills a two-argument format such as "%1$s of %2$s" with readable sizes.
     */
    public static String formatBytes(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    public static String formatBytes(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    /**
     * ProgressBar takes int values, so byte counts are scaled to kilobytes.
     */
    public static int toKilobytes(long bytes) {
        // Integer division truncates, so 1500 bytes gives 1; the cast keeps only values up to
        // Integer.MAX_VALUE kilobytes.
        return (int) (bytes / 1024);
    }
}
