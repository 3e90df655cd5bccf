/*
 * Renders the navigation bar for an enclosing PageListTag: first/previous links, a window of
 * numbered page links with jump-by-group links, next/last links and a page-number input box wired
 * to script helpers. doStartTag copies the list tag's paging fields into this tag and builds the
 * link URL in init. getPagingLine then assembles the enabled parts in a fixed order. getPageNo
 * runs getNewZone first, because the prefix, middle and suffix writers read the pref, suf and
 * newZone fields it sets. setMode chooses text or image output through _mode.
 */
package com.zaldavan.plugins.paging;

import com.zaldavan.framework.util.QueryStringUtil;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 翻页链接生成，输出的问题有：<br>
 * 1. 当前页响应，数字左右对称，小于pages时全部显示<br>
 * 2. 文本模式、图象模式<br>
 * 3. 输入功能<br>
 */
public class PageListLinkTag extends TagSupport {
	//是否显示首页/上一页/下一页/末页
	protected boolean hasText = true;
	//是否显示页码
	protected boolean hasPageNo = false;
	//显示模式，有文本模式、图象模式
	protected String mode = "text";
	//模式常项定义
	private static final int MODE_TEXT = 1,MODE_IMAGE = 2;
	//模式取值 1=文本模式 2=图象模式
	private int _mode = MODE_TEXT;


    //显示页码个数，默认为10
	protected int pages = 10;
	// 是否显示输入框
	protected boolean hasGo = true;
	// 本标签寻址链接，默认会加上当前请求的所有参数
	protected String baseURL = null;
	//图片路径
	private String imgPath = "/plugins/paging/skins/default/images/";

	//父分页标签
	private PageListTag listTag = null;
	private String pageName = "pageno";//分页请求参数名
	private int pageNo = 1;//当前页
	private int pageNum = 1;//总页数
	private int row = 20;//行数
	private int size = 0;//总数
	private boolean count = true;//是否统计页数和总数
	/**
	 * Scratch value written by the page-number loops in getNewZone and getPageNoMiddle.
	 */
	int nextPageNo = 0;
	/**
	 * Counts of numbered links before and after the current page; set by getNewZone and read by
	 * getPageNoMiddle.
	 */
	int pref,suf;//相对于当前页的前后页码个数
	/**
	 * Jump-link targets and counts filled by getNewZone and read by getPageNoPrefix and
	 * getPageNoSuffix; the zone layout is described where it is built.
	 */
	private int[] newZone; //定位后的新区域

	String queryStr = ""; //保存非pageName参数的queryStr
    private String url = null; //链接URL

	/**
	 * 执行分页标签开始:
	 * <br>1. 寻找paging:pageList标签(一定是它的父标签);
	 **/
	 public int doStartTag() throws JspTagException{
		// Without an enclosing PageListTag, or when that tag is not paging, nothing is written.
		listTag = (PageListTag)findAncestorWithClass(this,PageListTag.class);

		//判断是否为paging:pageList标签
		if(listTag == null || !(listTag instanceof PageListTag) || !listTag.isPaging()){
		   System.out.println("没有发现paging:pageLink的父标签paging:page,请检查paging:page是否是paging:pageLink的直接父节点");
		   return SKIP_BODY;
		}
		  //从分页标签获取相关信息
		size = listTag.size;
		count = listTag.count;
		// Numbered page links need the total page count, so they are switched off when the list
		// tag does not count.
		if(!count) hasPageNo = false;

		pageNo = listTag.pageNo;
		pageNum = listTag.pageNum;
		// The number window never lists more pages than exist, for this request only: the attribute
		// value is put back below.
		int pagesSet = pages;
		if(pages > pageNum) pages = pageNum;

		pageName = listTag.pageName;
		row = listTag.row;
		// init uses pageName, so it has to run after pageName is copied from the list tag above.
		this.init(); //初始化相关信息

		//防止页码越界,当分页标签的count=true时才判断
		if(pageNo <= pageNum || !count){
   		    try{
			   JspWriter out = pageContext.getOut();
			   out.println("\r\n<span class=\"general\">");
			   out.println(this.getPagingLine());	//获取翻页连接行
			   out.println("</span>");
   		    }catch(IOException e){}
		}
		pages = pagesSet;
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
	    hasText = true;
		hasPageNo = true;
		mode = "text";
		pages = 5;
	 }

	//------------------------------ GET/SET 函数 --------------------------
	// 属性定义：hasText hasPageNo mode pages hasGo baseURL

	public boolean getHasText(){
		return hasText;
	}

