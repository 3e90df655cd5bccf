/*
 * Renders one tree row into the parent node tag's StringBuffer. The row is a node_<id> div holding
 * the indent and icons from TreeFrameworkUtil and the label, with an optional link or double-click
 * wrapper. A node with children also gets a children_<id> div. The direct parent must be a
 * TreeNodeTag. getNodeState sets the parent's expand and visual flags and returns this row's path,
 * which getParam and setShow then use. Subclasses change the request parameters and the label
 * markup by overriding getParam and setShow.
 */
package com.zaldavan.plugins.tree;

import com.zaldavan.framework.util.QueryStringUtil;

import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class TreeLineTag extends TagSupport {
	protected String show = null;

	protected String ondbclick = null;

	protected String leafHref = null;

	protected String parentHref = null;

	protected String target = "_self";

	protected String hintText = "";

	/**
	 * Path of this row as computed in doStartTag, reused by getParam.
	 */
	private String _path = "";

	TreeNodeTag parentTag = null;

	public int doStartTag() throws JspException {
	
		// A blank or missing label renders nothing.
		if ((this.show == null) || (this.show.trim().length() == 0)) {
			return SKIP_BODY;
		}
		// A non-leaf node without its own link uses the leaf link.
		if (this.parentHref == null) {
			this.parentHref = this.leafHref;

		}

		this.parentTag = getParent() instanceof TreeNodeTag ? (TreeNodeTag) getParent() : null;
		if ((this.parentTag == null)
				|| (!(this.parentTag instanceof TreeNodeTag))) {
			System.out
					.println("没有发现tree:line/input的父标签tree:node,请检查tree:node是否是tree:line/input的直接父节点");
			return SKIP_BODY;
		}
		this.parentTag.divTag = true;
		// The root row is skipped when hasRoot is false. A rootText value replaces its label.
		if (this.parentTag.isRoot) {
			if (!this.parentTag.hasRoot) {
				return SKIP_BODY;
			}
			String _show = this.parentTag.rootText;
			if (_show != null)
				this.show = _show;
		}
		// Childless rows are skipped when leaves are hidden.
		if ((this.parentTag.cCount == 0) && (!this.parentTag.hasLeaf)) {
			return SKIP_BODY;
		}

		Object childId = this.parentTag.childId;

		this._path = getNodeState(this.parentTag);

		// State 1 means expanded and 2 means collapsed, matching STATE_EXPAND and STATE_COLLAPSE
		// in TreeExplorerTag.
		String style = "display:none;";
		int state = 2;
		if (this.parentTag.expand)
			state = 1;
		if (this.parentTag.visual)
			style = "display:block;";
		String params = null;
		if (this.parentTag.mode.equals("dynamic")) {
			params = getParam();
		}

		// For example, id 7 in static mode with path "1/7/" gives onClick="doSkin(7 ,'static'
		// ,'1/7/');". Dynamic mode adds the request parameters as a fourth argument.
		String onclick = new StringBuffer().append(" onClick=\"doSkin(")
				.append(childId).append(" ,'").append(this.parentTag.mode)
				.append("' ,'").append(this._path).append("'").append(
						params != null ? new StringBuffer().append(" ,'")
								.append(params).append("'").toString() : "")
				.append(");\"").toString();

		onclick = new StringBuffer().append(" style=\"cursor:hand\"").append(
				onclick).toString();

		// Rows at depth 1 and rows without children get no click handler.
		if ((this.parentTag.deep == 1) || (this.parentTag.cCount == 0)) {
			onclick = "";
		}

		String[] skin = TreeFrameworkUtil.getNodeSkin(this.parentTag);
		StringBuffer sb = this.parentTag.sb;
		sb.append(new StringBuffer().append("\r\n<div id=\"node_").append(
				childId).append("\"").toString());
		sb.append(new StringBuffer().append(" state=\"").append(state).append(
				"\"").toString());
		// The load attribute is true in static mode, because the children are already in the page.
		sb.append(new StringBuffer().append(" load=\"").append(
				this.parentTag.mode.equals("static")).append("\"").toString());
		sb.append(" nowrap>");
		sb.append(skin[0]);

		if (this.parentTag.hasIcon) {
			sb.append(new StringBuffer().append("<img id=\"controller_").append(
					childId).append("\" src=\"").append(skin[1]).append(
					"\" class=\"treeimg\"").append(onclick).append(">")
					.toString());
			sb.append(new StringBuffer().append("<img src=\"").append(skin[2])
					.append("\" class=\"treeimg\">").toString());
		}
		setShow(sb, this._path);

		// A node with children leaves its children div open for nested rows to fill. A childless
		// row closes its own div here.
		if (this.parentTag.cCount != 0) {
			sb.append(new StringBuffer().append("<div id=\"children_").append(
					childId).append("\" style=\"").append(style).append(
					"\" nowrap>").toString());
		}else{
			sb.append("</div>");
		}
		// A dynamic non-root node with children gets no nested rows now, so both the children div
		// and the row div are closed at once. Its children are fetched later through the doSkin
		// parameters.
		if ((this.parentTag.mode.equals("dynamic"))
				&& (!this.parentTag.isRoot) && (this.parentTag.cCount != 0)) {
			// 不建立子数据
			sb.append("</div>");
			if (this.parentTag.cCount != 0)
				sb.append("</div>");
		}

		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() {
		return EVAL_PAGE;
	}

	/**
	 * The next use starts with no label or links and the default "_self" target.
	 */
	public void release() {
		this.show = null;
		this.leafHref = null;
		this.parentHref = null;
		this.target = "_self";
		this.ondbclick = null;
		this.hintText = "";
	}

	public String getShow() {
		return this.show;
	}

	public String getLeafHref() {
		return this.leafHref;
	}

	public String getParentHref() {
		return this.parentHref;
	}

	public String getTarget() {
		return this.target;
	}

	public String getOndbclick() {
		return this.ondbclick;
	}

	public void setShow(String show) {
		this.show = show;
	}

	public void setLeafHref(String leafHref) {
		this.leafHref = leafHref;
	}

	public void setParentHref(String parentHref) {
		this.parentHref = parentHref;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * A null value is ignored and keeps the earlier one. A double quote is rejected because the
	 * value is placed inside a double-quoted ondblclick attribute.
	 */
	public void setOndbclick(String ondbclick) {
		if (ondbclick == null) {
			return;
		}
		if (ondbclick.indexOf("\"") >= 0) {
			throw new RuntimeException(new StringBuffer().append("函数{").append(
					ondbclick).append("}的字符参数,使用了[\"],请改用[']").toString());
		}
		this.ondbclick = ondbclick;
	}

	/**
	 * A node is expanded and visible when its id appears in the parent path but not as the last
	 * segment. For path "1/5/9/", id 5 has _pathdeep 1 and _pathlen 2, so it opens, while id 9 has
	 * 2 and 2, so it does not. Dynamic mode ignores the path. Depth 1 is always open, and leaves
	 * count as expanded.
	 */
	private String getNodeState(TreeNodeTag parentTag) {
		String childId = String.valueOf(parentTag.childId); // 节点的id
		parentTag.expand = false;// 定义是折叠(minus)/展开(plus)/不展开
		parentTag.visual = false;// 初始是否可视状态

		int _pathdeep = -1;
		int _pathlen = -1;
		String tmp = parentTag.path;
		if (parentTag.mode.equals("dynamic")) {
			tmp = "";
		}
		StringTokenizer st = new StringTokenizer(tmp, "/");
		while (st.hasMoreTokens()) {
			_pathlen++;
			if (childId.equals(st.nextToken())) {
				_pathdeep = _pathlen;
			}
		}

		if ((_pathdeep > -1) && (_pathdeep < _pathlen)) {
			parentTag.visual = true;
			parentTag.expand = true;
		}
		if (parentTag.deep == 1) {
			parentTag.expand = true;
			parentTag.visual = true;
		}

		if ((parentTag.isLeaf) || (parentTag.cCount == 0)) {
			parentTag.expand = true;
		}
		String _path = "";
		Stack _nodePath = parentTag.nodePath;
		// For FIELD_DB in static mode, the path joins the node stack entries with "/" and then
		// adds the id. Every other case adds the id to the parent path, so "1/5/" with id 9
		// becomes "1/5/9/".
		if (parentTag.field == TreeExplorerTag.FIELD_DB) {
			for (int i = 0; i < _nodePath.size(); i++) {
				_path = new StringBuffer().append(_path).append(
						_nodePath.get(i)).append("/").toString();
			}
			if (parentTag.mode.equals("dynamic")) {
				_path = new StringBuffer().append(parentTag.path).append(
						childId).append("/").toString();
				return _path;
			}
			_path = new StringBuffer().append(_path).append(childId).append(
					"/").toString();
			return _path;
		}
		_path = new StringBuffer().append(parentTag.path).append(childId)
				.append("/").toString();
		return _path;
	}

	/**
	 * For example, id 9, path "1/5/9/" and level 2 give "?action=add&id=9&path=1/5/9/&level=3",
	 * because children sit one level deeper.
	 */
	protected String getParam() {
		String param = new StringBuffer().append("?action=add&id=").append(
				this.parentTag.childId).append("&path=").append(this._path)
				.append("&level=").append(this.parentTag.level + 1).toString();
		return param;
	}

	/**
	 * The link and the double-click wrapper are written only when the licence allows the node. The
	 * escaped label is always written.
	 */
	protected void setShow(StringBuffer sb, String _path) {
		String href = this.leafHref;
		if (!this.parentTag.isLeaf) {
			href = this.parentHref;
		}

		Vector licence = this.parentTag.licence;
		boolean _licence = false;

		if ((licence == null) || (licence.contains(this.parentTag.childId))) {
			_licence = true;
		}

		if ((href != null) && (_licence)) {
			sb.append(new StringBuffer().append(" <a href=\"").append(
					QueryStringUtil.getURL(href, "path", _path)).append(
					"\" target=\"").append(this.target).append("\" title=\"")
					.append(this.hintText).append("\" class=\"_lightColor\">")
					.toString());
		}
		if ((this.ondbclick != null) && (_licence)) {
			sb.append(new StringBuffer().append("<div nodeType=\"").append(
					this.parentTag.nodeType).append(
					"\" ondblclick=\"javascript:").append(this.ondbclick)
					.append("\" title=\"请双击执行操作\">").toString());
		}
		sb.append(escapeHtml(this.show));
		if ((this.ondbclick != null) && (_licence)) {
			sb.append("</div>");
		}
		if ((href != null) && (_licence))
			sb.append("</a>");
	}

	/**
	 * Same entity mapping as in TreeInputTag. A null label is returned as null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

}
