/*
 * These tests run the tree tags nested as explorer, node, and then a line, input or option tag,
 * against mock servlet objects, and check the HTML written. Depts builds a fixed ten-department
 * tree on each call and returns the root, or the node named by the key's id. render() starts the
 * explorer, runs the node tag's body once per tree node, configures the inner tag from the current
 * node, and returns only this run's output. window() drives a TreeWindowTag on its own. Several
 * tests reuse tag instances or render on two threads, to check that no state leaks from one tree
 * to the next.
 */
package com.zaldavan.plugins.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.zaldavan.framework.model.TreeNode;
import com.zaldavan.framework.model.TreeXProvider;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * 树形标签按JSP容器的方式组合运行：tree:explorer > tree:node > tree:line/input/option
 */
public class TreeTagsTest {

	/** 总公司(1) > 技术部(2) > 开发组(3) > 前端小组(5)、后端小组(6)；技术部 > 测试组(4)；市场部(7) > 华东区(8)、华南区(9)；财务部(10) */
	public static class Depts implements TreeXProvider {
		/**
		 * Slot 0 of the arrays is unused, so ids equal array indexes and parents[i] is the id of
		 * node i's parent.
		 */
		public Object fetchTreeSource(Hashtable key) {
			TreeNode[] nodes = new TreeNode[11];
			String[] texts = { "", "总公司", "技术部", "开发组", "测试组", "前端小组", "后端小组", "市场部", "华东区", "华南区", "财务部" };
			int[] parents = { 0, 0, 1, 2, 2, 3, 3, 1, 7, 7, 1 };
			for (int i = 1; i <= 10; i++) {
				nodes[i] = new TreeNode(String.valueOf(i), texts[i]);
			}
			// The insertion order fixes each parent's child order: the root gets 2, 7, 10, and
			// node 2 gets 3 then 4.
			for (int i : new int[] { 2, 7, 10, 3, 4, 5, 6, 8, 9 }) {
				nodes[parents[i]].add(nodes[i]);
			}
			// A key holding an id, e.g. "2", returns that node's subtree for one-level loading;
			// otherwise the root is returned.
			return key != null && key.get("id") != null ? nodes[Integer.parseInt((String) key.get("id"))] : nodes[1];
		}
	}

	private final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/tree.jsp");
	private final MockHttpServletResponse response = new MockHttpServletResponse();
	private final MockPageContext pageContext = new MockPageContext(new MockServletContext(), request, response);

	private TreeExplorerTag explorer(String mode) {
		TreeExplorerTag explorer = new TreeExplorerTag();
		explorer.setProvider(Depts.class.getName());
		explorer.setMode(mode);
		return explorer;
	}

