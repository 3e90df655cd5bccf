/*
 * Holds a tree node's id and display text with an ordered, growable list of child nodes, and
 * toString returns the text.
 */
package com.zaldavan.framework.model;

import java.util.Vector;

/**
 * 树节点：编号、显示文本及子节点
 */
public class TreeNode {
	private String id;

	private String text;

	private Vector children = new Vector();

	public TreeNode(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public void add(TreeNode child) {
		children.add(child);
	}

	public int getChildCount() {
		return children.size();
	}

	/**
	 * 第index个子节点，没有时为null
	 */
	public TreeNode getChildAt(int index) {
		// An index past the end gives null, but a negative index still makes the Vector throw.
		return index < children.size() ? (TreeNode) children.get(index) : null;
	}

	public String toString() {
		return text;
	}
}
