/*
 * Joins strings with the separator only between items: {"a","b","c"} with ", " gives "a, b, c"; an
 * empty array gives "".
 */
package com.welronor.jamcast.android;

public class StringUtility {

    public static String join(String[] array, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : array) {
            if (first) {
                sb.append(item);
                first = false;
            }
            else {
                sb.append(String.format("%s%s", separator, item));
            }
        }
        return sb.toString();
    }
}
