package com.zaldavan.plugins.paging;

import com.zaldavan.framework.model.ListData;
import com.zaldavan.framework.model.ListDataProvider;
import com.zaldavan.framework.util.ListDataIterator;

import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <p>Description: paging标签</p>
 */
public class PageListTag extends TagSupport {

	//=================================属性设置==============================================

	/** <code>paging</code>paging属性值 */
	protected boolean paging = true;

	/** <code>pageName</code>pageName属性值 */
	protected String pageName = "pageno";

	/** <code>row</code>row属性值 */
	protected int row = 20;

	/** <code>count</code>count属性值 */
	protected boolean count = true;

	/** <code>alterColor</code>alterColor属性值 */
	protected String alterColor = null;

	/** <code>tableId</code>tableId属性值 */
	protected String tableId = null;

	/** <code>blankLine</code>blankLine属性值 */
	protected boolean blankLine = false;
	
	/** <code>provider</code>ListDataProvider接口的实现类实例对象、类全名或ListData对象 */
	protected Object provider = null;
	
	//=======================private==================================

	int pageNo = 1;
	/**
	 * Stays -1 unless paging() computes a count; when count is false, PageRowTag.doEndTag writes a
	 * value here afterwards.
	 */
	int pageNum = -1;
	int size;
	private ListData result = null;

	/**
	 * 
	 * 扩展方法.
	 */
	public int doStartTag() throws JspException {
		//参数合法性判断
		if (tableId == null && (alterColor != null || blankLine)) { throw new RuntimeException(
				"您设置了奇偶行交替颜色(alterColor)或空行补满(blankLine)有效,但没有设置与tableId属性值相匹配的数据载体表格属性id,请参考API JAVADOC"); }
		
		// Write failures are swallowed, so the stylesheet or scripts may be missing while init()
		// and paging() still run.
		try {
			JspWriter out = pageContext.getOut();
			//写入样式
			out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"/plugins/paging/skins/default/styles/paging.css\"/>");
			//写入javascript
			out.println("\r\n<script language=\"javascript\" src=\"/plugins/paging/script/general.js\"></script>");
			out.println("<script language=\"javascript\" src=\"/plugins/paging/script/paging.js\"></script>");
		} catch (Exception e) {
		}

		//初始化参数
		init();

		//开始分页处理
		paging();
		
		// The body is included so nested pageRow tags can read the attributes set by paging().
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * 
	 * 扩展方法.
	 */
	public int doEndTag() {
		try {
			JspWriter out = pageContext.getOut();
			// This is the same condition doStartTag enforces, so hasTable is written only for a
			// table that has an id.
			if ((alterColor != null || blankLine) && tableId != null) {
				out.println(new StringBuffer("<script>hasTable('").append(tableId).append("');</script>").toString());
			}
		} catch (Exception e) {
		}
		return EVAL_PAGE;
	}

	/**
	 * Reset the tag attributes to their defaults.
	 */
	public void release() {
		paging = true;
		pageName = "pageno";
		row = 20;
		pageNum = -1;
		count = true;
		alterColor = null;
		tableId = null;
		blankLine = false;
		provider = null;
		result = null;
	}

	//===================属性getter/setter方法======================

	/**
	 * @return the paging
	 */
	public boolean isPaging() {
		return paging;
	}

	/**
	 * @return the pageName
	 */
	public String getPageName() {
		return pageName;
	}

	/**
	 * @return the row
	 */
	public int getRow() {
		return row;
	}

	/**
	 * @return the count
	 */
	public boolean isCount() {
		return count;
	}

	/**
	 * @return the alterColor
	 */
	public String getAlterColor() {
		return alterColor;
	}

	/**
	 * @return the tableId
	 */
	public String getTableId() {
		return tableId;
	}

	/**
	 * @return the blankLine
	 */
	public boolean isBlankLine() {
		return blankLine;
	}

	/**
	 * @return the provider
	 */
	public Object getProvider() {
		return provider;
	}

	/**
	 * Set the paging
	 * @param paging The paging to set.
	 */
	public void setPaging(boolean paging) {
		this.paging = paging;
	}

	/**
	 * Set the pageName
	 * @param pageName The pageName to set.
	 */
	public void setPageName(String pageName) {
		// A null or blank name keeps the current one, so the request parameter name is never
		// empty.
		if (pageName != null && pageName.trim().length() > 0) {
			this.pageName = pageName;
		}
	}

	/**
	 * Set the row
	 * @param row The row to set.
	 */
	public void setRow(int row) {
		this.row = row;
	}

	/**
	 * Set the count
	 * @param count The count to set.
	 */
	public void setCount(boolean count) {
		this.count = count;
	}

	/**
	 * Set the alterColor
	 * @param alterColor The alterColor to set.
	 */
	public void setAlterColor(String alterColor) {
		this.alterColor = alterColor;
	}

