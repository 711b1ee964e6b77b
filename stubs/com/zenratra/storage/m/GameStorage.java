/** Stand-in for the cloud save SDK (its server can't be had): a snapshot of key/values. */
package com.zenratra.storage.m;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GameStorage {
    private final Map<String, String> values;

    public GameStorage() {
        values = new HashMap<>();
    }

    // 由 YFStorageAgent 复制快照
    public GameStorage(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }

    public String getStringValue(String key) {
        return values.get(key);
    }

    public Map<String, String> getValues() {
        return Collections.unmodifiableMap(values);
    }
}
