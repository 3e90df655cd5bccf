/*
 * These tests run the paging tags the way a JSP container would, against Spring mock request,
 * response and page context objects, and check the HTML the tags write. Each test builds a
 * PageListTag with page(), which also sets the pageno request parameter. render() then starts that
 * parent tag, drives each child through start, body, after-body and end with the parent set, ends
 * the parent, and returns all response content so far. JUnit makes a fresh instance per test, so
 * the mock fields are shared only within one test. Because of that, a second render in the same
 * test returns the output of both runs. Rows serves a fixed list of 45 rows, and Failing throws on
 * every fetch.
 */
package com.zaldavan.plugins.paging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldavan.framework.model.ListData;
import com.zaldavan.framework.model.ListDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * 分页标签按JSP容器的方式组合运行：设置父标签和请求参数，执行标签体
 */
public class PagingTagsTest {

	/** 45行数据，每次只返回所要的一页 */
	public static class Rows implements ListDataProvider {
		/**
		 * A negative count means all rows; otherwise the end is clamped to 45. For example, offset
		 * 20 and count 20 give row21 to row40, since index i is labelled i+1. An offset past 45
		 * skips the loop and returns an empty list.
		 */
		public ListData doFetch(int offset, int count) {
			int end = count < 0 ? 45 : Math.min(offset + count, 45);
			List rows = new ArrayList();
			for (int i = offset; i < end; i++) {
				rows.add("row" + (i + 1));
			}
			// The total is reported as 45 whatever slice was fetched, so the tags can count pages,
			// e.g. 45 rows at 20 per page make 3 pages.
			return new ListData(rows, offset, 45);
		}
	}

	private final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/list.jsp");
	private final MockHttpServletResponse response = new MockHttpServletResponse();
	/**
	 * Tags and the test body share this page context: attributes the tags set are read back from
	 * it, and its writer feeds the mock response.
	 */
	private final MockPageContext pageContext = new MockPageContext(new MockServletContext(), request, response);

	{
		// Makes getContentAsString decode the Chinese text the tags write as UTF-8.
		response.setCharacterEncoding("UTF-8");
	}

	/**
	 * The provider is an Object because the tests pass either a provider class name or a ListData.
	 * A null pageNo leaves the request without a pageno parameter, so the tag uses its default
	 * page.
	 */
	private PageListTag page(Object provider, String pageNo) {
		if (pageNo != null) {
			request.setParameter("pageno", pageNo);
		}
		PageListTag page = new PageListTag();
		page.setProvider(provider);
		return page;
	}