	/**
	 * Set the tableId
	 * @param tableId The tableId to set.
	 */
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	/**
	 * Set the blankLine
	 * @param blankLine The blankLine to set.
	 */
	public void setBlankLine(boolean blankLine) {
		this.blankLine = blankLine;
	}

	/**
	 * Set the provider
	 * @param provider The provider to set.
	 */
	public void setProvider(Object provider) {
		this.provider = provider;
	}

	/**
	 * Starts at offset (pageNo - 1) * row and yields up to row items; pageNo 3 with row 20 starts
	 * at 40.
	 */
	Iterator getIterator() {
		return new ListDataIterator(result, (pageNo - 1) * row, row);
	}

	//初始化分页参数
	private void init() {
		pageName = pageName.trim();

		//取得pageNo的值
		String _pageNo = pageContext.getRequest().getParameter(pageName);
		// A missing parameter means page 1, but a non-numeric value aborts the tag instead of
		// falling back.
		if (_pageNo != null) {
			try {
				pageNo = Integer.parseInt(_pageNo);
			} catch (NumberFormatException nfe) {
				throw new RuntimeException(new StringBuffer("页码[").append(_pageNo).append("]不合法").toString());
			}
		} else {
			pageNo = 1;
		}

		// Zero or negative page numbers, and any page number while paging is off, collapse to 1.
		if (pageNo < 1 || !paging) {
			pageNo = 1;
		}

		pageContext.setAttribute("pageNo", new Integer(pageNo), PageContext.PAGE_SCOPE);

		// With paging off the provider is asked for offset 0 and count -1; paging() later replaces
		// row with the fetched size.
		if (!paging) {
			row = -1;
		} else if (row < 1) {
			row = 20;
		}
	}

	//开始分页
	private int paging() {
		//判断数据源是否存在
		if (provider == null) {
			// Without a provider these attributes are still published so the body can read size,
			// row and pageNum.
			pageContext.setAttribute("size", new Integer(0), PageContext.PAGE_SCOPE);
			pageContext.setAttribute("row", new Integer(row), PageContext.PAGE_SCOPE);
			pageContext.setAttribute("pageNum", new Integer(0), PageContext.PAGE_SCOPE);
			return 0;
		}

		ListDataProvider _provider = null;

		// The provider may be a ListDataProvider, a class name created through its no-arg
		// constructor, or a ListData used as is without fetching.
		if (provider instanceof ListDataProvider) {
			_provider = (ListDataProvider) provider;
		} else if (provider instanceof String) {
			Class providerClass = null;
			try {
				providerClass = Class.forName((String) provider);
				_provider = (ListDataProvider) providerClass.newInstance();
			} catch (ClassNotFoundException cnfe) {
				throw new RuntimeException(new StringBuffer("PageListTag:ListDataProvider Class not found [").append(provider)
						.append("].").toString());
			} catch (ClassCastException cce) {
				throw new RuntimeException(new StringBuffer("PageListTag:Special Class not an ListDataProvider Implementation [")
						.append(provider).append("].").toString());
			} catch (Throwable t) {
				// Any other loading failure, such as a missing no-arg constructor, ends up here.
				throw new RuntimeException(new StringBuffer("PageListTag:ListDataProvider Class loading Error [").append(provider).append(
						"].").toString());
			}
		} else if (provider instanceof ListData) {
			result = (ListData) provider;
		} else {
			// Any other type is only logged, and size, row and pageNum are left unset.
			System.out.println(new StringBuffer("数据源类型[").append(provider.getClass()).append("]错误").toString());
			return 0;
		}

		// A failed fetch stops the tag, so neither an empty list nor a previous result is shown as
		// this page; a null result gives size 0.
		try {
			if (_provider != null) {
				result = _provider.doFetch((pageNo - 1) * row, row);
			}
		} catch (Exception e) {
			throw new RuntimeException(new StringBuffer("PageListTag:ListDataProvider fetch Error [").append(provider).append("].")
					.toString(), e);
		}

		if (result == null) {
			size = 0;
		} else {
			size = result.getSize();
		}

		// With paging off the whole list counts as a single page.
		if (!paging) {
			row = size;
		}

		pageContext.setAttribute("size", new Integer(size), PageContext.PAGE_SCOPE);
		pageContext.setAttribute("row", new Integer(row), PageContext.PAGE_SCOPE);

		// This is ceiling division: size 45 with row 20 gives 2, then 3. The zero check covers
		// paging off with an empty result.
		if (row != 0 && count) {
			pageNum = size / row;

			if (size % row != 0) {
				pageNum++;
			}
		}

		pageContext.setAttribute("pageNum", new Integer(pageNum), PageContext.PAGE_SCOPE);
		return 0;
	}

}
