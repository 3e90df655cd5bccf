/*
 * Reads a classpath resource as UTF-8 and returns one String array per non-blank line, split on
 * commas.
 */
package com.zaldavan.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 示例的数据文件：每个非空行按逗号分成字段
 */
class DataFile {

	static List rows(String name) throws Exception {
		List rows = new ArrayList();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				DataFile.class.getResourceAsStream(name), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					// String.split drops trailing empty fields, so "a,b," gives two fields, not
					// three.
					rows.add(line.split(","));
				}
			}
		} finally {
			// The reader is closed even if reading fails.
			reader.close();
		}
		return rows;
	}
}
