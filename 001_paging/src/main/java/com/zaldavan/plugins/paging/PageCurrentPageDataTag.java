/*
 * A body-less tag that copies the items from its enclosing PageListTag's iterator into a new list.
 * It then publishes that list as a request attribute under the configured name, so later code on
 * the page can read the current page's data.
 */
package com.zaldavan.plugins.paging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 把当前页的数据放到request对象的一个list中，属性名默认是currentPage<br>
 */
public class PageCurrentPageDataTag extends TagSupport {
	//当前页数据在request中的名称
	private String name = "currentPage";

	public PageCurrentPageDataTag() {
		super();
	}

	/**
	 * 执行分页标签开始:
	 * <br>1. 寻找paging:pageList标签(一定是它的父标签);
	 *
	 */
	@SuppressWarnings("unchecked")
	public int doStartTag(){
		// getParent returns only the immediate enclosing tag, so this tag must sit directly inside
		// the list tag; otherwise nothing is stored.
		Tag tag = this.getParent();
		//判断是否为paging:pageList标签
		if(tag == null || !(tag instanceof PageListTag)){
			return SKIP_BODY;
		}

		//通过分页标签获取当前页数据
		PageListTag pageListTag = (PageListTag)tag;
		List dataList = new ArrayList();
		Iterator it = pageListTag.getIterator();
		while(it.hasNext()){
			Object data = it.next();
			dataList.add(data);
		}
		
		//将当前页的数据放到request对象的list中
		pageContext.getRequest().setAttribute(name,dataList);

		//不执行标签体
		return SKIP_BODY;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
