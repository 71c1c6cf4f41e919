/*
 * Process-wide singleton map for handing objects from one place to another: produceData stores a
 * value under a key, replacing any earlier one, and consumeData returns it once and removes it, so
 * a second read of the same key gets null.
 */
package com.welvelix.common.util;

import java.util.HashMap;
import java.util.Map;

public class DataRepository {
    private static DataRepository gInstance;

    public static DataRepository getInstance() {
        if (gInstance == null) {
            synchronized (DataRepository.class) {
                if (gInstance == null) {
                    gInstance = new DataRepository();
                }
            }
        }
        return gInstance;
    }

    private Map<String, Object> mDataMap = new HashMap<>();

    private DataRepository() {
    }

    public void produceData(String key, Object data) {
        mDataMap.put(key, data);
    }

    public Object consumeData(String key) {
        if (key == null) {
            return null;
        }
        Object data = mDataMap.get(key);
        mDataMap.remove(key);
        return data;
    }

}
