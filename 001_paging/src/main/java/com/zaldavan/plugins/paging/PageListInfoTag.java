/*
 * Prints a one-line HTML summary of the enclosing PageListTag's paging state. doStartTag finds the
 * list tag and prints what show builds. show reads the list tag's size, pageNo, pageNum, row,
 * count and isPaging values and picks one of three layouts. The tag body is always skipped.
 */
package com.zaldavan.plugins.paging;

import java.io.IOException;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * 显示分页统计信息<br>
 * 当前页，总页数，每页行数，总行数：<br>
 * 页次:<b>1</b>/<b>1</b>页 每页<b>20</b>行 共<b>0</b>行<br>
 */
public class PageListInfoTag extends TagSupport {
	//未找到数据时的显示信息
	protected String empty = "";

	//父分页标签
	private PageListTag listTag = null;

	/**
	 * 执行分页标签开始:
	 * <br>1. 寻找paging:pageList标签(一定是它的父标签);
	 **/
	public int doStartTag(){
		    // This lookup finds the nearest PageListTag at any depth, not only a direct parent.
		    listTag = (PageListTag)findAncestorWithClass(this,PageListTag.class);
		//判断是否为paging:pageList标签
		if(listTag == null || !(listTag instanceof PageListTag)){
			System.out.println("没有发现paging:pageInfo的父标签paging:page,请检查paging:page是否是paging:pageInfo的直接父节点");
			return SKIP_BODY;
		}

		//输出分页统计信息
		try{
			// Write failures are swallowed, so a broken output stream leaves the summary out
			// without failing the page.
			pageContext.getOut().print(this.show());
		}catch(IOException e){}

		//不执行标签体
		return SKIP_BODY;
	}
    public int doEndTag(){
      return EVAL_PAGE;
    }

	/**
	 * 重置标签
	 */
	public void release(){
		empty = "";
		listTag = null;
		super.release();
	}

	/**
	 * 输出分页列表的统计信息，如：<br>
	 * 当前页，总页数，每页行数，总行数：<br>
	 * 页次:<b>1</b>/<b>1</b>页 每页<b>20</b>行 共<b>0</b>行
	 * @return
	 */
	private String show(){
		//取得页码信息
		int size = listTag.size;
		int pageNo = listTag.pageNo;
		int pageNum = listTag.pageNum;
		int row = listTag.row;
		boolean paging = listTag.isPaging();

		StringBuffer rc = new StringBuffer();
		if(empty == null) empty = "";
		rc.append("<span class=\"general\">");

		if(paging){ //页码输出
			// With no rows, the configured empty text is returned on its own, without the
			// surrounding span.
			if(size < 1) return empty;
			if(listTag.count){ //更新统计信息
				//防止越界，客户端用URL方式随意更改时经常发生
				if(((pageNo-1) * row) >= size) return("页码越界错误");

				rc.append("页次:<b>");
				rc.append("<font class=\"heightlight\">" + pageNo + "</font>");
				rc.append("</b>/<b>");
				rc.append(pageNum);
				rc.append("</b>页 每页<b>");
				rc.append(row);
				rc.append("</b>行 ");
				rc.append("共<b>");
				rc.append(size);
				rc.append("</b>行");
			}else{ //并未更新统计信息
				// Without counting, the total page and row figures are not available, so only the
				// current page and page size are shown.
				rc.append("当前显示第<b>");
				rc.append("<font class=\"heightlight\">" + pageNo + "</font>");
				rc.append("</b>");
				rc.append("页 每页<b>");
				rc.append(row);
				rc.append("</b>行 ");
			}

		}
		else{
			if(size  <= 0){ //无数据时
				return empty;
			}

			if(row > size){	//每页超过总数时
				row = size;
			}

			// When not paging, the summary is fixed at 1/1 followed by the total row count.
			rc.append("页次:<b><font class=\"heightlight\">");
			rc.append("1");
			rc.append("</font></b>/<b>");
			rc.append("1");
			rc.append("</b>页 共<b>");
			rc.append(size);
			rc.append("</b>行");
		}

		rc.append("</span>");
		return rc.toString();
	}


	/**
	 * 设置在没有数据时的显示提示信息，默认为空
	 * @param info String 要显示的字符串
	 */
	public void setEmpty(String info){
		empty = info;
	}
}