	public boolean getHasPageNo(){
		return hasPageNo;
	}

	public String getMode(){
		return mode;
	}

	public int getPages(){
		return pages;
	}

	public boolean getHasGo(){
		return hasGo;
	}

	public String getBaseURL(){
		return baseURL;
	}

	public void setHasText(boolean hasText){
		this.hasText = hasText;
	}

	public void setHasPageNo(boolean hasPageNo){
		this.hasPageNo = hasPageNo;
	}

	/**
	 * 设置显示方式<br>
	 * 1=文本模式 2=图象模式
	 */
	public void setMode(String mode){
		// Null, or any value other than text or image after trimming and lowercasing, falls back
		// to text; for example " IMAGE " selects image mode.
		if (mode == null) mode = "text";
		mode = mode.trim().toLowerCase();
		if (! ("text".equals(mode)||"image".equals(mode)))
			mode = "text";
		if("text".equals(mode))
			_mode = MODE_TEXT;
		if("image".equals(mode))
			_mode = MODE_IMAGE;
		this.mode = mode;
	}

	/**
	* 设置显示的页码数量
	*/
	public void setPages(int pages){
		this.pages = pages;
	}

	/**
	* 设置是否显示输入框;
	*/
	public void setHasGo(boolean hasGo){
		this.hasGo = hasGo;
	}

	/**
	* 设置超链接URL;
	*/
	public void setBaseURL(String baseURL){
		this.baseURL = baseURL;
	}

	/**
	 * 初始化相关信息
	 */
	private void init(){
		String _baseURL = baseURL;
		// Only the next assignment depends on this null check. The query string of the other
		// parameters is fetched and appended whether or not baseURL was set.
		if(baseURL == null)
		   _baseURL = QueryStringUtil.getURL(pageContext);
		   queryStr = QueryStringUtil.getQueryString(pageContext,pageName);
		   if(queryStr != null && queryStr.trim().length() > 0)
		   _baseURL += (((_baseURL.indexOf("?") > 0)?"&":"?") + queryStr);

		   url = _baseURL;
	}

	/**
	 * 取得上一页，下一页，前n页，后n页等信息对应的字符串
	 * 在hasText=false，hasPageNo=false且hasGo=false时，返回空字符串
	 */
	private String getPagingLine(){
		// Parts go in this order: first/previous, page numbers, next/last, input box. Each writer
		// adds its own &nbsp; separator when rc is not empty, and the final trim drops leading and
		// trailing whitespace.
		StringBuffer rc = new StringBuffer();
		if (hasText)
			this.getTextPrefix(rc);

		if (hasPageNo)
			this.getPageNo(rc);

		if (hasText)
			this.getTextSuffix(rc);

		if(this.hasGo)
			this.getGo(rc);

		return rc.toString().trim();
	}

	/**
	 * 取得首页/上一页
	 */
	private void getTextPrefix(StringBuffer rc){
		// On page 1 the first and previous entries are rendered as disabled text or images instead
		// of links.
		if(this.pageNo > 1){ //显示首页/上一页
			String href = pageHref((this.pageNo - 1)+"");
			if(_mode == MODE_TEXT){
				rc.append("<a href=\"" + pageHref("1") + "\">首页</a>");
				rc.append("&nbsp;");
				rc.append("<a href=\"" + href + "\">上一页</a>");
			}else if(_mode == MODE_IMAGE){
				rc.append("<a href=\"" + pageHref("1") + "\"><img src=\"" + this.imgPath + "top_arrow.gif\" class=\"pagingimg\" alt=\"首页\"></a>");
				rc.append("&nbsp;");
			    rc.append("<a href=\"" + href + "\"><img src=\"" + this.imgPath + "prev_arrow.gif\" class=\"pagingimg\" alt=\"上一页\"></a>");
			}
        }else{
			if(this._mode == MODE_TEXT){
				rc.append("<font class=\"invalid\">首页</font>");
				rc.append("&nbsp;");
				rc.append("<font class=\"invalid\">上一页</font>");
			}else if(_mode == MODE_IMAGE){
			    rc.append("<img src=\"" + this.imgPath + "top_arrow.gif\" class=\"pagingimg\" alt=\"当前页\">");
				rc.append("&nbsp;");
			    rc.append("<img src=\"" + this.imgPath + "prev_arrow_dis.gif\" class=\"pagingimg\" alt=\"当前页\">");
			}
        }
	}

