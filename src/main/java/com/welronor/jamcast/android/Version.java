/*
 * Compares dotted numeric version strings component by component, returning 1, -1 or 0.
 */
package com.welronor.jamcast.android;

public class Version {
    public static int compare(String a, String b) {
        String[] ta = a.split("\\.");
        String[] tb = b.split("\\.");

        for (int i = 0, max = Math.min(ta.length, tb.length); i < max; i++) {
            if (Integer.parseInt(ta[i]) > Integer.parseInt(tb[i])) {
                return 1;
            } else if (Integer.parseInt(ta[i]) < Integer.parseInt(tb[i])) {
                return -1;
            }
        }

        // Only shared positions are compared: "1.2" against "1.2.5" gives 0.
        return 0;
    }
}
