/*
 * Integer division drops partial seconds and minutes never roll into hours: 61999 gives "1:01" and
 * 3600000 gives "60:00".
 */
package com.galrimex.dj.soda;

import java.util.Locale;

final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Formats milliseconds as minutes and seconds, "m:ss".
     */
    static String format(int milliseconds)
    {
        int totalSeconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
