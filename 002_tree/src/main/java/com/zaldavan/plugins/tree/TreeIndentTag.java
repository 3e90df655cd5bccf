/*
 * Includes its body unchanged and lets the page continue. It writes nothing itself, and its
 * methods never read hasLine.
 */
package com.zaldavan.plugins.tree;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class TreeIndentTag extends TagSupport {
	protected boolean hasLine = false;


	public int doStartTag()
			throws JspException
	{
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() 
	{
		return EVAL_PAGE;
	}

	public void release() 
	{
	}
}
