/*
 * Caches parsed JSON by its source text and keeps at most 64 entries.
 */
package com.brivanix.sdk.udp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

class JsonCache extends LinkedHashMap<String, JSONObject> {
    private static final int MAX_ENTRY = 64;
    final UserRegistry registry;

    public JsonCache(UserRegistry registry) {
        // Uses insertion order, so the first entry inserted is evicted, not the least used.
        super(16, 0.75f, false);
        this.registry = registry;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
        return size() > MAX_ENTRY;
    }
}