	/** 运行分页标签及其子标签，pageRow的标签体输出[行#dataIndex] */
	private String render(PageListTag page, TagSupport... children) throws Exception {
		// The parent is started before any child and ended after all of them, matching the nesting
		// in a JSP page.
		page.setPageContext(pageContext);
		page.doStartTag();
		for (TagSupport child : children) {
			child.setPageContext(pageContext);
			child.setParent(page);
			// Only PageRowTag gets id "row", and the body below reads the current row from the
			// page attribute of that name.
			if (child instanceof PageRowTag) {
				child.setId("row");
			}
			// The body is emitted once per iteration as [row#dataIndex]; for example, the first
			// row of page 2 at 20 per page prints [row21#21].
			if (child.doStartTag() != Tag.SKIP_BODY) {
				do {
					pageContext.getOut().print("[" + pageContext.getAttribute("row") + "#" + pageContext.getAttribute("dataIndex") + "]");
				} while (child.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
			}
			child.doEndTag();
		}
		page.doEndTag();
		// Pushes the page writer's buffered output into the mock response before it is read.
		pageContext.getOut().flush();
		return response.getContentAsString();
	}

	@Test
	public void pagesThroughAProviderGivenByClassName() throws Exception {
		// A value with a space checks that the page links keep other parameters and encode them,
		// here as q=a+b.
		request.setParameter("q", "a b");
		PageListTag page = page(Rows.class.getName(), "2");
		page.setAlterColor("#eee");
		page.setTableId("t");
		String out = render(page, new PageRowTag(), new PageListInfoTag(), new PageListLinkTag());

		// Page 2 at the default 20 rows per page covers offsets 20 to 39, which are labelled row21
		// to row40.
		assertTrue(out.contains("[row21#21]") && out.contains("[row40#40]"));
		assertFalse(out.contains("row20]") || out.contains("row41"));
		assertTrue(out.contains("alterTableRowColor(\"t\" ,20 ,\"#eee\");"));
		// 45 rows at 20 per page give 3 pages, and the current page is 2.
		assertTrue(out.contains("页次:<b><font class=\"heightlight\">2</font></b>/<b>3</b>页 每页<b>20</b>行 共<b>45</b>行"));
		assertTrue(out.contains("<a href=\"/list.jsp?q=a+b&amp;pageno=1\">首页</a>"));
		assertTrue(out.contains("<a href=\"/list.jsp?q=a+b&amp;pageno=3\">末页</a>"));
		assertTrue(out.contains("setLeafEnvironment (\"pageno\" ,3 ,\"_leaf_topage\" ,3 ,\"&q=a+b\")"));
		assertTrue(out.contains("<script>hasTable('t');</script>"));
	}

	@Test
	public void currentPageDataOfAListDataGivenDirectly() throws Exception {
		List rows = new ArrayList();
		for (int i = 1; i <= 45; i++) {
			rows.add("row" + i);
		}
		// The ListData holds all 45 rows. Page 3 at 20 per page starts at index 40, leaving row41
		// to row45, which the tag stores in the request attribute "currentPage".
		render(page(new ListData(rows), "3"), new PageCurrentPageDataTag());
		assertEquals(Arrays.asList("row41", "row42", "row43", "row44", "row45"), request.getAttribute("currentPage"));
	}

	@Test
	public void pageBeyondTheEndShowsNoRowsAndNoLinks() throws Exception {
		// Page 9 is past the 3 pages of 45 rows, so only the out-of-range message is written.
		String out = render(page(Rows.class.getName(), "9"), new PageRowTag(), new PageListInfoTag(), new PageListLinkTag());
		assertTrue(out.contains("页码越界错误"));
		assertFalse(out.contains("[row") || out.contains("首页"));
	}

	@Test
	public void nonNumericPageNumberIsRefused() throws Exception {
		try {
			// The render is expected to fail with a RuntimeException whose message quotes the bad
			// value.
			render(page(Rows.class.getName(), "abc"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("页码[abc]不合法", e.getMessage());
		}
	}

	@Test
	public void colourWithoutTableIdIsRefused() throws Exception {
		// No pageno is set; the colour is given without a tableId, which the render must reject.
		PageListTag page = page(Rows.class.getName(), null);
		page.setAlterColor("#eee");
		try {
			render(page);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("tableId"));
		}
	}

	@Test
	public void withoutCountTheRowsShownDecideTheNextPage() throws Exception {
		PageListTag page = page(Rows.class.getName(), "3");
		// Without a total count, page 3 returns five rows, fewer than the 20 per page. The next
		// link is disabled, no last-page link appears, and the jump limit becomes
		// Integer.MAX_VALUE.
		page.setCount(false);
		String out = render(page, new PageRowTag(), new PageListInfoTag(), new PageListLinkTag());
		assertTrue(out.contains("[row45#45]"));
		assertTrue(out.contains("当前显示第<b><font class=\"heightlight\">3</font>"));
		assertTrue(out.contains("<font class=\"invalid\">下一页</font>"));
		assertFalse(out.contains("末页"));
		assertTrue(out.contains("setLeafEnvironment (\"pageno\" ,1 ,\"_leaf_topage\" ," + Integer.MAX_VALUE));
	}

	@Test
	public void anEmptyUncountedPageWithBlankLinesOffersNoFurtherPage() throws Exception {
		PageListTag page = page(Rows.class.getName(), "9");
		page.setCount(false);
		// An uncounted page 9 fetches nothing, so all 20 lines are blank and the colour call
		// covers 0 data rows.
		page.setBlankLine(true);
		page.setAlterColor("#eee");
		page.setTableId("t");
		String out = render(page, new PageRowTag(), new PageListLinkTag());
		// Splitting with limit -1 keeps trailing empty strings, so pieces minus one counts every
		// occurrence, including one at the very end.
		assertEquals(20, out.split("<tr><td colspan=\"20\">&nbsp;</td></tr>", -1).length - 1);
		assertTrue(out.contains("alterTableRowColor(\"t\" ,0 ,\"#eee\");"));
		assertTrue(out.contains("<font class=\"invalid\">下一页</font>"));
	}

	/** 取数据出错 */
	public static class Failing implements ListDataProvider {
		public ListData doFetch(int offset, int count) throws Exception {
			throw new Exception("数据库连接失败");
		}
	}

	@Test
	public void aFailedFetchIsNotShownAsAnEmptyList() throws Exception {
		try {
			// The provider's checked exception must come out as a RuntimeException with the
			// original as its cause, not as an empty list.
			render(page(Failing.class.getName(), null), new PageRowTag(), new PageListInfoTag());
			fail();
		} catch (RuntimeException e) {
			assertEquals("数据库连接失败", e.getCause().getMessage());
		}
	}

	@Test
	public void withoutPagingAllRowsAreOnePage() throws Exception {
		PageListTag page = page(Rows.class.getName(), "2");
		// With paging off, all 45 rows form page 1 even though pageno is 2, and no page links are
		// written.
		page.setPaging(false);
		String out = render(page, new PageRowTag(), new PageListInfoTag(), new PageListLinkTag());
		assertTrue(out.contains("[row1#1]") && out.contains("[row45#45]"));
		assertTrue(out.contains("页次:<b><font class=\"heightlight\">1</font></b>/<b>1</b>页 共<b>45</b>行"));
		assertFalse(out.contains("首页"));
	}

	@Test
	public void blankLinesFillTheLastPage() throws Exception {
		// Page 3 holds rows 41 to 45, so 20 minus 5 gives 15 blank rows.
		PageListTag page = page(Rows.class.getName(), "3");
		page.setBlankLine(true);
		page.setTableId("t");
		String out = render(page, new PageRowTag());
		assertEquals(15, out.split("<tr><td colspan=\"20\">&nbsp;</td></tr>", -1).length - 1);
	}

	@Test
	public void pageNumbersAroundTheCurrentPageInImageMode() throws Exception {
		PageListTag page = page(Rows.class.getName(), "5");
		// 45 rows at 5 per page make 9 pages; a window of 5 around page 5 shows pages 3 to 7, with
		// image links to page 1 and page 9 for the sets outside it.
		page.setRow(5);
		PageListLinkTag link = new PageListLinkTag();
		link.setHasPageNo(true);
		link.setPages(5);
		link.setMode("image");
		link.setHasGo(false);
		String out = render(page, link);
		assertTrue(out.contains("<a href=\"/list.jsp?pageno=1\"><img src=\"/plugins/paging/skins/default/images/prev_set.gif\" class=\"pagingimg\" alt=\"前2页\"/></a>"));
		assertTrue(out.contains("<a href=\"/list.jsp?pageno=3\"><b>3</b></a>&nbsp;<a href=\"/list.jsp?pageno=4\"><b>4</b></a>&nbsp;<font class=\"heightlight\"><b>5</b></font>&nbsp;<a href=\"/list.jsp?pageno=6\"><b>6</b></a>&nbsp;<a href=\"/list.jsp?pageno=7\"><b>7</b></a>&nbsp;"));
		assertTrue(out.contains("<a href=\"/list.jsp?pageno=9\"><img src=\"/plugins/paging/skins/default/images/next_set.gif\" class=\"pagingimg\" alt=\"后2页\"></a>"));
		assertFalse(out.contains("<b>2</b>") || out.contains("<b>8</b>"));
	}

	@Test
	public void aReusedPageLinkShowsItsWholeNumberWindow() throws Exception {
		PageListLinkTag link = new PageListLinkTag();
		link.setHasPageNo(true);
		link.setHasGo(false);
		PageListTag page = page(Rows.class.getName(), "1");
		// First run: 45 rows at 40 per page give 2 pages. Second run: 2 per page give 23 pages,
		// and page 7's window must run from 2 to 11 rather than keep the first run's short window.
		page.setRow(40);
		String first = render(page, link);
		page = page(Rows.class.getName(), "7");
		page.setRow(2);
		// The response keeps both runs' output, so the first run's length is cut off.
		String out = render(page, link).substring(first.length());
		assertTrue(out.contains("<a href=\"/list.jsp?pageno=2\"><b>2</b></a>") && out.contains("<a href=\"/list.jsp?pageno=11\"><b>11</b></a>"));
		assertFalse(out.contains("<b>1</b>") || out.contains("<b>12</b>"));
	}

	@Test
	public void aReusedPageLinkShowsPageNumbersAgainAfterAnUncountedList() throws Exception {
		PageListLinkTag link = new PageListLinkTag();
		link.setHasPageNo(true);
		link.setHasGo(false);
		PageListTag page = page(Rows.class.getName(), "1");
		// After an uncounted first run, page 2 at 5 per page must list page numbers again,
		// including 3.
		page.setCount(false);
		String first = render(page, link);
		// Page numbers are switched on again, as a container would re-set the attribute on the
		// reused instance.
		link.setHasPageNo(true);
		page = page(Rows.class.getName(), "2");
		page.setRow(5);
		assertTrue(render(page, link).substring(first.length()).contains("<a href=\"/list.jsp?pageno=3\"><b>3</b></a>"));
	}
}
