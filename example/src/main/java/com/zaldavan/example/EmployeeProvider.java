/*
 * Serves one page of the employee file, reading the whole file on every fetch and then slicing it.
 */
package com.zaldavan.example;

import com.zaldavan.framework.model.ListData;
import com.zaldavan.framework.model.ListDataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 示例的分页数据提供者：从employees.txt读取全部行，返回所要的一页
 */
public class EmployeeProvider implements ListDataProvider {

	public ListData doFetch(int offset, int count) throws Exception {
		List rows = DataFile.rows("/employees.txt");
		// A negative count means all rows; otherwise the end is clamped to the row count.
		int end = count < 0 ? rows.size() : Math.min(offset + count, rows.size());
		// min(offset, end) keeps subList valid past the end: offset 60 of 45 rows gives
		// subList(45, 45), which is empty. The slice is copied into a new list, and the reported
		// size is always the full row count.
		return new ListData(new ArrayList(rows.subList(Math.min(offset, end), end)), offset, rows.size());
	}
}
