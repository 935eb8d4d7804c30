/*
 * Gives builders a fixed Class for their product, set by subclass constructors and returned by
 * buildClass.
 */
package com.dalvevel.util.common;

public abstract class AbstractBuilder<T> implements Builder<T> {
    private final Class<T> typeClass;
    
    protected AbstractBuilder(Class<T> typeClass) {
        this.typeClass = typeClass;
    }
    public Class<T> buildClass() {
        return typeClass;
    }
}
