package com.evsavio.android.util;

import java.util.HashMap;
import java.util.Map;

public class CollectionUtils {

    /**
     * Returns a new map from each value to its key. Of keys sharing a value, one is kept.
     */
    public static <K, V> Map<V, K> invertMap(Map<K, V> map) {
        Map<V, K> inverted;

        inverted = new HashMap<V, K>();
        // The last key visited for a shared value wins. A null value becomes the null key.
        for (Map.Entry<K, V> entry : map.entrySet()) {
            inverted.put(entry.getValue(), entry.getKey());
        }

        return inverted;
    }
}
