/*
 * Declares a string-keyed object store with one getter and one setter.
 */
package com.dalvevel.util.cache;

public interface ICache {

    public Object getObject(String key);
    
    public void setObject(String key, Object object);
}
