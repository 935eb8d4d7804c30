/*
 * Concatenates two collections into a new list with col1's elements first; if either is null the
 * other is returned as is, not copied, and two nulls give null.
 */
package com.dalvevel.util.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtil {
    private CollectionUtil() { }
    
    public static <T> Collection<T> merge(Collection<T> col1, Collection<T> col2) {
        if (col1 == null) {
            return col2;
        }
        if (col2 == null) {
            return col1;
        }
        List<T> pl = new ArrayList<T>(col1.size() + col2.size());
        pl.addAll(col1);
        pl.addAll(col2);
        return pl;
    }
}
