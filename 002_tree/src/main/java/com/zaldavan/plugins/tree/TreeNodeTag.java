/*
 * Renders a tree model as one block of HTML by walking it node by node, evaluating the tag body
 * once per visited node with that node placed in page scope under the tag's id. doStartTag copies
 * settings from the enclosing TreeExplorerTag, places the root and opens the outer div; each
 * doAfterBody call advances the walk and updates the counters that describe the current node's
 * position; doEndTag closes the markup, prints the buffer sb and resets state through release. In
 * static mode the walk is depth-first over the whole model using an explicit stack, while dynamic
 * mode emits only the root's direct children and keeps per-node counts in the session. Nested tags
 * read the shared buffer and position fields, so those values only describe the node whose body
 * pass is running.
 */
package com.zaldavan.plugins.tree;

import com.zaldavan.framework.model.TreeModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class TreeNodeTag extends TagSupport{

	/**
	 * 标签初始化参数变量
	 */
    //必须参数,其他定义是批量定义的,使用parent标签的参数全局性变量
    protected String id="";
    protected String type="";
    /**
     * Set to 1 by setType when the type name contains "File" after its first character; otherwise
     * it stays 2.
     */
    int field = 2;

    //可选参数,默认值
    protected boolean hasIcon = true;
    protected boolean hasLineIcon = false;
    protected String path = "";
    protected boolean divTag = true;
    
    //主体风格定义
    protected String indentStr = "&nbsp;"; //缩进,可以手工加样式
    protected String imgPath= "/plugins/tree/skins/default/images/";

    protected String leafIcon = null;
    protected String openIcon = null;
    protected String closeIcon = null;

    protected String imgPath1Level= null;
    protected String imgPath2Level= null;
    protected String imgPath3Level= null;
    protected String imgPath4Level= null;

    /**
     * 标签运行时参数变量
     */
    //最终生成的树
    StringBuffer sb = new StringBuffer();

    //初始运行时参数和通过parent父标签set进来的变量
    String provider = "";
    Vector licence = null;
    private TreeModel model = null;
    String mode = "static";
    boolean rtChildCount = true;
    boolean hasRoot = true;
    String rootText = "root";
    boolean hasLeaf = true;
    boolean leafOnly = false;
    int maxDeep = -1;

    //每个child 都当一次root,来周而复始地打印
    private Object currentNode = null;
    String nodeType = "node";

    //遍历状态
    private Stack context = new Stack();
    /**
     * One entry per depth at index deep-1, holding the sibling count at that depth, or 0 once the
     * current node there is the last child; the root level starts at 1.
     */
    ArrayList pCount = new ArrayList();
    /**
     * Ids of the ancestors of the current node, pushed when descending and popped when a level is
     * finished, so in static mode its size is deep-1.
     */
    Stack nodePath = new Stack();
    /**
     * Id of the current node from model.getChildId; it is pushed onto nodePath before the walk
     * moves to that node's first child.
     */
    Object childId = "";
    /**
     * Child count of the current node; in static mode a value of 0 makes the next doAfterBody
     * backtrack instead of descend.
     */
    int cCount = 0;
    /**
     * Depth of the current node, 1 for the root.
     */
    int deep = 1;
    /**
     * Number of siblings at the current node's level, that is, the child count of its parent.
     */
    int bCount = 1;
    /**
     * One-based position of the current node among its siblings, so cIndex == bCount marks the
     * last child.
     */
    int cIndex = 1;

    //当前节点的状态
    boolean expand = false;
    boolean visual = false;
    boolean isLeaf = false;
    /**
     * True only while the body runs for the root; doAfterBody clears it before the first child,
     * and TreeOptionTag reads it.
     */
    boolean isRoot = true;
    /**
     * In dynamic mode this is the zero-based index of the next root child to emit; after each emit
     * it equals cIndex.
     */
    int rootCIndex = 0; //根(下)遍历的时候的外层指针


    //异步刷新用
    String action = "init";
    int level = 1;
    /**
     * Maps String.valueOf(childId) to the node's child count, or 0 for the last child, in dynamic
     * mode; it is saved to and reloaded from the session under "dpCount".
     */
    Hashtable dpCount = new Hashtable();


    /**
     * When no explorer parent is found or the model has no root, SKIP_BODY is returned before
     * anything is written to the buffer.
     */
    public int doStartTag() throws JspException {
    	//先用parent标签的set的全局变量
    	
        if (!setGlobalAttr()) {
            return SKIP_BODY;
        }

        //初始化
        currentNode = model.getRoot();
        if(currentNode==null) return SKIP_BODY;
        nodeType = currentNode.getClass().getName();
        // This is the root's child count, which the first doAfterBody uses to decide whether to
        // descend.
        cCount = model.getChildCount(currentNode);
        if (mode.equals("dynamic")) {
        	//读取动态刷新时的请求参数
        	peekRequest();
      	   	//如果是dynamic模式,根的截止子节点指针size更新为真实size
            bCount = cCount;
        } else {
      	   	//static模式:记录第0层的计数
      	   	pCount.add(new Integer(bCount));
        }

        //输出树的外层div
        if (divTag) {
            // setPath normalizes path to end in '/', so a path of "docs/" gives the id
            // _tree_body_docs/.
            sb.append("\r\n<div id=\"_tree_body_"+path+"\" class=\"px12\">");
        }
        //将root放入page作用域
		pageContext.setAttribute(getId(), currentNode,
				PageContext.PAGE_SCOPE);

        // EVAL_BODY_INCLUDE renders the body for the root itself before any child is visited.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Returns EVAL_BODY_AGAIN to render the node it just moved to, or SKIP_BODY when the walk is
     * over.
     */
    public int doAfterBody() throws JspException  //遍历的引擎,每次调用处理一个节点
    {
    	isRoot = false;
    	cIndex = 1;
        //如果本父节点遍历完了
        if (cCount == 0 && mode.equals("static")) {
            currentNode = null;
            //回溯到还有未遍历子节点的父节点
            while (!context.isEmpty()) {
                ContextNode state = (ContextNode) context.peek();
                // Advances the parent's saved index to the next sibling; the loop keeps climbing
                // while a level has no sibling left.
                state.childIndex++;
                cIndex=state.childIndex;
                //拿到下一个
                cCount = model.getChildCount(state.parent);
                // For a root with leaf children A and B: after A the stack top is (root,0) and
                // becomes 1, and 1 < 2 selects B with cIndex 2; after B it becomes 2, the level is
                // popped, deep returns to 1 and the walk ends.
                if (cIndex < cCount) {
                    currentNode = model.getChild(state.parent, cIndex);
                    bCount = model.getChildCount(state.parent);
                    // getChild takes a zero-based index while cIndex is kept one-based, hence the
                    // increment after fetching.
                    cIndex++;
                    break;
                }
                else
                {
                    //本层列举结束
                    context.pop();
                    nodePath.pop();
                    deep--;
                    //关底统统关闭
                    if (divTag)
                    {
                        // Two closing div tags are appended for each level left, and only when
                        // divTag is set.
                        sb.append("</div>");
                        sb.append("</div>");
                    }
                }
            }
        } else if (currentNode != null)  {
        	//进入子节点
        	int location = 0;
        	if (mode.equals("dynamic")) {
        	    //如果是异步动态刷新模式，则只走一层，故从根下的外循环次数记数rootCIndex开始记录
        		location = rootCIndex;
            	cIndex = ++rootCIndex;
            	// Every dynamic node is treated as depth 2, one level below the root.
            	deep = 2;

        	    //异步刷新模式下总是从根取下一个子节点
            	currentNode = model.getRoot();
        	} else {
        		// The node being entered becomes the parent, so its child count becomes the new
        		// sibling count.
        		bCount = cCount;
        		//将指针指向child的start,更改父指针:将自己作为父，将孩子当成当前元素
        		//这是个纯遍历,context是用来往"上"走的，也就是告诉"我"自己，我在哪里，我的上层是谁，我同层中的下一个将是谁？
        		context.push(new ContextNode(currentNode, 0));
        		//记录当前节点路径
        		nodePath.push(childId);
        		deep++;
        	}
        	// In static mode location stays 0, so this is the first child, matching the
        	// ContextNode pushed with index 0.
        	currentNode = model.getChild(currentNode, location);
        }

        if (currentNode != null) {
        	nodeType = currentNode.getClass().getName();
            childId = model.getChildId(currentNode);
            isLeaf = model.isLeaf(currentNode);
            //当前元素的子节点个数
            if (rtChildCount) {
            	// When rtChildCount is false, cCount keeps its previous value instead of the
            	// current node's count.
            	cCount = model.getChildCount(currentNode);
            }

            //将当前节点放入page作用域
            pageContext.setAttribute(getId(), currentNode,
    				PageContext.PAGE_SCOPE);
            //记录当前层的计数
            if (mode.equals("dynamic")) {
            	// When cIndex reaches bCount the last root child is being rendered, so currentNode
            	// is cleared and the following call returns SKIP_BODY.
            	setDpCount();
            	//异步刷新模式
            	if(cIndex==bCount) currentNode =null;
            } else {
            	setPCount();
            }
            return EVAL_BODY_AGAIN;
        }

        // Reached when backtracking emptied the stack, or when currentNode was already null on
        // entry.
        return SKIP_BODY;
    }


    public int doEndTag() throws JspException {
        // isRoot still true means the body never ran (no explorer parent or a null root), so
        // nothing was opened and nothing is closed.
        if (isRoot) { release(); return EVAL_PAGE; }
        if (divTag) {
        	// In dynamic mode with a root shown, two more divs are closed than in static mode; a
        	// request with action "add" clears hasRoot and so leaves them out.
        	if (mode.equals("dynamic") && hasRoot) {
                sb.append("\r\n</div>");
                sb.append("\r\n</div>");
        	}
            sb.append("\r\n</div>");
            // The anchor, hidden iframe and click-binding script are emitted only for a first
            // load: a dynamic request without an action parameter, or static mode, where action
            // stays "init".
            if(action.equals("init")) {
                if (mode.equals("dynamic")) {
                    sb.append("\r\n<a id=\"_dynamic_tree\" target=\"_dynamic_tree_target\"></a>");
                    sb.append("\r\n<iframe name=\"_dynamic_tree_target\" src=\"\" style=\"display:none;width:100;height:200\"></iframe>");
                }
                //绑定节点点击事件
                sb.append("\r\n<script>");
                sb.append("\r\n    var treeDiv = document.all(\"node_\");");
                sb.append("\r\n    treeDiv.onclick = setLightColor ;");
                sb.append("\r\n</script>");
            }
        } else {
            // Without the div wrapper this closes the select that TreeOptionTag opens with its
            // first option.
            sb.append("\r\n</select>");
        }
        try {
          JspWriter out = pageContext.getOut() ;
          out.print(sb.toString());
        }
        catch (Exception e) {
            // If writing fails, the output is dropped rather than rethrown.
            sb = new StringBuffer();
        }
        release();
        return EVAL_PAGE;
    }


    /**
     * Resets the per-use state so a reused handler starts fresh; the settings copied in
     * setGlobalAttr are not reset here because the next doStartTag overwrites them.
     */
    public void release()   {
        //reset global var
        sb  = new StringBuffer();
        type  = "";
        field  = 2;
        hasIcon  = true;
        path  = "";
        divTag  = true;

        indentStr  = "&nbsp;";
        imgPath  = "/plugins/tree/skins/default/images/";

        leafIcon  = null;
        openIcon  = null;
        closeIcon  = null;

        imgPath1Level  = null;
        imgPath2Level  = null;
        imgPath3Level  = null;
        imgPath4Level  = null;
        sb  = new StringBuffer();

        model  = null;
        hasRoot  = true;
        rtChildCount  = true;
        rootText  = "root";
        hasLeaf  = true;

        currentNode  = null;
        context  = new Stack();
        pCount  = new ArrayList();
        nodePath  = new Stack();
        childId  = "";
        cCount  = 0;
        deep  = 1;
        bCount  = 1;
        cIndex  = 1;

        expand  = false;
        visual  = false;
        isLeaf  = false;
        isRoot  = true;
        rootCIndex  = 0;

        action  = "init";
        level  = 1;
        dpCount  = new Hashtable();
    }

//get,当前元素的
    public String getType() {
        return type;
    }

    public boolean getHasIcon() {
    	return hasIcon;
    }

    public boolean getHasLineIcon() {
    	return hasLineIcon;
    }

    public String getPath() {
        return path;
    }


    public boolean isDivTag() {
        return divTag;
    }


//排版相关
    public String getIndentStr() {
    	return indentStr;
    }

    public String getImgPath() {
        return imgPath;
    }

    public String getLeafIcon() {
        return leafIcon;
    }

    public String getOpenIcon() {
        return openIcon;
    }

    public String getCloseIcon() {
        return closeIcon;
    }

    public String getImgPath1Level() {
        return imgPath1Level;
    }

    public String getImgPath2Level() {
        return imgPath2Level;
    }

    public String getImgPath3Level() {
        return imgPath3Level;
    }

    public String getImgPath4Level() {
        return imgPath4Level;
    }

    public void setType(String type) {
        if (type == null) {
            throw new RuntimeException("节点类型错误");
        }
        // "LocalFile" gives indexOf 5 and field 1, while a name with "File" at index 0 leaves
        // field unchanged.
        if(type.indexOf("File")>0) field = 1;
        this.type = type;
    }

    public void setHasIcon(boolean hasIcon) {
        this.hasIcon = hasIcon;
    }

    public void setHasLineIcon(boolean hasLineIcon) {
        this.hasLineIcon = hasLineIcon;
    }

    public void setPath(String path) {
    	// A null or blank path keeps the current value.
    	if(path==null||path.trim().length()==0) return;
    	//转换成标准路径形式
        char sep = File.separatorChar;
        // With '/' as the separator, "/docs/a" becomes "docs/a/"; on Windows backslashes are
        // turned into '/' first.
        path = path.replace(sep,'/');
        if(path.startsWith("/")) path = path.substring(1);
        if (!path.endsWith("/"))  path = new StringBuffer(path).append("/").toString();
        this.path = path;
    }

    public void setDivTag(boolean divTag) {
        this.divTag = divTag;
    }


    public void setIndentStr(String indentStr) {
    	this.indentStr = indentStr;
    }

    //setImgPath 统一这几个变量的输入格式
    public void setImgPath(String imgPath) {
        // Null keeps the default; otherwise a trailing '/' is ensured, so "skins/x" becomes
        // "skins/x/".
        if(imgPath == null) return;
        if (!imgPath.endsWith("/"))  imgPath = new StringBuffer(imgPath).append("/").toString();
        this.imgPath = imgPath;
    }

    public void setLeafIcon(String leafIcon) {
        this.leafIcon = leafIcon;
    }

    public void setOpenIcon(String openIcon) {
        this.openIcon = openIcon;
    }

    public void setCloseIcon(String closeIcon) {
        this.closeIcon = closeIcon;
    }

    /**
     * Same normalization as setImgPath, except that the default here is null.
     */
    public void setImgPath1Level(String imgPath1Level) {
        if(imgPath1Level == null) return;
        if (!imgPath1Level.endsWith("/"))  imgPath1Level = new StringBuffer(imgPath1Level).append("/").toString();
        this.imgPath1Level = imgPath1Level;
    }

    public void setImgPath2Level(String imgPath2Level) {
        if(imgPath2Level == null) return;
        if (!imgPath2Level.endsWith("/"))  imgPath2Level = new StringBuffer(imgPath2Level).append("/").toString();
        this.imgPath2Level = imgPath2Level;
    }

    public void setImgPath3Level(String imgPath3Level) {
        if(imgPath3Level == null) return;
        if (!imgPath3Level.endsWith("/"))  imgPath3Level = new StringBuffer(imgPath3Level).append("/").toString();
        this.imgPath3Level = imgPath3Level;
    }

    public void setImgPath4Level(String imgPath4Level) {
        if(imgPath4Level == null) return;
        if (!imgPath4Level.endsWith("/"))  imgPath4Level = new StringBuffer(imgPath4Level).append("/").toString();
        this.imgPath4Level = imgPath4Level;
    }

    /**
     * One stack frame of the static walk: the parent being enumerated and the zero-based index of
     * the child last visited under it.
     */
    class ContextNode {
        Object parent = null;
        int childIndex = 0;

        public ContextNode(Object parent, int childIndex) {
            this.parent = parent;
            this.childIndex = childIndex;
        }
    }


	/**
	 * Copies model and display settings from the immediately enclosing TreeExplorerTag; it prints
	 * a message and returns false when the direct parent is anything else.
	 */
	private boolean setGlobalAttr() {
        //得到自己的父节点,根树干
		TreeExplorerTag parentTag = getParent() instanceof TreeExplorerTag ? (TreeExplorerTag) getParent() : null;
        if (parentTag == null || !(parentTag instanceof TreeExplorerTag)) {
        	System.out.println("没有发现tree:node的父标签tree:explorer,请检查tree:explorer是否是tree:node的直接父节点");
            return false;
        }
        // A provider that is not a String becomes the empty string.
        this.provider = parentTag.provider instanceof String ? (String)parentTag.provider : "";
        this.licence = parentTag.licence;
        this.model = parentTag.model;
        this.mode = parentTag.mode;
        this.rtChildCount = parentTag.rtChildCount ;
        this.hasRoot = parentTag.hasRoot;
        this.rootText = parentTag.rootText;
        this.hasLeaf = parentTag.hasLeaf;
        this.leafOnly = parentTag.leafOnly;
        this.maxDeep = parentTag.maxDeep;
        return true;
    }

	/**
	 * Reads the action and level request parameters and reloads dpCount from the session for
	 * dynamic mode.
	 */
	private void peekRequest() {
		ServletRequest request = pageContext.getRequest();

        action = request.getParameter("action");
        // A missing action counts as "init"; "add" hides the root, which also drops the extra
        // closing divs in doEndTag.
        if(action==null) action = "init";
        else if(action.equals("add")) {
        	this.hasRoot=false;
        }

        String _level = request.getParameter("level");
        if(_level==null||_level.trim().length()==0) _level="1";
        try {
			// An unparsable level leaves the previous value, which is 1 after release.
			level = Integer.parseInt(_level);
		} catch (Exception e) {}

        //取会话中保存的计数
        Object obj = pageContext.getAttribute("dpCount",PageContext.SESSION_SCOPE);
        // Reusing the session table keeps counts from earlier requests available next to the new
        // ones.
        if(obj!=null) dpCount = (Hashtable)obj;
    }

    private void setPCount() {
    	int _bCount=bCount;
    	// Continuing the A, B example: A at cIndex 1 of 2 makes pCount [1,2], then B at cIndex 2
    	// sets entry 1 to 0, giving [1,0].
    	if (cIndex==bCount) _bCount=0;
    	// A level deeper than any seen so far appends an entry; a level seen before overwrites
    	// entry deep-1.
    	if(pCount.size()<deep) pCount.add(new Integer(_bCount));
        else pCount.set(deep-1,new Integer(_bCount));
    }

    private void setDpCount() {
	    int _cCount=cCount;
	    if(cIndex==bCount) _cCount=0;
	    dpCount.put(String.valueOf(childId),new Integer(_cCount)) ;
		// The table is written back to the session after each node.
		pageContext.setAttribute("dpCount",dpCount,PageContext.SESSION_SCOPE);
	}

    /**
     * Prints childId and the position counters to standard output, with pCount in static mode and
     * dpCount otherwise.
     */
    private void debug() {
    	StringBuffer sb = new StringBuffer();
		sb.append(childId+":\r\n");
		sb.append("  bCount="+bCount+";.deep="+deep+";.cCount="+cCount+";.cIndex="+cIndex);

		if(mode.equals("static")) {
			sb.append("\r\n  ;.pCount=");
			for(int i=0  ; i<pCount.size();i++) {
				sb.append(pCount.get(i)+",");
			}
		} else {
			sb.append("\r\n  ;.dpCount=");
			Object key;
			Enumeration e = dpCount.keys();
			while(e.hasMoreElements()) {
				key = e.nextElement();
				sb.append(key+":"+dpCount.get(key)+",");
			}
		}
		System.out.println(sb.toString());
		System.out.println();
    }

}
