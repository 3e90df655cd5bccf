package com.zaldavan.framework.model;

import java.util.Hashtable;

/**
 * 树的数据提供者
 */
public interface TreeXProvider {
	/**
	 * 按关键字取树的数据源：TreeModel或TreeNode
	 */
	Object fetchTreeSource(Hashtable key);
}
