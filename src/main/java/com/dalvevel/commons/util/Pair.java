/*
 * Holds two independently typed values in final fields, set once by the constructor and read
 * through left() and right().
 */
package com.dalvevel.commons.util;

public class Pair<Left, Right>
{
	private final Left left_;
	private final Right right_;
	
	public Pair(Left l, Right r)
	{
		left_ = l;
		right_ = r;
	}
	
	public Left left()
	{
		return left_;
	}
	
	public Right right()
	{
		return right_;
	}	
}
