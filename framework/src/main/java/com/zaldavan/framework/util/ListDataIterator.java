/*
 * Walks part of one ListData page, turning absolute row positions into list indexes by subtracting
 * the page's own offset.
 */
package com.zaldavan.framework.util;

import com.zaldavan.framework.model.ListData;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 遍历ListData中位置offset至offset+count-1的行
 */
public class ListDataIterator implements Iterator {
	private List list;

	//下一行在list中的下标
	private int index;

	//最后一行之后的下标
	private int end;

	public ListDataIterator(ListData data, int offset, int count) {
		if (data == null || data.getList() == null) {
			// With no data the list stays null, so hasNext reports no rows.
			return;
		}
		list = data.getList();
		index = Math.max(offset - data.getOffset(), 0);
		// For example, a page at offset 20 holding 10 rows asked for offset 25, count 10 gives
		// index 5 and end min(15, 10) = 10, so only 5 rows.
		end = Math.min(offset - data.getOffset() + count, list.size());
	}

	public boolean hasNext() {
		return list != null && index < end;
	}

	public Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return list.get(index++);
	}
}
