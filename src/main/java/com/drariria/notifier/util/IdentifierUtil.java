package com.drariria.notifier.util;

/**
 * ID Generator.
 */

public class IdentifierUtil {
    /**
     * Shared counter with no synchronization, so concurrent callers may get the same number.
     */
    private static long sn = 0;

    /**
     * Generate a unique Sn for any Each notify need a Sn to identify itself.
     *
     * @return
     */
    public static String generateSn() {
        //remember the limit
        if (IdentifierUtil.sn >= Long.MAX_VALUE) {
            IdentifierUtil.sn = 0;
        }
        IdentifierUtil.sn++;
        return String.valueOf(IdentifierUtil.sn);
    }
}