	/**
	 * 取得页码部分：前n页、页码、后n页
	 */
	private void getPageNo(StringBuffer rc){
		//每一行页码开始前都要计算相应的页码范围
		if(!this.count) return ; //还未计算总页数时不显示页数
		this.getNewZone(); //计算新的页码范围
		//显示前n页
		this.getPageNoPrefix(rc);
		//显示页码
		this.getPageNoMiddle(rc);
		//显示后n页
		this.getPageNoSuffix(rc);
    }
	/**
	 * 取得下一页/末页
	 */
	private void getTextSuffix(StringBuffer rc){
		if(rc.length() > 0) rc.append("&nbsp;");
		// On the last page, next and last are disabled. The last-page link is produced only when
		// count is on, since pageNum is otherwise not a known total.
		if(this.pageNo < this.pageNum){ //显示下一页/末页
			String href = pageHref((this.pageNo + 1)+"");
			if(_mode == MODE_TEXT){
				rc.append("<a href=\"" + href + "\">下一页</a>");
				rc.append("&nbsp;");
				if(this.count)
				   rc.append("<a href=\"" + pageHref(this.pageNum+"") + "\">末页</a>");

			}else if(_mode == MODE_IMAGE){
				rc.append("<a href=\"" + href + "\"><img src=\"" + this.imgPath + "next_arrow.gif\" class=\"pagingimg\" alt=\"下一页\"></a>");
				rc.append("&nbsp;");
				if(this.count)
				   rc.append("<a href=\"" + pageHref(this.pageNum+"") + "\"><img src=\"" + this.imgPath + "bottom_arrow.gif\" class=\"pagingimg\" alt=\"末页\"></a>");
			}
        }else{
			if(this._mode == MODE_TEXT){
				rc.append("<font class=\"invalid\">下一页</font>");
				if(this.count){
					rc.append("&nbsp;");
					rc.append("<font class=\"invalid\">末页</font>");
				}
			}else if(_mode == MODE_IMAGE){
			    rc.append("<img src=\"" + this.imgPath + "next_arrow_dis.gif\" class=\"pagingimg\" alt=\"当前页\">");
				rc.append("&nbsp;");
			    rc.append("<img src=\"" + this.imgPath + "bottom_arrow.gif\" class=\"pagingimg\" alt=\"当前页\">");
			}
        }
	}

	/**
	 * 取得跳转输入框(_leaf_topage)及跳转图片
	 * 当pageNo = pageNum时，默认值为1
	 */
	private void getGo(StringBuffer rc){
		//显示跳转框
		if(rc.length() > 0) rc.append("&nbsp;");
		rc.append("\r\n");
		// The box is prefilled with the next page, or with 1 on the last page or when there is at
		// most one page. For example, page 3 of 5 gives 4 and page 5 of 5 gives 1.
		int defaultValue = this.pageNo+1 ;
		if(defaultValue == this.pageNum + 1)defaultValue = 1;
		if(this.pageNum <= 1) defaultValue = 1;

		String param = "";
		if(queryStr != null && queryStr.trim().length() != 0){
			param += ("&" + queryStr);
		}

		rc.append("<input type=\"text\" name=\"_leaf_topage\" value=\"" + defaultValue + "\" maxlength=\"5\"");
		rc.append("\ttitle=\"支持回车操作\" size=\"4\"");
		rc.append(" class=\"pagingtext\">");
		//图片跳转
		rc.append("&nbsp;<img src=\"" + this.imgPath + "go-2.gif\" class=\"pagingimg\" alt=\"\"");
		rc.append(" onMouseOver=\"this.alt='跳至第'+document.all('_leaf_topage').value+'页'\"");
		rc.append(" onClick=\"javascript:return leaf();\"/>\r\n");

		rc.append("<script language=\"javascript\">\r\n");
		rc.append("<!--\r\n");
		rc.append(" var obj4keydown = objIsNull (\"_leaf_topage\")[0] ;");
		rc.append(" obj4keydown.onkeydown = keyDown4Leaf ;\r\n");
		// Without counting, Integer.MAX_VALUE is passed as the highest page. The string arguments
		// go through escapeScript because they sit inside double-quoted script literals.
		rc.append(" setLeafEnvironment (\"" + escapeScript(this.pageName) + "\" ," + defaultValue + " ,\"_leaf_topage\" ," + (this.count?this.pageNum:Integer.MAX_VALUE) + " ,\"" + escapeScript(param) + "\") ;\r\n");
		rc.append("//-->\r\n");
		rc.append("</script>\r\n");
	}

