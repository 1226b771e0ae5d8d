/*
 * A map capped at the given size that evicts the least recently accessed entry once a put pushes
 * it past the cap. With a cap of 2, putting a and b, reading a, then putting c drops b.
 */
package com.motorola.quickview.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LeastRecentlyUsedCache<K,V> extends LinkedHashMap<K,V> {

    private int mMaxCacheSize;
   
    public LeastRecentlyUsedCache(int mostRecentlyUsedCacheSize) {
        super(100, 0.75f, true);
        mMaxCacheSize = mostRecentlyUsedCacheSize;
    }
 
    @Override
    protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
        return size() > mMaxCacheSize;
    }

    private static final long serialVersionUID = 1L;
}
