/*
 * Holds two values fixed at construction and read back through left() and right().
 */
package com.dalvevel.util.common;

public class Pair <Left,Right> {
    private final Left left_;
    private final Right right_;
    
    public Pair(Left l, Right r) {
        left_ = l;
        right_ = r;
    }
    
    public Left left() {
        return left_;
    }
    
    public Right right() {
        return right_;
    }
}