	/**
	 * 取得新的页码范围,在每次请求都进行该计算
	 */
	private int[] getNewZone(){
		//初始化特殊情况
		this.pref = pages / 2;   //前部分个数
		this.suf = pages / 2 - 1;//后部分个数
		if(pages % 2 != 0){//奇数时
			suf = pref;
		}

		//如果pageNo后边不足suf个页码,则将pref增加相应的个数，放在前面
		int offset = this.pageNum - this.pageNo ;
		offset = this.suf - offset;
		if(offset > 0) this.pref += offset;

		//pageNo前面页码尽量凑pref个，不足时
        // 则后面多增加相应的页码个数以凑齐pages个页码范围
		for(int i = pref;i > 0;i --){
			this.nextPageNo = this.pageNo - i;
			// Each step that would fall below page 1 takes one off pref. Example: pages 10,
			// pageNum 20, pageNo 5 starts with pref 5, reaches page 0 once and is left with pref
			// 4. suf is then recomputed as 10 - 4 - 1 = 5, showing pages 1 to 4 before and 6 to 10
			// after.
			if(nextPageNo < 1){//不够前pref个页码时
				pref --;
			}else if (nextPageNo == 0){
				break;
			}
		}
		//重新计算新的suf,使上述修改的pref在新suf处得到体现
		suf = pages - pref - 1;

		//pageNo后面页码尽量凑suf个，不足时截止
		for(int i = 1;i <= suf;i ++){
			this.nextPageNo = this.pageNo + i;
			if(nextPageNo > this.pageNum){//不够后边suf个页码时
				suf = i;
				break;
			}
		}

		//范围: zone[0]=前n页链接页码, zone[1]=前n页个数,
		//      zone[2]=后n页链接页码, zone[3]=后n页个数
		int[] zone = new int[4];
		// zone[2] starts at pageNum + 1, which getPageNoSuffix treats as no "next n pages" target.
		// zone[0] stays 0 unless set below, which getPageNoPrefix treats as no "previous n pages"
		// target.
		zone[2] = this.pageNum + 1;
		this.newZone = zone;

		//--------------------------------------------------
		//前n页/后n页的跳转个数
		int halfPref = pages / 2;   //前部分个数
		int halfSuf = pages / 2 - 1;//后部分个数
		if(pages % 2 != 0){//奇数时
			halfSuf = halfPref;
		}
		// zone[1] becomes min(pages, firstShown - 1), and zone[0] steps back min(zone[1], halfSuf)
		// pages from the first shown page. Continuing pages 10, pageNum 20, pageNo 5 with pref 4:
		// the first shown page is 1, so both stay 0.
		int no = this.pageNo - this.pref;	//显示的第一个页码
		for(int i=1;i<=pages&&i+1<=no;i++){//只要no-i大于等于1就进行该操作
			zone[1] = i;
		}

		for(int i = 1;i <= zone[1]&&i<=halfSuf;i++){
			zone[0] = no - i;
		}
		// zone[3] becomes min(pages, pageNum - lastShown), and zone[2] steps forward min(zone[3],
		// halfPref) pages. In the example the last shown page is 10, so zone[3] is 10 and zone[2]
		// is 10 + 5 = 15.
		no = this.pageNo + this.suf;//显示的最后一个页码
		for(int i=1;i<=pages&&no+i<=this.pageNum;i++){//只要no+i小于等于pageNum就进行该操作
			zone[3] = i ;
		}

		for(int i = 1;i<=zone[3]&&i<=halfPref;i++){
			zone[2] = no +i ;
		}
		//返回页码生成页码范围
		return zone;
	}

	/**
	 * 取得页码串的前面部分，如： [前3页]
	 */
	private void getPageNoPrefix(StringBuffer rc){
		//newZone[0] >= 1时添加前n页链接，否则显示前0页
		if(rc.length() > 0) rc.append("&nbsp;");
        // On page 1 no earlier pages exist, so the disabled "previous 0 pages" placeholder is
        // shown whatever newZone holds.
        if(this.pageNo > 1){ //显示前n页
			if(_mode == MODE_TEXT){
				if(this.newZone[0] >= 1)
			    	rc.append("<a href=\"" + pageHref(this.newZone[0] + "") + "\">前" + this.newZone[1] + "页</a>");
				else
					rc.append("<font class=\"invalid\">前0页</font>");
			}else if(_mode == MODE_IMAGE){
				if(this.newZone[0] >= 1){
			        //显示前n页
  				    rc.append("<a href=\"" + pageHref(this.newZone[0] + "") + "\"><img src=\"" + this.imgPath + "prev_set.gif\" class=\"pagingimg\" alt=\"前" + this.newZone[1] + "页\"/></a>");
				}else
					rc.append("<img src=\"" + this.imgPath + "prev_set_dis.gif\" class=\"pagingimg\" alt=\"前0页\"/>");
			}
		}else{//不需要显示
			if(_mode == MODE_TEXT){
				rc.append("<font class=\"invalid\">前0页</font>");
			}else if(_mode == MODE_IMAGE){
				rc.append("<img src=\"" + this.imgPath + "prev_set_dis.gif\" class=\"pagingimg\" alt=\"前0页\"/>");
			}
		}
	}

