// Stand-in for the maker's base library (com.base), which no registry serves.
package com.base.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers sent with every SDK server request.
 */
public class HeaderManager {
    private static final HeaderManager instance = new HeaderManager();
    private final Map<String, String> headers = new HashMap<>();

    public static HeaderManager getInstance() {
        return instance;
    }

    public synchronized void putHeader(String key, String value) {
        headers.put(key, value);
    }

    public synchronized Map<String, String> getHeadersMap() {
        return new HashMap<>(headers);
    }
}