	/** 运行一次树，tree:node的每个节点执行一次内层标签；返回这次的输出 */
	private String render(TreeExplorerTag explorer, TreeNodeTag node, TagSupport inner) throws Exception {
		response.setCharacterEncoding("UTF-8");
		// The response accumulates across renders, so the current length marks where this run's
		// output begins.
		int start = response.getContentAsString().length();
		explorer.setPageContext(pageContext);
		explorer.doStartTag();
		node.setPageContext(pageContext);
		node.setParent(explorer);
		// With id "dept", the node tag exposes the current TreeNode under that page attribute,
		// which the body reads below.
		node.setId("dept");
		if (node.doStartTag() != Tag.SKIP_BODY) {
			do {
				TreeNode dept = (TreeNode) pageContext.getAttribute("dept");
				inner.setPageContext(pageContext);
				inner.setParent(node);
				// An option gets the node id as its value and the node text as its label; a line
				// tag gets the node text to show.
				if (inner instanceof TreeOptionTag) {
					((TreeOptionTag) inner).setValue(dept.getId());
					((TreeOptionTag) inner).setText(dept.toString());
				} else {
					((TreeLineTag) inner).setShow(dept.toString());
				}
				// The inner tag is started and ended without a body, once for each node.
				inner.doStartTag();
				inner.doEndTag();
			} while (node.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
		}
		node.doEndTag();
		explorer.doEndTag();
		pageContext.getOut().flush();
		return response.getContentAsString().substring(start);
	}

	/**
	 * The part is used as a regular expression; limit -1 keeps trailing empty strings, so a match
	 * at the very end still counts.
	 */
	private static int count(String s, String part) {
		return s.split(part, -1).length - 1;
	}

	@Test
	public void staticTreeOpensAlongThePath() throws Exception {
		TreeExplorerTag explorer = explorer("static");
		TreeNodeTag node = new TreeNodeTag();
		// The path /2/3/ opens node 2 (state 1, minus icon, children shown) and leaves node 7
		// closed (state 2, children hidden).
		node.setPath("/2/3/");
		TreeLineTag line = new TreeLineTag();
		line.setLeafHref("detail.jsp");
		line.setOndbclick("pick(this)");
		String out = render(explorer, node, line);

		assertTrue(out.contains("<div id=\"node_2\" state=\"1\""));
		assertTrue(out.contains("<img id=\"controller_2\" src=\"/plugins/tree/skins/default/images/Tminus.gif\""));
		assertTrue(out.contains("<div id=\"children_2\" style=\"display:block;\""));
		assertTrue(out.contains("<div id=\"node_7\" state=\"2\""));
		assertTrue(out.contains("onClick=\"doSkin(7 ,'static' ,'/7/');\""));
		assertTrue(out.contains("<div id=\"children_7\" style=\"display:none;\""));
		// The leaf href gets the leaf's full path appended, here node 5 under /2/3/.
		assertTrue(out.contains("<a href=\"detail.jsp?path=/2/3/5/\" target=\"_self\" title=\"\" class=\"_lightColor\"><div nodeType=\"com.zaldavan.framework.model.TreeNode\" ondblclick=\"javascript:pick(this)\""));
		assertTrue(out.contains("var treeDiv = document.all(\"node_\");"));
		// Equal open and close counts show that every div is closed.
		assertEquals(count(out, "<div"), count(out, "</div>"));
		assertTrue(out.contains(">总公司<"));
		// 容器再次使用同一个标签实例时重设所给的属性，没有rootText的根节点仍显示自己的文本
		explorer.setProvider(Depts.class.getName());
		assertTrue(render(explorer, node, line).contains(">总公司<"));
	}

	@Test
	public void dynamicTreeLoadsOneLevelAtATime() throws Exception {
		TreeNodeTag node = new TreeNodeTag();
		TreeLineTag line = new TreeLineTag();
		// The first dynamic render writes only the first level: node 2 is not yet loaded, and its
		// click carries the URL for loading its children.
		String init = render(explorer("dynamic"), node, line);
		assertTrue(init.contains("<div id=\"node_2\" state=\"2\" load=\"false\""));
		assertTrue(init.contains("doSkin(2 ,'dynamic' ,'2/' ,'?action=add&id=2&path=2/&level=2');"));
		assertFalse(init.contains("node_3"));
		assertTrue(init.contains("<iframe name=\"_dynamic_tree_target\""));

		// This request asks for node 2's children at level 2, so the output is only a body holding
		// nodes 3 and 4. It has no root node and no iframe.
		request.setParameter("action", "add");
		request.setParameter("level", "2");
		TreeExplorerTag explorer = explorer("dynamic");
		explorer.setKey(new Hashtable(java.util.Collections.singletonMap("id", "2")));
		node.setPath("2/");
		String add = render(explorer, node, line);
		assertTrue(add.contains("<div id=\"_tree_body_2/\""));
		assertTrue(add.contains("<div id=\"node_3\"") && add.contains("<div id=\"node_4\""));
		assertTrue(add.contains("<img src=\"/plugins/tree/skins/default/images/I.gif\" class=\"treeimg\"><img id=\"controller_3\""));
		assertTrue(add.contains("doSkin(3 ,'dynamic' ,'2/3/' ,'?action=add&id=3&path=2/3/&level=3');"));
		assertFalse(add.contains("node_\"") || add.contains("node_2\"") || add.contains("iframe"));

		// 另一个会话还没有保存的计数，使用同一个标签实例时不能拿到上一个会话的计数表
		Object counts = request.getSession().getAttribute("dpCount");
		request.setSession(new MockHttpSession());
		request.removeParameter("action");
		render(explorer("dynamic"), node, line);
		assertNotSame(counts, request.getSession().getAttribute("dpCount"));
	}

	@Test
	public void inputsDisableWhatIsNotPermitted() throws Exception {
		TreeExplorerTag explorer = explorer("dynamic");
		// Node 2 is licensed but has children, so under leafOnly it is disabled (state 30). Node 7
		// is unlicensed and is disabled too. Node 10 is licensed and a leaf, so it stays enabled.
		explorer.setLicence(new Vector(Arrays.asList("2", "10")));
		explorer.setLeafOnly(true);
		TreeInputTag input = new TreeInputTag();
		input.setType("checkbox");
		input.setName("deptIds");
		String out = render(explorer, new TreeNodeTag(), input);

		assertTrue(out.contains("value=\"2:技术部\" state=\"30\" disabled class=\"treeinput\" onclick=\"checkChildren(this);\"/>"));
		assertTrue(out.contains("value=\"7:市场部\" state=\"30\" disabled"));
		assertTrue(out.contains("value=\"10:财务部\" class=\"treeinput\" onclick=\"checkChildren(this);\"/>"));
		// The load URL carries the input settings so that children loaded later are drawn the same
		// way.
		assertTrue(out.contains("'?action=add&id=7&path=7/&level=2&type=checkbox&valueId=deptIds&provider=" + Depts.class.getName()
				+ "&leafOnly=true&loadMode=dynamic'"));
	}

	@Test
	public void optionsInRefreshModeSelectTheRequestedValue() throws Exception {
		// The request's dept value 3 marks that option selected in refresh mode.
		request.setParameter("dept", "3");
		TreeNodeTag node = new TreeNodeTag();
		node.setDivTag(false);
		node.setHasIcon(false);
		TreeOptionTag option = new TreeOptionTag();
		option.setName("dept");
		option.setMode("refresh");
		// Only nodes 2 and 3 are licensed, so other options get value -1, like the root, and
		// unlicensed ones are greyed with state 30.
		option.setLicence(new Vector(Arrays.asList("2", "3")));
		String out = render(explorer("static"), node, option);

		assertTrue(out.contains("<select name=\"dept\" onclick=\"backIndex(this.selectedIndex);\" onchange=\"javascript:goto('dept' ,'refresh' ,false);\""));
		assertTrue(out.contains("<option value=\"-1\" show=\"总公司\">总公司</option>"));
		// 开发组 is at depth 2 and gets four &nbsp;, i.e. two per level below the root.
		assertTrue(out.contains("<option value=\"3\" show=\"开发组\" selected>&nbsp;&nbsp;&nbsp;&nbsp;开发组</option>"));
		assertTrue(out.contains("<option value=\"-1\" show=\"测试组\" state=\"30\" style=\"color:#CCCCCC\">"));
		assertTrue(out.trim().endsWith("</select>"));

		// 同一个标签实例用于另一棵树，没有onchange属性时用这棵树自己的名称
		node.setDivTag(false);
		node.setHasIcon(false);
		// On reuse without an onchange attribute, the goto call must use the new name rather than
		// the previous tree's.
		option.setName("city");
		assertTrue(render(explorer("static"), node, option).contains("onchange=\"javascript:goto('city' ,'refresh' ,false);\""));
	}

	private String window(TreeWindowTag window) throws Exception {
		response.setCharacterEncoding("UTF-8");
		window.setPageContext(pageContext);
		// The provider name is used here as it appears in the picker URL.
		window.setProvider("P");
		window.doStartTag();
		window.doEndTag();
		pageContext.getOut().flush();
		return response.getContentAsString();
	}

	@Test
	public void windowFieldOpensThePickerWithItsSettings() throws Exception {
		TreeWindowTag window = new TreeWindowTag();
		window.setTextId("deptName");
		window.setValueId("deptId");
		window.setLeafOnly(true);
		window.setKey(new Hashtable(java.util.Collections.singletonMap("company", "1")));
		window.setLicence(new Vector(Arrays.asList("3")));
		// The history entry 3 to 开发组 fills both the visible text field and the hidden value field.
		window.setHistory(new Hashtable(java.util.Collections.singletonMap("3", "开发组")));
		String out = window(window);

		assertTrue(out.contains("<input type=\"text\" name=\"deptName\" value=\"开发组\""));
		assertTrue(out.contains("<input type=\"hidden\" name=\"deptId\" value=\"3\">"));
		assertTrue(out.contains("getBrowser('/plugins/tree/jsp/explorer.jsp?valueId=deptId&provider=P&leafOnly=true' ,'text' ,'deptName' ,'deptId' ,'return' ,'std' ,500 ,460);"));
		// Key and licence are kept in the session under names suffixed with the valueId, for the
		// picker page to read.
		assertEquals(window.getKey(), request.getSession().getAttribute("_tree_win_key_deptId"));
		assertEquals(window.getLicence(), request.getSession().getAttribute("_tree_win_licence_deptId"));
	}

	@Test
	public void listFieldHoldsItsHistory() throws Exception {
		TreeWindowTag window = new TreeWindowTag();
		window.setType("list");
		window.setValueId("deptIds");
		window.setLoadMode("dynamic");
		window.setHistory(new Hashtable(java.util.Collections.singletonMap("3", "开发组")));
		String out = window(window);

		assertTrue(out.contains("onblur=\"cancel('deptIds')\""));
		// In list mode, the history is written as an option with state 11.
		assertTrue(out.contains("<option value=\"3\" state=\"11\">开发组</option>"));
		assertTrue(out.contains("explorer.jsp?valueId=deptIds&provider=P&loadMode=dynamic&type=checkbox' ,'list' ,"));
	}

	@Test
	public void refreshModeFillsTheFieldFromTheRequest() throws Exception {
		// Refresh mode takes the field values from the request; the quotes in the text come out as
		// &quot;.
		request.setParameter("deptName", "\"开发组\"");
		request.setParameter("deptId", "3");
		TreeWindowTag window = new TreeWindowTag();
		window.setType("list");
		window.setTextId("deptName");
		window.setValueId("deptId");
		window.setMode("refresh");
		String out = window(window);

		assertTrue(out.contains("<input type=\"text\" name=\"deptName\" value=\"&quot;开发组&quot;\""));
		assertTrue(out.contains("<input type=\"hidden\" name=\"deptId\" value=\"3\">"));
		assertTrue(out.contains(",'text' ,'deptName' ,'deptId' ,'refresh' ,"));
	}

	@Test
	public void iconsOfOneTreeDoNotStayForTheNext() throws Exception {
		TreeNodeTag node = new TreeNodeTag();
		node.setLeafIcon("doc.gif");
		node.setOpenIcon("dir.gif");
		// Custom icons on one node tag must not carry over to a fresh tag, which must show the
		// default leaf and open images.
		String first = render(explorer("static"), node, new TreeLineTag());
		assertTrue(first.contains("images/doc.gif") && first.contains("images/dir.gif"));
		String out = render(explorer("static"), new TreeNodeTag(), new TreeLineTag());
		assertTrue(out.contains("images/leaf.gif") && out.contains("images/open.gif"));
		assertFalse(out.contains("doc.gif") || out.contains("dir.gif"));
	}

	@Test
	public void treesDrawnAtTheSameTimeKeepTheirOwnImages() throws Exception {
		// A second test instance has its own request, response and page context, so the two
		// threads share only the tag classes. Each thread checks that it never sees the other's
		// image path.
		final TreeTagsTest other = new TreeTagsTest();
		// The array lets the anonymous thread report a mix-up or an exception; the main thread
		// reads it after join.
		final boolean[] mixed = new boolean[1];
		Thread thread = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 300; i++) {
						TreeNodeTag node = new TreeNodeTag();
						node.setImgPath("/other/");
						mixed[0] |= other.render(other.explorer("static"), node, new TreeLineTag()).contains("/skins/default/images/");
					}
				} catch (Exception e) {
					mixed[0] = true;
				}
			}
		};
		thread.start();
		for (int i = 0; i < 300; i++) {
			assertFalse(render(explorer("static"), new TreeNodeTag(), new TreeLineTag()).contains("/other/"));
		}
		thread.join();
		assertFalse(mixed[0]);
	}
}
