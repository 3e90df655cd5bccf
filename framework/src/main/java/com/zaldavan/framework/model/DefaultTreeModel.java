/*
 * Adapts a TreeNode tree to TreeModel by casting each Object argument to TreeNode, so any other
 * type throws ClassCastException.
 */
package com.zaldavan.framework.model;

/**
 * 以TreeNode为根的树形模型
 */
public class DefaultTreeModel implements TreeModel {
	private TreeNode root;

	public DefaultTreeModel(TreeNode root) {
		this.root = root;
	}

	public Object getRoot() {
		return root;
	}

	public int getChildCount(Object parent) {
		return ((TreeNode) parent).getChildCount();
	}

	public Object getChild(Object parent, int index) {
		return ((TreeNode) parent).getChildAt(index);
	}

	public Object getChildId(Object node) {
		return ((TreeNode) node).getId();
	}

	public boolean isLeaf(Object node) {
		// A node with no children counts as a leaf.
		return ((TreeNode) node).getChildCount() == 0;
	}
}
