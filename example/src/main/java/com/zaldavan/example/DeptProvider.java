/*
 * Builds the department tree from rows of id, parent id and name, reading the file again on each
 * call. A row whose parent id has not been read yet becomes the root, so a parent must come before
 * its children. When several rows have no earlier parent, the last one wins.
 */
package com.zaldavan.example;

import com.zaldavan.framework.model.TreeNode;
import com.zaldavan.framework.model.TreeXProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 示例的树数据提供者：从depts.txt(编号,上级编号,名称)建立部门树，返回根节点，关键字中有id时返回该节点
 */
public class DeptProvider implements TreeXProvider {

	public Object fetchTreeSource(Hashtable key) {
		Map nodes = new HashMap();
		TreeNode root = null;
		try {
			for (Iterator it = DataFile.rows("/depts.txt").iterator(); it.hasNext();) {
				String[] fields = (String[]) it.next();
				TreeNode node = new TreeNode(fields[0], fields[2]);
				nodes.put(fields[0], node);
				TreeNode parent = (TreeNode) nodes.get(fields[1]);
				if (parent == null) {
					root = node;
				} else {
					parent.add(node);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The id is looked up among the parsed ids; an unknown id returns null.
		if (key != null && key.get("id") != null) {
			return nodes.get(key.get("id"));
		}
		return root;
	}
}
