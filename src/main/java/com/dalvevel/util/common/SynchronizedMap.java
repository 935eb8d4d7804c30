package com.dalvevel.util.common;

import java.util.HashMap;

/**
 * Used as a base class to help with the rote implementation of functions that need to be invoked
 * exactly once for a given key - i.e. where some function person(name) must be invoked exactly once
 * per name.
 */
public abstract class SynchronizedMap<T> {
    protected HashMap<String,T> map_ = new HashMap<String,T>();

    protected abstract T createObject(String key) throws Exception;
    
    /**
     * Lookup and creation share one lock, so a slow createObject blocks callers for every key. If
     * it throws, nothing is stored. A null result is stored but creation runs again on the next
     * call.
     */
    public synchronized T getOrCreateValue(String key) throws Exception {
        T val = map_.get(key);
        if (val == null) {
            val = createObject(key);
            map_.put(key,val);
        }
        return val;
    }
}
