package com.zaldavan.example;

import com.zaldavan.framework.model.ListData;
import com.zaldavan.framework.model.ListDataProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 示例的分页数据提供者：从employees.txt读取全部行，返回所要的一页
 */
public class EmployeeProvider implements ListDataProvider {

	public ListData doFetch(int offset, int count) throws Exception {
		List rows = new ArrayList();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream("/employees.txt"), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					rows.add(line.split(","));
				}
			}
		} finally {
			reader.close();
		}
		int end = count < 0 ? rows.size() : Math.min(offset + count, rows.size());
		return new ListData(new ArrayList(rows.subList(Math.min(offset, end), end)), offset, rows.size());
	}
}
