/*
 * Holds the rows of one fetch with their start position and the whole list's row count. Providers
 * return it, and the total lets page counts be worked out without holding every row.
 */
package com.zaldavan.framework.model;

import java.util.List;

/**
 * 一次取数的结果：取到的行，及第一行在整个列表中的位置和整个列表的行数
 */
public class ListData {
	//取到的行
	private List list;

	//第一行在整个列表中的位置
	private int offset;

	//整个列表的行数
	private int size;

	/**
	 * 整个列表
	 */
	public ListData(List list) {
		// The whole list is treated as one fetch starting at 0, with size taken from the list; a
		// null list throws NullPointerException.
		this(list, 0, list.size());
	}

	/**
	 * 列表的一部分：从offset开始的行，整个列表共size行
	 */
	public ListData(List list, int offset, int size) {
		// The list is kept as given, not copied.
		this.list = list;
		this.offset = offset;
		this.size = size;
	}

	public List getList() {
		return list;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * 整个列表的行数
	 */
	public int getSize() {
		return size;
	}
}