	/**
	 * 取得页码串的中间部分，如：1 2 [3] 4
	 *
	 */
	private void getPageNoMiddle(StringBuffer rc){
		//添加数字页码
		for(int i = pref;i > 0;i --){
			// pref links come before and suf links after the current page, which is shown
			// highlighted and without a link.
			this.nextPageNo = this.pageNo - i;
			rc.append("&nbsp;<a href=\"" + pageHref(this.nextPageNo+"") + "\"><b>" + this.nextPageNo + "</b></a>");
		}
		//添加当前页
		rc.append("&nbsp;<font class=\"heightlight\"><b>" + this.pageNo + "</b></font>");
       //添加数字页码
		for(int i = 1;i <= suf;i ++){
			this.nextPageNo = this.pageNo + i;
			rc.append("&nbsp;<a href=\"" + pageHref(this.nextPageNo+"") + "\"><b>" + this.nextPageNo + "</b></a>");
		}
    }
	/**
	 * 取得页码串的后面部分，如： [后2页]
	 */
	private void getPageNoSuffix(StringBuffer rc){
		if(rc.length() > 0) rc.append("&nbsp;");
		//newZone[2] <= pageNum时添加后n页链接，否则显示后0页
		if(this.pageNo < this.pageNum){ //显示后n页
            if(_mode == MODE_TEXT){
				if(this.newZone[2] <= this.pageNum)
			    	rc.append("<a href=\"" + pageHref(this.newZone[2] + "") + "\">后" + this.newZone[3] + "页</a>");
				else
					rc.append("<font class=\"invalid\">后0页</font>");
			}else if(_mode == MODE_IMAGE){
				if(this.newZone[2] <= this.pageNum)
			        //显示后n页
			        rc.append("<a href=\"" + pageHref(this.newZone[2] + "") + "\"><img src=\"" + this.imgPath + "next_set.gif\" class=\"pagingimg\" alt=\"后" + this.newZone[3] + "页\"></a>");
				else
					rc.append("<img src=\"" + this.imgPath + "next_set_dis.gif\" class=\"pagingimg\" alt=\"后0页\">");
		   }
		}else{//显示(后0页)
			if(_mode == MODE_TEXT)
				rc.append("<font class=\"invalid\">后0页</font>");
			else if(_mode == MODE_IMAGE)
				rc.append("<img src=\"" + this.imgPath + "next_set_dis.gif\" class=\"pagingimg\" alt=\"后0页\">");
		}
	}

	/**
	 * 取得指定页码的链接地址(已做HTML属性编码)
	 */
	private String pageHref(String value){
		// The link comes from QueryStringUtil.getURL with the URL built by init, pageName and
		// value. It is then HTML-escaped for & < > " and ' so it fits inside a double-quoted href.
		// String.valueOf turns a null result into the text "null".
		String s = String.valueOf(QueryStringUtil.getURL(this.url,this.pageName,value));
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0;i < s.length();i ++){
			char c = s.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 对脚本字符串常量中的内容进行编码
	 */
	private static String escapeScript(String value){
		// Backslashes and quotes are escaped for a quoted script literal. Angle brackets become
		// hex escapes, so a value cannot end the enclosing script element. CR and LF become
		// escapes, keeping the literal on one line.
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0;i < s.length();i ++){
			char c = s.charAt(i);
			switch(c){
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '<': sb.append("\\x3c"); break;
				case '>': sb.append("\\x3e"); break;
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 取得某页属于第n行
	 */
	private int getLineNo(int pageNo){
		int lineNo = this.pageNum / this.pages;	//总行数
		//加上不足pages个页码的最后一行
		if(this.pageNum % this.pages != 0) lineNo ++;
		for(int i=0;i<lineNo;i++){
			if(pageNo > (this.pages*i) && pageNo <= (this.pages * (i+1))) return (i+1);
		}
		throw new RuntimeException("页码处于无效区域!");
	}
}
