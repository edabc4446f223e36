/*
 * Issues sequential string keys from 0, each mapped to a new UploadStatus that get returns later;
 * both methods lock the class so counter and map stay in step.
 */
package com.drariria.core.lanbeza;

import com.drariria.util.Factory;

import java.util.Map;

public final class UploadFactory {
    private static final Map map = Factory.newHashMap();
    private static int counter = 0;
    public static synchronized String getKey() {
        String key = counter++ + "";
        map.put(key, new UploadStatus());
        return key;
    }
    public static synchronized UploadStatus get(String key) {
        return (UploadStatus) map.get(key);
    }

}
