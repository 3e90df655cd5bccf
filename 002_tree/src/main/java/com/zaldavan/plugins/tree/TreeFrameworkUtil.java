/*
 * Builds three HTML fragments for a node row from the node tag's state: the indent, the expand or
 * collapse handle image, and the node-type image. getNodeSkin is the only caller of the private
 * helpers. It resets the icon names, computes the indent, then the handle, then prefixes the type
 * icon with a per-depth image folder. The helpers pass results through shared static fields that
 * they overwrite in sequence, and getNodeSkin is synchronized so concurrent rows do not interleave
 * those fields.
 */
package com.zaldavan.plugins.tree;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

class TreeFrameworkUtil {
	private static String imgPath = "";

	private static String blankIcon = "blank.gif";

	private static String vlineIcon = "I.gif";

	private static String indent = "";

	private static String handlerIcon = "Tplus.gif";

	private static String typeIcon = "close.gif";

	private static String closeIcon = "close.gif";

	private static String openIcon = "open.gif";

	private static String leafIcon = "leaf.gif";

	/**
	 * The order matters. getIndentIcon reads blankIcon and vlineIcon set just before it.
	 * getHandlerIcon may then replace typeIcon and clear indent for the root. getIconByDeep
	 * decides the folder placed in front of typeIcon.
	 */
	public static synchronized String[] getNodeSkin(TreeNodeTag parentTag) {
		boolean hasIcon = parentTag.hasIcon;
		if (!hasIcon) {
			// Without icons, only a text indent is returned, and the two image slots are empty.
			return getNBSP(parentTag);
		}
		imgPath = parentTag.imgPath;
		vlineIcon = new StringBuffer().append(imgPath).append("I.gif")
				.toString();
		blankIcon = new StringBuffer().append(imgPath).append("blank.gif")
				.toString();
		typeIcon = "close.gif";
		leafIcon = "leaf.gif";
		openIcon = "open.gif";
		indent = getIndentIcon(parentTag);

		// Custom icons replace the defaults. A custom close icon goes into typeIcon, which becomes
		// the open icon later if the node is shown expanded.
		if (parentTag.leafIcon != null)
			leafIcon = parentTag.leafIcon;
		if (parentTag.openIcon != null)
			openIcon = parentTag.openIcon;
		if (parentTag.closeIcon != null)
			typeIcon = parentTag.closeIcon;

		handlerIcon = new StringBuffer().append(imgPath).append(
				getHandlerIcon(parentTag)).toString();
		typeIcon = new StringBuffer().append(getIconByDeep(parentTag)).append(
				typeIcon).toString();

		return new String[] { indent, handlerIcon, typeIcon };
	}

	/**
	 * Adds two indentStr copies per level from deep 2 upward, plus one extra level for an add
	 * action. For example, deep 3 gives four copies, or six with add.
	 */
	private static String[] getNBSP(TreeNodeTag parentTag) {
		indent = "";
		if ("add".equals(parentTag.action)) {
			indent = new StringBuffer().append(indent)
					.append(parentTag.indentStr).append(parentTag.indentStr)
					.toString();
		}
		for (int i = 2; i <= parentTag.deep; i++) {
			indent = new StringBuffer().append(indent)
					.append(parentTag.indentStr).append(parentTag.indentStr)
					.toString();
		}
		return new String[] { indent, "", "" };
	}

