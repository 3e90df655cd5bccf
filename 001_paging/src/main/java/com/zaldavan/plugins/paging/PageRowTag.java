package com.zaldavan.plugins.paging;

import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 
 * <p>Description: pageRow标签</p>
 */
public class PageRowTag extends TagSupport {
	
	//=================================属性设置==============================================
	
	/** <code>id</code>id属性值 */
	protected String id = "";
	
	/** <code>type</code>type属性值 */
	protected String type = "";
	
	/** <code>height</code>height属性值 */
	protected int height = -1;
	
	/** <code>height1</code>height1属性值 */
	protected int height1 = -1;
	
	/** <code>height2</code>height2属性值 */
	protected int height2 = -1;
	
	//=================private=======================
	
	private int rowIndex = 1;	//行内容生成的次序
	
	/**
	 * dataIndex is the 1-based position in the whole list, while rowIndex is the 1-based position
	 * on this page.
	 */
	private int dataIndex = 1;	//记录索引号
	
	private Iterator iterate = null;
	
	private PageListTag listTag = null;
	
	private int pageNo = 1;
	
	private int pageNum = 1;
	
	private int row = 20;
	
	/**
	 * 
	 * 扩展方法.
	 */
	public int doStartTag() throws JspException {
		//查找paging:page父标签
		listTag = (PageListTag)findAncestorWithClass(this, PageListTag.class);

		// Any enclosing PageListTag qualifies, not only the direct parent.
		if (listTag != null && listTag instanceof PageListTag) {
			iterate = listTag.getIterator();
			pageNo = listTag.pageNo;
			pageNum = listTag.pageNum;
			row = listTag.getRow();
			
			// For example, pageNo 2, row 20 and rowIndex 1 give dataIndex 21.
			dataIndex = (pageNo - 1) * row + rowIndex;
			
			if (iterate != null && iterate.hasNext()) {

				Object obj = null;
				try {
					// If next() throws or returns null, the loop stops without padding rows.
					obj = iterate.next(); 			
				} catch (Throwable e) {
				}
				
				if (obj == null) {
					return SKIP_BODY;
				}
			
				pageContext.setAttribute(getId(), obj, PageContext.PAGE_SCOPE);
				pageContext.setAttribute("dataIndex", new Integer(dataIndex), PageContext.PAGE_SCOPE);
				pageContext.setAttribute("rowIndex", new Integer(rowIndex), PageContext.PAGE_SCOPE);

				return EVAL_BODY_INCLUDE;
			}  
		} else {
			System.out.println("没有发现paging:pageRow的父标签paging:page,请检查paging:page是否是paging:pageRow的直接父节点");
			return SKIP_BODY;
		} 
		
		// Blank padding for a page without data is written by the call in doEndTag, after rowIndex
		// has been read as the number of rows shown.
		return SKIP_BODY;
	}
	
	/**
	 * 
	 * 扩展方法.
	 */
	public int doAfterBody() throws JspException {
		// This advances before the hasNext check, so after the loop rowIndex - 1 equals the number
		// of rows shown.
		rowIndex++;
		dataIndex = (pageNo - 1) * row + rowIndex;

		if (iterate.hasNext()) {

			Object obj = null;
			try {
				obj = iterate.next(); 			
			} catch (Throwable e) {
			}
			
			if (obj == null) {
				return SKIP_BODY;
			}
			
			pageContext.setAttribute(getId(), obj, PageContext.PAGE_SCOPE);
			pageContext.setAttribute("dataIndex", new Integer(dataIndex), PageContext.PAGE_SCOPE);
			pageContext.setAttribute("rowIndex", new Integer(rowIndex), PageContext.PAGE_SCOPE);
			
			return EVAL_BODY_AGAIN;
		}

		return SKIP_BODY;
	}
	
