/*
 * Holds an integer column number, default 1, read and written through a getter and setter.
 */
package com.zaldavan.plugins.paging;

/**
 * 分页列，用于显示列号
 */
public class PageColumnTag{

	// 列号
	protected int col = 1;

	/**
	  * 列号
	  */
	public int getCol(){
		return this.col;
	}

	/**
	  * 设置列号
	  */
	public void setCol(int col){
		this.col = col;
	}
}
