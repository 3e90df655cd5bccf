/*
 * Line tag variant that puts a radio button or checkbox in front of each node label. For dynamic
 * loading, it also adds the input settings to the child-request parameters so that rows loaded
 * later carry the same input settings. TreeLineTag.doStartTag calls both overrides: getParam only
 * in dynamic mode, and setShow for every row.
 */
package com.zaldavan.plugins.tree;

import com.zaldavan.framework.util.QueryStringUtil;

import java.util.Vector;

public class TreeInputTag extends TreeLineTag {
	protected String type = "radio";

	protected String name;

	/**
	 * Appends valueId and provider every time, and other settings only when they differ from the
	 * defaults. Type is added when it is not radio, leafOnly when true, and leafIcon unless it is
	 * null or "leaf.gif". Mode is added when dynamic, rtChildCount when true, and maxDeep when
	 * above 0. For example, a checkbox named sel with maxDeep 3 adds
	 * "&type=checkbox&valueId=sel&provider=…&maxDeep=3" plus the mode and rtChildCount flags.
	 */
	protected String getParam() {
		String param = super.getParam();

		boolean _leafOnly = this.parentTag.leafOnly;
		String _leafIcon = this.parentTag.leafIcon;
		if ("leaf.gif".equals(_leafIcon)) {
			_leafIcon = null;
		}
		String _mode = this.parentTag.mode;
		boolean _rtChildCount = this.parentTag.rtChildCount;
		int _maxDeep = this.parentTag.maxDeep;
		param = new StringBuffer()
				.append(param)
				.append(
						"radio".equals(this.type) ? ""
								: new StringBuffer().append("&type=").append(
										this.type).toString()).append(
						"&valueId=").append(this.name).append("&provider=")
				.append(this.parentTag.provider)
				.append(
						_leafOnly ? new StringBuffer().append("&leafOnly=")
								.append(_leafOnly).toString() : "")
				.append(
						_leafIcon != null ? new StringBuffer()
								.append("&leafIcon=").append(_leafIcon)
								.toString() : "").append(
						_mode.equals("dynamic") ? new StringBuffer().append(
								"&loadMode=").append(_mode).toString() : "")
				.append(
						_rtChildCount ? new StringBuffer().append(
								"&rtChildCount=").append(_rtChildCount)
								.toString() : "")
				.append(
						_maxDeep > 0 ? new StringBuffer().append("&maxDeep=")
								.append(_maxDeep).toString() : "").toString();

		return param;
	}

	/**
	 * The input value is childId, a colon, then the escaped label. The input is disabled with
	 * state 30 when leafOnly is set and the node is not a leaf, or when the licence list does not
	 * contain the id. A null licence allows every node. Unlike the base class, the link is written
	 * whatever the licence says.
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

		// Double quotes are removed from the label itself, so the stored show value stays changed
		// after this call.
		this.show = this.show.replaceAll("\"", "");
		sb.append(new StringBuffer().append("<input type=\"").append(this.type)
				.append("\" name=\"").append(this.name).append("\" value=\"")
				.append(this.parentTag.childId).append(":")
				.append(escapeHtml(this.show)).append("\"").append(
						(this.parentTag.leafOnly)
								&& (!this.parentTag.isLeaf)
								|| (!_licence) ? " state=\"30\" disabled" : "")
				.append(" class=\"treeinput\"").append(
						this.type.equals("checkbox") ? " onclick=\"checkChildren(this);\""
								: "").append("/>").toString());

		if (href != null) {
			sb.append(new StringBuffer().append(" <a href=\"").append(
					QueryStringUtil.getURL(href, "path", _path)).append(
					"\" target=\"").append(this.target).append("\" title=\"")
					.append(this.hintText).append("\" class=\"_lightColor\">")
					.toString());
		}
		sb.append(escapeHtml(this.show));
		if (href != null)
			sb.append("</a>");
	}

	/**
	 * Replaces the five HTML-special characters with entities. Null comes back as null, which
	 * StringBuffer.append writes as the text "null".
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

	public String getName() {
		return this.name;
	}

	public String getType() {
		return this.type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}
}