	/**
	 * 
	 * 扩展方法.
	 */
	public int doEndTag() throws JspException {
		//没有父标签时不做处理
		if (listTag == null) {
			release();
			return EVAL_PAGE;
		}

		// Without a count, the page size decides pageNum: fewer than row rows makes this the last
		// page, and a full page gives pageNo + 1. For example, page 3 with 12 of 20 rows gives 3.
		if (!listTag.count) {
			if ((rowIndex - 1) < row) {
				listTag.pageNum = pageNo;
			} else {
				listTag.pageNum = pageNo + 1;
			}
		}
		
		JspWriter out = pageContext.getOut();
		
		String tableId = listTag.tableId;
		String alterColor = listTag.alterColor;

		// The script receives the number of rows shown, which is rowIndex - 1.
		if (alterColor != null && tableId != null) {
			try {
				StringBuffer sb = new StringBuffer();
				sb.append("\r\n");
				sb.append("<script language=\"javascript\">\r\n");
				sb.append("<!--\r\n");
				sb.append(new StringBuffer("alterTableRowColor(\"").append(tableId).append("\" ,").append(rowIndex - 1).append(" ,\"").append(alterColor).append("\");\r\n").toString());
				sb.append("//-->\r\n");
				sb.append("</script>");
				out.println(sb.toString());
			} catch (Exception e) {
			}
		}
		
		setBlankLine();
		
		// Resetting here lets a reused instance start again at rowIndex 1 with no parent.
		release();
		return EVAL_PAGE;
	}
	
	/** 
	 * Reset the tag state to its defaults.
	 */
	public void release() {
		id = "";
		type = "";
		height = -1;
		height1 = -1;
		height2 = -1;
		
		rowIndex = 1;
		dataIndex = 1;
		
		iterate = null;
		listTag = null;
		
		pageNo = 1;
		pageNum = 1;
		row = 20;
	}
	
	//===================属性getter/setter方法======================	
	
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * @return the height1
	 */
	public int getHeight1() {
		return height1;
	}
	
	/**
	 * @return the height2
	 */
	public int getHeight2() {
		return height2;
	}
	
	/**
	 * Set the type
	 * @param type The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Set the height
	 * @param height The height to set.
	 */
	public void setHeight(int height) {
		// Zero or negative heights mean unset (-1), which suppresses the height attribute or the
		// extra row.
		if (height <= 0) {
			height = -1;
		}
		this.height = height;
	}
	
	/**
	 * Set the height1
	 * @param height1 The height1 to set.
	 */
	public void setHeight1(int height1) {
		if (height1 <= 0) {
			height1 = -1;
		}
		this.height1 = height1;
	}
	
	/**
	 * Set the height2
	 * @param height2 The height2 to set.
	 */
	public void setHeight2(int height2) {
		if (height2 <= 0) {
			height2 = -1;
		}
		this.height2 = height2;
	}
	
	//=======================private=======================
	
	private Tag findParent() {
		Tag tag = getParent();
		
		if (tag == null) {
			return null;
		}
		
		if (tag instanceof PageListTag) {
			return tag;
		} else {
			return null;
		}
	}
	
	//补满空行
	private void setBlankLine() {
		
		JspWriter out = pageContext.getOut();
		
		// Pads until rowIndex passes the parent's row, so row 20 with 12 data rows adds 8 padding
		// steps. Each step writes one to three rows spanning 20 columns.
		while (listTag.blankLine && rowIndex <= listTag.row) {
			try {
				// An unset height writes &nbsp; so the padding row still renders.
				out.println(new StringBuffer("<tr><td")
						.append(height != -1 ? new StringBuffer(" height=\"").append(height).append("\"").toString() : "")
						.append(" colspan=\"20\">")
						.append(height == -1 ? "&nbsp;" : "")
						.append("</td></tr>").toString());
			
				if (height1 != -1) {
					out.println(new StringBuffer("<tr><td height=\"").append(height1).append("\" colspan=\"20\"></td></tr>").toString());
				}
				
				if (height2 != -1) {
					out.println(new StringBuffer("<tr><td height=\"").append(height2).append("\" colspan=\"20\"></td></tr>").toString());
				}
			} catch (Exception e) {
			}
			rowIndex++;
		}
	}
}
