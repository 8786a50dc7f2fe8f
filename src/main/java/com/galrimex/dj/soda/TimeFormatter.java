package com.galrimex.dj.soda;

import java.util.Locale;

final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Formats milliseconds as minutes and seconds, "m:ss". Negative times count as 0.
     */
    static String format(int milliseconds)
    {
        int totalSeconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
