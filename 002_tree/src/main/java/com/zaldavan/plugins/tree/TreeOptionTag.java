/*
 * Writes one option of an HTML select into the buffer of the enclosing TreeNodeTag each time the
 * node body is rendered, so the select lists the nodes in walk order. A page-scope counter per
 * select name makes the first option also open the select tag, and TreeNodeTag.doEndTag closes it
 * when divTag is false. Options outside the licence list are shown grayed with value "-1", and the
 * selected state comes from the request parameter in refresh mode or from the history collection
 * otherwise. The parent must use static mode with divTag and hasIcon both false, or a
 * RuntimeException is thrown.
 */
package com.zaldavan.plugins.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class TreeOptionTag extends TagSupport {
    protected String name;
    protected Object value;
    protected String text;
    protected boolean multiple = false;
    protected String mode = TreeWindowTag.MODE_RETURN;
    protected Collection history = new ArrayList();
    protected Vector licence=null;
    protected String style=null;
    private String width = null;
    private String size = "5";
    protected String onchange=null;

    private int index=0;

    public TreeOptionTag() {
    }

    public int doStartTag() throws JspException {
        TreeNodeTag parentTag = getParent() instanceof TreeNodeTag ? (TreeNodeTag)getParent() : null;
        // Only a direct TreeNodeTag parent is accepted; anything else prints a message and skips
        // the body.
        if(parentTag == null || !(parentTag instanceof TreeNodeTag)) {
        	System.out.println("没有发现tree:option的父标签tree:node,请检查tree:node是否是tree:option的直接父节点");
        	return SKIP_BODY;
        }
        if(parentTag.divTag || parentTag.hasIcon) {
        	throw new RuntimeException("tree:option需要显示强制TreeNodeTag.divTag=false ;TreeNodeTag.hasIcon=false");
        }

        if (parentTag.mode.equals("dynamic")) {
            throw new RuntimeException("tree:option仅支持一次性加载,动态加载可以用tree:window.text替换");
        }

        // The index lives in page scope because release resets the field; the first option for a
        // name gets 0, and each later one the previous value plus 1.
        Object obji = pageContext.getAttribute("_tree_option_index_"+name,PageContext.PAGE_SCOPE);
        if(obji==null) {
        	index = 0;
        	pageContext.setAttribute("_tree_option_index_"+name,new Integer(index),PageContext.PAGE_SCOPE);
        }
        else  {
        	index = ((Number)obji).intValue()+1;
        	pageContext.setAttribute("_tree_option_index_"+name,new Integer(index),PageContext.PAGE_SCOPE);
        }

        boolean _licence = false;
        // A null licence allows every value, and the root is always allowed.
        if(licence==null||licence.contains(value)||parentTag.isRoot) {
            _licence = true;
        }

        if(!_licence||parentTag.isRoot) {
            // The root and any disallowed option both submit "-1".
            value = "-1";
        }
        // Multiple selection always uses MODE_RETURN, whatever mode was set.
        if(multiple) mode = TreeWindowTag.MODE_RETURN;

        StringBuffer sb = parentTag.sb;
        try {
        	//option 的头部是select,只添加一次
        	if (index==0) {
        		String _onchange = onchange;
        		if (_onchange==null) {
        	        // With name "dept", mode m and single selection, the default handler is
        	        // goto('dept' ,'m' ,false);.
        	        _onchange = "goto('"+name+"' ,'"+mode+"' ,"+multiple+");";
        		}
        		//往souce里append数据
	            sb.append("<select " +
							"name=\"" + name + "\"" +
							(multiple ? " multiple size=\"" + size + "\"" : "") +
							" onclick=\"backIndex(this.selectedIndex);\"" +
		                    " onchange=\"javascript:" + _onchange + "\"" +
							" style=\"" + "font:12px;" +
							(width != null ? "width:" + width : "") +
							"\"" +
		                    ">");
        	}

        	String _value = null;
        	//refresh模式下从请求参数取当前选中的值
        	if (TreeWindowTag.MODE_REFRESH.equals(mode)) {
        		// In refresh mode the option whose value string equals this request parameter is
        		// selected, and history is ignored.
        		_value = pageContext.getRequest().getParameter(name);
        	}
	       // The first element of getNodeSkin is put in front of the escaped text of non-root
	       // options; the root shows rootText as it stands.
	       String[] skin = TreeFrameworkUtil.getNodeSkin(parentTag);
           // _text keeps the text from before the prefix is added, and the show attribute carries
           // it.
           String _text = text;
           if (parentTag.isRoot&&parentTag.rootText!=null) text = parentTag.rootText;//根节点使用rootText
           else text  = skin[0] + escapeHtml(text);                                   //其余菜单的text统一前带图标
			// In a multiple select the root gets no option.
			if(parentTag.isRoot&&multiple) return EVAL_BODY_INCLUDE;

            String selected = "";
            if(_licence) {
        	   if(_value!=null) {
        		   if(_value.equals(value+"")) selected = " selected";
        	   }
        	   else {
        		   // For the root, value is already "-1" at this point, so history is matched
        		   // against "-1".
        		   if(history.contains(value)) selected = " selected";
        	   }
            }
            //输出option
            sb.append("\n<option value=\"" + escapeHtml(String.valueOf(value)) + "\" show=\"" + escapeHtml(_text) + "\""+
            		  (!_licence?" state=\"30\" style=\"color:#CCCCCC\"":"") +
            		  selected
            		  + ">" + text + "</option>");

        } catch (Exception e) {e.printStackTrace();}
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    /**
     * Escapes the five characters that matter in HTML text and attributes, so a<"b" becomes
     * a&lt;&quot;b&quot;. Null stays null.
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    /**
     * Clears the attributes between uses; the page-scope index for the name is kept, so later
     * options continue the same select.
     */
    public void release() {
        name = "";
        value = "";
        text = "";
        multiple = false;
        history = new ArrayList();
        licence = null;
        style = null;
        width = null;
        size = "5";
        onchange = null;
        index=0;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public boolean getMultiple() {
        return multiple;
    }

    public String getMode() {
        return mode;
    }

    public Collection getHistory() {
        return history;
    }

    public Vector getLicence() {
        return licence;
    }

    public String getStyle() {
        return style;
    }

    public String getOnchange() {
        return onchange;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setMode(String mode) {
    	// Anything other than MODE_REFRESH or MODE_RETURN, including null, becomes MODE_RETURN.
    	if(mode==null) mode=TreeWindowTag.MODE_RETURN;
    	if( !mode.equals(TreeWindowTag.MODE_REFRESH)&&
    	    !mode.equals(TreeWindowTag.MODE_RETURN)) mode=TreeWindowTag.MODE_RETURN;
        this.mode = mode;
    }

    public void setHistory(Collection history) {
        // A null collection keeps the current one, which is an empty list after release.
        if(history==null) return;
        this.history = history;
    }

    public void setLicence(Vector licence) {
        this.licence = licence;
    }

    public void setStyle(String style) {
    	if (style==null||style.trim().length()==0) return;
    	// The style string is split on ':', '=' and ';', so "width:120px;size=8" sets width to
    	// 120px and size to 8; the full string is still stored.
    	StringTokenizer st = new StringTokenizer(style,":=;");
    	while (st.hasMoreTokens()) {
    		String tmp = st.nextToken();
    		if(tmp.equals("width")) width = st.nextToken();
    		else if (tmp.equals("size")) size = st.nextToken();
    	}
    	this.style = style;
    }

    public void setOnchange(String onchange) {
    	if (onchange==null) return;
    	// Double quotes are rejected because the handler is written inside a double-quoted
    	// onchange attribute.
    	if (onchange.indexOf("\"")>=0) throw new RuntimeException("函数{"+onchange+"}的字符参数,使用了[\"],请改用[']");
        this.onchange=onchange;
    }
}
