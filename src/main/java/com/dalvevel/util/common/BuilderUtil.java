/*
 * Tests whether a class implements or extends Builder, using isAssignableFrom.
 */
package com.dalvevel.util.common;

public class BuilderUtil {
    private BuilderUtil() {}
    
    public static boolean isBuilder(Class<?> classType) {
        return Builder.class.isAssignableFrom(classType);
    }
}
