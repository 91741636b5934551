package com.mitetix.admixer.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a VAST time offset, "HH:MM:SS" or "HH:MM:SS.mmm", as whole seconds.
 */
public abstract class OffsetParser {

    /**
     * Hours have no upper bound, while minutes and seconds must be 00 to 59. Surrounding
     * whitespace is trimmed before matching.
     */
    private static final Pattern OFFSET = Pattern.compile("(\\d+):([0-5]\\d):([0-5]\\d)(\\.\\d{1,3})?");

    /**
     * Returns the offset in whole seconds, the milliseconds dropped; -1 when the text is not such
     * an offset.
     */
    public static int parseOffset(String offset) {
        if (offset == null) {
            return -1;
        }
        Matcher matcher = OFFSET.matcher(offset.trim());
        if (!matcher.matches()) {
            return -1;
        }
        // For example, "01:02:03.500" gives 3600 + 120 + 3 = 3723.
        return Integer.parseInt(matcher.group(1)) * 3600
                + Integer.parseInt(matcher.group(2)) * 60
                + Integer.parseInt(matcher.group(3));
    }
}
