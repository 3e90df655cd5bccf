/*
 * Exposes any tree of plain objects through its root, child counts, indexed children, node ids and
 * a leaf test.
 */
package com.zaldavan.framework.model;

/**
 * 树形模型
 */
public interface TreeModel {
	Object getRoot();

	int getChildCount(Object parent);

	/**
	 * 第index个子节点，没有时为null
	 */
	Object getChild(Object parent, int index);

	Object getChildId(Object node);

	boolean isLeaf(Object node);
}
