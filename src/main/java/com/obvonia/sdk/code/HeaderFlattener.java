/*
 * Turns a multi-valued header map into one string per header name.
 */
package com.obvonia.sdk.code;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HeaderFlattener {
    /**
     * Returns null for a null or empty map. Entries with an empty or null key, or a null value
     * list, are dropped. An empty list gives "", a single value is copied, and several are joined
     * with '#', so ["a", "b", "c"] becomes "a#b#c". A null element appears as the text "null".
     */
    public static Map<String, String> flattenHeaders(Map<String, List<String>> headers) {
        if (headers != null && !headers.isEmpty()) {
            HashMap<String, String> filteredHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                if (!TextUtils.isEmpty(key) && values != null) {
                    int size = values.size();
                    StringBuilder builder = new StringBuilder();
                    if (size == 1) {
                        builder.append(values.get(0));
                    } else {
                        // join multiple values with '#'
                        for (int i = 0; i < size; i++) {
                            builder.append(values.get(i));
                            if (i != size - 1) {
                                builder.append("#");
                            }
                        }
                    }
                    filteredHeaders.put(key, builder.toString());
                }
            }
            return filteredHeaders;
        } else {
            return null;
        }
    }
}
