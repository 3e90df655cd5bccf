/*
 * Renders a JSP form control for choosing values from a tree, plus a button that opens an explorer
 * page through the client-side getBrowser function. The control is either a read-only text box
 * with a hidden value input, or a multi-select list. Setters normalize attributes first: type also
 * picks the selection kind, and style and feature are split into width, size and dimensions.
 * doStartTag numbers each tag on the page and writes the CSS and script includes only for the
 * first one. It stores key and licence in the session under names ending in valueId, builds the
 * explorer query string and emits the markup; release resets most fields for reuse.
 */
package com.zaldavan.plugins.tree;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class TreeWindowTag extends TagSupport {
	//explorer参数
	protected String explorer ="/plugins/tree/jsp/explorer.jsp";
	/**
	 * Key to display-text pairs, used only when historyV is not set; setHistory ignores null.
	 */
	protected Hashtable history = new Hashtable();
	/**
	 * Flat list of alternating key and display value; when set it takes precedence over history.
	 */
	protected Vector historyV = null;
	protected Vector licence = null;//按valueId存入session
	protected String provider ="";
	protected String loadMode ="static";
	protected boolean rtChildCount = false;
	protected boolean leafOnly = false;
	/**
	 * Sent to the explorer only when greater than 0, so -1 means no depth limit is passed.
	 */
	protected int maxDeep = -1;
	protected String leafIcon = null;
	//按valueId存入session的HashTable, 为空时从session中移除
	protected Hashtable key = null;
		
	//页面元素
	protected String type = TYPE_TEXT;
	/**
	 * Selection kind sent as the type parameter: setType keeps it "radio" for text and "checkbox"
	 * for list.
	 */
	private String _type = "radio";
	protected String textId = null;
	protected String valueId = null;
	protected String mode = MODE_RETURN;
	protected boolean readonly = false;
	protected String style = "width:250;size:4";
	/**
	 * Parsed from the width in style; the span is written 1 narrower and the select 3 wider.
	 */
	private int swidth = 250;
	private String size = "4";
	protected String feature = "width:500;height:460";
	/**
	 * Taken from feature and passed unquoted to getBrowser, so they must be numeric text.
	 */
	private String fwidth = "500",height="460";
	protected String script = SCRIPT_PRO;  //std, pro
	protected String onchange = null;
	
	//内部变量
	private int index = 0;
	//不要释放的变量
	protected static String TYPE_TEXT = "text";
	protected static String TYPE_LIST = "list";
	protected static String MODE_RETURN = "return";
	protected static String MODE_REFRESH = "refresh";
	protected static String SCRIPT_STD = "std";
	protected static String SCRIPT_PRO = "pro";
	
	public int doStartTag() throws JspException {
		// Forces std on every render, overriding any value given through setScript.
		script = SCRIPT_STD;	//先写死 std
		//标记页面元素
		Object ret = pageContext.getAttribute("_tree_win_index", PageContext.PAGE_SCOPE);
		if(ret == null){
			index = 0;
			pageContext.setAttribute("_tree_win_index", new Integer(index), PageContext.PAGE_SCOPE);
		}else{
			index = ((Number)ret).intValue();
			index++;
			pageContext.setAttribute("_tree_win_index", new Integer(index), PageContext.PAGE_SCOPE);
		}

		// onchange is only written on the list's select, so for text type or when unset it becomes
		// empty.
		if(this.onchange == null || this.type.equals(this.TYPE_TEXT)){
			this.onchange = "";
		}
		
		try {
			JspWriter out = this.pageContext.getOut();
			
			if(index == 0){
				out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"/plugins/tree/skins/default/styles/tree.css\"/>");
				out.println("\r\n<script language=\"javascript\" src=\"/plugins/tree/script/general.js\"></script>");
				out.println("<script language=\"javascript\" src=\"/plugins/tree/script/form.js\"></script>");
				out.println("<script language=\"javascript\" src=\"/plugins/tree/script/remover.js\"></script>");
				out.println("<script language=\"javascript\" src=\"/plugins/tree/script/browser.js\"></script>\r\n");
			}

			// Session values are keyed by valueId so the explorer page can find them; an empty or
			// null key removes any stale entry, but licence is removed only when null.
			if(key == null || key.size() == 0){
				pageContext.removeAttribute("_tree_win_key_" + valueId, PageContext.SESSION_SCOPE);
			}else{
				pageContext.setAttribute("_tree_win_key_" + valueId, key, PageContext.SESSION_SCOPE);
			}
			if(this.licence == null){
				pageContext.removeAttribute("_tree_win_licence_" + valueId, PageContext.SESSION_SCOPE);
			}else{
				pageContext.setAttribute("_tree_win_licence_" + valueId, licence, PageContext.SESSION_SCOPE);
			}

			String _text = null, _value = null;
			// Refresh mode forces text type and shows the textId and valueId request parameters,
			// which are escaped before output.
			if(MODE_REFRESH.equals(mode)){
				type = TYPE_TEXT;
				_type = "radio";
				_text = pageContext.getRequest().getParameter(textId);
				_value = pageContext.getRequest().getParameter(valueId);
			}
			
			StringBuffer params = new StringBuffer(); 
			
			// Example: valueId "dept", provider "p", maxDeep 3 gives
			// "?valueId=dept&provider=p&maxDeep=3"; provider defaults to "", so "&provider=" is
			// still appended.
			params.append("?valueId=").append(valueId);
			if(provider != null){
				params.append("&provider=").append(provider);
			}
			if(loadMode.equals("dynamic")){
				params.append("&loadMode=").append(loadMode);
			}
			if(leafOnly){
				params.append("&leafOnly=").append(leafOnly);
			}
			if(leafIcon != null){
				params.append("&leafIcon=").append(leafIcon);
			}
			if(rtChildCount){
				params.append("&rtChildCount=").append(rtChildCount);
			}
			if(maxDeep > 0){
				params.append("&maxDeep=").append(maxDeep);
			}
			// Only list type sends a type parameter, which is then "checkbox".
			if(!"text".equals(type)){
				params.append("&type=").append(_type);
			}

			Enumeration keys = history.keys();
			Object objKey = "", objValue = "";
			boolean shouldInit = false;
			// Builds a temporary pair list from history; shouldInit clears it again at the end so
			// the next render rebuilds it.
			if(historyV == null){
				historyV = new Vector();
				while(keys.hasMoreElements()){
					objKey = keys.nextElement();
					objValue = history.get(objKey);
					historyV.add(objKey);
					historyV.add(objValue);
				}
				shouldInit = true;
			}
			int hlen = historyV.size();

			if(type.equals(this.TYPE_TEXT)){
				// Only the last pair survives the loop, so the text box shows a single entry; with
				// no history both values stay "".
				for(int i = 0; i < hlen; i++){
					objKey = historyV.get(i);
					objValue = historyV.get(++i);
				}
				// Request values are escaped, but history values are written as given.
				out.print("<input type=\"text\" name=\""+textId+"\" value=\""+(_text != null ? escapeHtml(_text) : objValue)+"\" class=\"treetext\" style=\"width:"+swidth+"\" readonly>");
				out.print("<input type=\"hidden\" name=\""+valueId+"\" value=\""+(_value!=null ? escapeHtml(_value) : objKey)+"\">");
			}else{
				out.println("<span class=\"treespan\" style=\"width:"+(swidth-1)+"\">");
				// The select shares the valueId name, so the submitted values come from the chosen
				// options.
				out.println("<select name=\""+valueId+"\" size=\""+size+"\" multiple class=\"treeselectinnerspan\" style=\"width:"+(swidth+3)+"\" onchange=\""+onchange+"\" onblur=\"cancel('"+valueId+"')\">");
				
				for(int i = 0; i < hlen; i++){
					objKey = historyV.get(i);
					objValue = historyV.get(++i);
					out.println("\t<option value=\""+objKey+"\" state=\"11\">"+objValue+"</option>");
				}
				
				out.println("</select>");
				out.print("</span>");
			}
			
			// Disabled when readonly; otherwise passes the full explorer URL, type, field ids,
			// mode, script and window size to getBrowser.
			out.print("<input type=\"button\" name=\"_tree_win_btn\" value=\" … \" class=\"treebtn\""+(readonly?" disabled":"")
				 +" onClick=\"getBrowser('"+explorer+params.toString()+"' ,'"+type+"' ,'"+textId+"' ,'"+valueId+"' ,'"+mode+"' ,'"+script+"' ,"+fwidth+" ,"+height+");\">");
			// Hidden companion select named valueId plus "Buffer".
			out.println("<select name=\""+valueId+"Buffer"+"\" multiple style=\"display:none\"></select>");
				
			if(shouldInit) historyV = null;
		} catch (Exception e) {
			// Errors are only printed, so any markup already written stays on the page and the tag
			// still returns normally.
			e.printStackTrace();
		}
		return SKIP_BODY;
	}
	
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}
	
	/**
	 * _type, swidth, size, fwidth and height are not reset and keep their last parsed values.
	 */
	public void release() {
		explorer ="/plugins/tree/jsp/explorer.jsp";
		provider =null;
		// An empty table is handled like null by doStartTag, so the session key is removed.
		key = new Hashtable();
		history = new Hashtable();
		historyV = null;
		licence = null;
		loadMode ="static";
		rtChildCount = false;
		leafOnly = false;
		maxDeep = -1;
		leafIcon = null;
		type = TYPE_TEXT;
		textId = null;
		valueId = null;
		mode = MODE_RETURN;

		index = 0;
		readonly = false;
		style = "width:253;size:4";
		feature = "width:640;height:460";
		script = SCRIPT_STD;
		onchange = null;
	}
	
	//转义写入HTML属性的请求参数
	private static String escapeHtml(String s){
		if(s == null){
			return null;
		}
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	public String getExplorer(){ return explorer;}
	public String getProvider(){ return provider;}
	public Hashtable getKey(){ return key;}
	public Hashtable getHistory(){ return history;}
	public Vector getHistoryV(){ return historyV;}
	public Vector getLicence(){ return licence;}
	public String getLoadMode(){ return loadMode;}
	public boolean isRtChildCount(){ return rtChildCount;}
	public boolean getLeafOnly(){ return leafOnly;}
	public int getMaxDeep(){ return maxDeep;}
	public String getLeafIcon(){ return leafIcon;}
	public String getType(){ return type;}
	public String getTextId(){ return textId;}
	public String getValueId(){ return valueId;}
	public String getMode(){ return mode;}
	public boolean getReadonly(){ return readonly;}
	public String getStyle(){ return style;}
	public String getFeature(){ return feature;}
	public String getScript(){ return script;}
	public String getOnchange(){ return onchange;}
	
	public void setExplorer(String explorer){
		// A blank value keeps the current explorer path.
		if(explorer == null || explorer.trim().length() == 0){
			return;
		}

		this.explorer = explorer;
	}
	public void setProvider(String provider){ this.provider = provider;}
	public void setKey(Hashtable key){ this.key = key;}
	public void setHistory(Hashtable history){
		if(history == null){
			return;
		}
		
		this.history = history;
	}
	public void setHistoryV(Vector historyV){ this.historyV = historyV;}
	public void setLicence(Vector licence){ this.licence = licence;}
	public void setLoadMode(String loadMode){ this.loadMode = loadMode;}
	public void setRtChildCount(boolean rtChildCount){ this.rtChildCount = rtChildCount;}
	public void setLeafOnly(boolean leafOnly){ this.leafOnly = leafOnly;}
	public void setMaxDeep(int maxDeep){ this.maxDeep = maxDeep;}
	public void setLeafIcon(String leafIcon){ this.leafIcon = leafIcon;}
	/**
	 * Null or any value other than text or list becomes text.
	 */
	public void setType(String type){
		if(type == null){
			type = TYPE_TEXT;
		}
		if(!TYPE_TEXT.equals(type) && !TYPE_LIST.equals(type)){
			type = TYPE_TEXT;
		}

		if(TYPE_TEXT.equals(type)){
			_type = "radio";
		}
		if(TYPE_LIST.equals(type)){
			_type = "checkbox";
		}
		this.type = type;
	}
	public void setTextId(String textId){ this.textId = textId;}
	public void setValueId(String valueId){ this.valueId = valueId;}
	public void setMode(String mode){
		if(mode == null){
			mode = MODE_RETURN;
		}
		// Any value other than refresh or return falls back to return.
		if(!mode.equals(MODE_REFRESH) && !mode.equals(MODE_RETURN)){
			mode = MODE_RETURN;
		}

		this.mode = mode;
	}
	public void setReadonly(boolean readonly){ this.readonly = readonly;}
	public void setStyle(String style){
		if(style == null || style.trim().length() == 0){
			return;
		}

		// Splits on colon, equals and semicolon, so "width:300;size:6" sets swidth 300 and size
		// "6". A non-numeric width throws NumberFormatException, and a key with no value after it
		// throws NoSuchElementException.
		StringTokenizer st = new StringTokenizer(style, ":=;");
		while (st.hasMoreTokens()) {
			String tmp = st.nextToken();
			if (tmp.equals("width")) {
				swidth = Integer.parseInt(st.nextToken());
			}else if (tmp.equals("size")) {
				size = st.nextToken();
			}
		}
		
		this.style = style;
	}
	public void setFeature(String feature){
		if(feature == null || feature.trim().length() == 0){
			return;
		}

		// Same parsing as setStyle, but width and height are kept as strings without number
		// checks.
		StringTokenizer st = new StringTokenizer(feature, ":=;");
		while (st.hasMoreTokens()) {
			String tmp = st.nextToken();
			if (tmp.equals("width")) {
				fwidth = st.nextToken();
			}else if (tmp.equals("height")) {
				height = st.nextToken();
			}
		}
		
		this.feature = feature;
	}

	public void setScript(String script){
		if(script == null){
			script = SCRIPT_STD;
		}
		// Unknown values fall back to std.
		if(!script.equals(SCRIPT_STD) && !script.equals(SCRIPT_PRO)){
			script = SCRIPT_STD;
		}

		this.script = script;
	}
	
	public void setOnchange(String onchange){
		if(onchange == null){
			return;
		}
		
		// The handler is written inside a double-quoted HTML attribute, so a double quote is
		// rejected.
		if(onchange.indexOf("\"") >= 0){
			throw new RuntimeException("函数{"+onchange+"}的字符参数,使用了[\"],请改用[']");
		}
		
		this.onchange = onchange;
	}
}
