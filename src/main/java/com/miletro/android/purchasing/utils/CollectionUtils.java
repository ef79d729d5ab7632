/*
 * Static helpers that join any iterable into one delimited string and read the first element of a
 * list, both returning null for null input.
 */
package com.miletro.android.purchasing.utils;

import java.util.Arrays;
import java.util.List;

public class CollectionUtils {
    private static final String DELIMITER = ", ";

    /**
     * Returns null for null input. The delimiter goes between items, so two items give "a, b". An
     * empty collection gives "". A null item throws.
     */
    public static <T extends Iterable>  String convertToString(T items, final String delimiter) {
        if(items == null) {
            return null;
        }

        final StringBuilder stringBuilder = new StringBuilder();

        for(Object item : items) {
            stringBuilder.append(item.toString());
            stringBuilder.append(delimiter);
        }
        // Each item appends a trailing delimiter, so it is cut once at the end: with ", ", items a
        // and b build "a, b, " (length 6), trimmed by 2 to "a, b". The length check keeps an empty
        // collection from setting a negative length.
        if (stringBuilder.length() > 0) {
            stringBuilder.setLength(stringBuilder.length() - delimiter.length());
        }

        return stringBuilder.toString();
    }

    public static <T extends Iterable> String convertToString(T items) {
        return convertToString(items, DELIMITER);
    }

    public static String convertToString(String[] items) {
        return convertToString(Arrays.asList(items));
    }

    /**
     * Null is returned for a null or empty list and also when the first element is itself null, so
     * a null result does not tell these cases apart.
     */
    public static <T> T first(final List<T> items) {
        T result = null;

        if(items!= null && !items.isEmpty()) {
            result = items.get(0);
        }

        return result;
    }
}
