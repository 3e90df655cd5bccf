/*
 * JSP tag that finds the tree data source and writes the tree stylesheet and script includes
 * before its body is evaluated. doStartTag takes the data in one of two ways. It can use a
 * provider, either an instance or a class name built by reflection, whose fetchTreeSource result
 * becomes the model or the root. Otherwise it uses a model or root set as an attribute. A lone
 * root is wrapped in a DefaultTreeModel, and rtChildCount is fixed from the display mode. doEndTag
 * calls release, which puts most attributes back to their defaults before the tag instance is used
 * again.
 */
package com.zaldavan.plugins.tree;

import com.zaldavan.framework.model.DefaultTreeModel;
import com.zaldavan.framework.model.TreeModel;
import com.zaldavan.framework.model.TreeNode;
import com.zaldavan.framework.model.TreeXProvider;

import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class TreeExplorerTag extends TagSupport {

	// 树形模型
	protected TreeModel model = null;

	// 树形节点
	protected TreeNode root = null;

	// 节点数据提供者/类名
	protected Object provider = null;

	// 节点数据关键字
	protected Hashtable key = null;

	// 权限许可集合
	protected Vector licence = null;

	// 树的显示模式:"static"-静态;"dynamic"-动态
	protected String mode = MODE_STATIC;

	// 是否强制为每个非叶子节点建立实际的子节点
	protected boolean rtChildCount = false;
	/**
	 * Stays true until setRtChildCount is called. In dynamic mode doStartTag only forces
	 * rtChildCount to false while this is still true, so an explicit attribute value wins there.
	 */
	private boolean defaultRtChildCount = true;

	// 是否显示根节点
	protected boolean hasRoot = true;

	// 根节点的显示文本
	protected String rootText = null;

	// 是否显示叶子节点
	protected boolean hasLeaf = true;

	protected boolean leafOnly = false;

	protected int maxDeep = -1;

	// 动态树的装载方式-静态装载:表示先将所有的数据一次性装载到内存,然后再根据用户的展开动态的什么都不作,只是显示已经建好的节点;
	protected final static String MODE_STATIC = "static";

	// 动态树的装载方式-动态装载:只将有可能会被展开的节点连同其子结点一起装载到内存,当用户展开后,根据节点的类别,再去建立其子节点
	protected final static String MODE_DYNAMIC = "dynamic";

	// 初始化节点
	protected final static String MODE_DYNAMIC_ACTION_INIT = "init";

	// 增加节点
	protected final static String MODE_DYNAMIC_ACTION_ADD = "add";

	// 删除节点
	protected final static String MODE_DYNAMIC_ACTION_REMOVE = "remove";

	// 点击收缩
	protected final static int STATE_EXPAND = 1;

	// 点击展开
	protected final static int STATE_COLLAPSE = 2;

	/**
	 * Values for a node tag's field. TreeLineTag.getNodeState compares against FIELD_DB to decide
	 * whether the node path is built from the node stack.
	 */
	final static int FIELD_FILE = 1;

	final static int FIELD_DB = 2;

	/**
	 * Returns SKIP_BODY only for a provider of an unusable type. A missing data source or a broken
	 * provider class throws instead.
	 */
	public int doStartTag() throws JspException {
		if (this.provider != null) {
			TreeXProvider _provider = null;
			if (this.provider instanceof TreeXProvider) {
				_provider = (TreeXProvider) this.provider;
			} else if (this.provider instanceof String) {
				Class providerClass = null;
				try {
					providerClass = Class.forName((String) this.provider);
					_provider = (TreeXProvider) providerClass.newInstance();
				} catch (Exception cnfe) {
					throw new RuntimeException("tree:explorer.provider数据源错误");
				}
			} else {
				// Any other provider type is only reported on standard output, and the body is
				// skipped with no markup written.
				System.out.println(new StringBuffer().append("数据源类型[").append(
						this.provider.getClass()).append("]错误"));
				return SKIP_BODY;
			}
			// A result that is neither a TreeModel nor a TreeNode leaves model and root as the
			// attributes set them.
			Object obj = _provider.fetchTreeSource(this.key);
			if (obj instanceof TreeModel) {
				this.model = ((TreeModel) obj);
			} else if (obj instanceof TreeNode) {
				this.root = ((TreeNode) obj);
			}
		}
		// When both model and root are present, the model wins and root is cleared. A root is only
		// wrapped when no model exists.
		if ((this.model == null) && (this.root != null)) {
			this.model = new DefaultTreeModel(this.root);
		} else {
			this.root = null;
		}
		// Thrown when neither the provider nor the attributes gave a model or a root.
		if (this.model == null) {
			throw new RuntimeException("属性model/root没有提供有效数据源!");
		}
		// Static mode always needs real child nodes, so rtChildCount is forced true regardless of
		// the attribute.
		if (this.mode.equals(MODE_STATIC)) {
			this.rtChildCount = true;
		} else if (this.defaultRtChildCount) {
			this.rtChildCount = false;
		}

		// Write failures are ignored so that the body is still evaluated.
		try {
			JspWriter out = this.pageContext.getOut();
			out
					.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"/plugins/tree/skins/default/styles/tree.css\"/>");
			out
					.println("<script language=\"javascript\" src=\"/plugins/tree/script/general.js\"></script>");
			out
					.println("<script language=\"javascript\" src=\"/plugins/tree/script/tree.js\"></script>");
		} catch (Exception e) {
		}
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() {
		release();
		return EVAL_PAGE;
	}

	/**
	 * Resets most attributes for reuse. Both rtChildCount and mode return to their static-mode
	 * values.
	 */
	public void release() {
		this.model = null;
		this.root = null;
		this.provider = null;
		this.key = null;
		this.licence = null;
		this.mode = MODE_STATIC;
		this.rtChildCount = true;
		this.hasLeaf = true;
		this.hasRoot = true;
		this.rootText = null;
		this.leafOnly = false;
	}

	public TreeModel getModel() {
		return this.model;
	}

	public TreeNode getRoot() {
		return this.root;
	}

	public Object getProvider() {
		return this.provider;
	}

	public Hashtable getKey() {
		return this.key;
	}

	public Vector getLicence() {
		return this.licence;
	}

	public String getMode() {
		return this.mode;
	}

	public boolean isRtChildCount() {
		return this.rtChildCount;
	}

	public boolean isHasRoot() {
		return this.hasRoot;
	}

	public String getRootText() {
		return this.rootText;
	}

	public boolean isHasLeaf() {
		return this.hasLeaf;
	}

	public boolean isLeafOnly() {
		return this.leafOnly;
	}

	public int getMaxDeep() {
		return this.maxDeep;
	}

	public void setModel(TreeModel model) {
		this.model = model;
	}

	public void setRoot(TreeNode root) {
		this.root = root;
	}

	public void setProvider(Object provider) {
		this.provider = provider;
	}

	public void setKey(Hashtable key) {
		this.key = key;
	}

	public void setLicence(Vector licence) {
		this.licence = licence;
	}

	/**
	 * Normalizes the mode so it is always one of the two constants. For example, " Dynamic "
	 * becomes "dynamic", while null or "tree" becomes "static".
	 */
	public void setMode(String mode) {
		if (mode == null) {
			mode = MODE_STATIC;
		}
		mode = mode.trim().toLowerCase();
		if ((!MODE_STATIC.equals(mode))
				&& (!MODE_DYNAMIC.equals(mode))) {
			mode = MODE_STATIC;
		}
		this.mode = mode;
	}

	/**
	 * Marks the value as explicitly set so that doStartTag keeps it in dynamic mode.
	 */
	public void setRtChildCount(boolean rtChildCount) {
		this.defaultRtChildCount = false;
		this.rtChildCount = rtChildCount;
	}

	public void setHasRoot(boolean hasRoot) {
		this.hasRoot = hasRoot;
	}

	public void setRootText(String rootText) {
		this.rootText = rootText;
	}

	public void setHasLeaf(boolean hasLeaf) {
		this.hasLeaf = hasLeaf;
	}

	public void setLeafOnly(boolean leafOnly) {
		this.leafOnly = leafOnly;
	}

	public void setMaxDeep(int maxDeep) {
		this.maxDeep = maxDeep;
	}
}