	/**
	 * Starts with one blank image. In static mode it adds one image for each level from 1 to
	 * deep-2, using a vertical line where that level's pCount entry exceeds 1. For an add action
	 * it adds one image per path segment, using a line where dpCount for that id exceeds 0. Any
	 * other case keeps just the single blank.
	 */
	private static String getIndentIcon(TreeNodeTag parentTag) {
		indent = new StringBuffer().append("<img src=\"").append(blankIcon)
				.append("\" class=\"treeimg\">").toString();
		if (parentTag.mode.equals("static")) {
			ArrayList pCount = parentTag.pCount;
			for (int i = 1; i < parentTag.deep - 1; i++) {
				int tmpc = ((Number) pCount.get(i)).intValue();
				String _blankIcon = blankIcon;
				if (tmpc > 1) {
					_blankIcon = vlineIcon;
				}
				indent = new StringBuffer().append(indent).append("<img src=\"")
						.append(_blankIcon).append("\" class=\"treeimg\">")
						.toString();
			}
		} else if ("add".equals(parentTag.action)) {
			StringTokenizer st = new StringTokenizer(parentTag.path, "/");
			Hashtable dpCount = parentTag.dpCount;
			while (st.hasMoreTokens()) {
				int tmpc = 0;
				try {
					// A path segment missing from dpCount, or mapped to a non-number, fails here
					// and is rethrown with a message.
					tmpc = ((Number) dpCount.get(st.nextToken())).intValue();
				} catch (Exception e) {
					throw new RuntimeException("节点兄弟数不合法");
				}
				String _blankIcon = blankIcon;
				if (tmpc > 0) {
					_blankIcon = vlineIcon;
				}
				indent = new StringBuffer().append(indent).append("<img src=\"")
						.append(_blankIcon).append("\" class=\"treeimg\">")
						.toString();
			}
		}
		return indent;
	}

	/**
	 * The root gets the root image, the open icon and no indent. A node without children gets L
	 * when it is the last sibling (cIndex equals bCount), otherwise T. A node with children gets
	 * the minus form of the handle when expanded and the plus form otherwise.
	 */
	private static String getHandlerIcon(TreeNodeTag parentTag) {
		if (parentTag.isRoot) {
			handlerIcon = "root.gif";
			typeIcon = openIcon;
			indent = "";
		} else if (parentTag.cCount == 0) {
			if (parentTag.cIndex == parentTag.bCount)
				handlerIcon = "L.gif";
			else {
				handlerIcon = "T.gif";
			}
			if (parentTag.isLeaf)
				typeIcon = leafIcon;
		} else if (parentTag.cCount > 0) {
			if (parentTag.cIndex == parentTag.bCount) {
				if (parentTag.expand)
					handlerIcon = "Lminus.gif";
				else
					handlerIcon = "Lplus.gif";
			} else if (parentTag.bCount > 0) {
				if (parentTag.expand)
					handlerIcon = "Tminus.gif";
				else {
					handlerIcon = "Tplus.gif";
				}
			}
			if (handlerIcon.indexOf("minus.gif") >= 0) {
				typeIcon = openIcon;
			}
			// A node that has children but is a leaf, with rtChildCount off, falls back to a plain
			// L or T handle and the leaf icon.
			if ((!parentTag.isLeaf) || (parentTag.rtChildCount)) {
				return handlerIcon;
			}
			if (parentTag.cIndex == parentTag.bCount)
				handlerIcon = "L.gif";
			else {
				handlerIcon = "T.gif";
			}
			typeIcon = leafIcon;
		}

		return handlerIcon;
	}

	/**
	 * Picks the image folder by depth mod 4, using level instead of deep in dynamic mode. For
	 * example, depth 6 gives 2, so imgPath2Level is used, and depths 4 and 8 use imgPath4Level. An
	 * unset folder keeps the tag's imgPath assigned in getNodeSkin.
	 */
	private static String getIconByDeep(TreeNodeTag parentTag) {
		int iconDeep = parentTag.deep;
		if (parentTag.mode.equals("dynamic")) {
			iconDeep = parentTag.level;
		}
		switch (iconDeep % 4) {
		case 0:
			if (parentTag.imgPath4Level != null)
				imgPath = parentTag.imgPath4Level;
			break;
		case 1:
			if (parentTag.imgPath1Level != null)
				imgPath = parentTag.imgPath1Level;
			break;
		case 2:
			if (parentTag.imgPath2Level != null)
				imgPath = parentTag.imgPath2Level;
			break;
		case 3:
			if (parentTag.imgPath3Level != null)
				imgPath = parentTag.imgPath3Level;
			break;
		default:
			break;
		}
		return imgPath;
	}
}
