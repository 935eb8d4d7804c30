/*
 * Declares an object that produces a T and reports T's runtime Class.
 */
package com.dalvevel.util.common;

public interface Builder<T> {
    T build();
    Class<T> buildClass();
}
