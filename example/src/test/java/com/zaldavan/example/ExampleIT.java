/*
 * These browser tests drive the example pages served on localhost, on the port from the it.port
 * property (default 8089), with an HtmlUnit client acting as Chrome. Every alert is collected, and
 * every response with status 400 or more is recorded. tearDown fails the test if any such response
 * occurred. current() waits for background scripts and returns whatever page the current window
 * now holds, since clicks and key presses may navigate.
 */
package com.zaldavan.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.htmlunit.BrowserVersion;
import org.htmlunit.CollectingAlertHandler;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebWindow;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlRadioButtonInput;
import org.htmlunit.html.HtmlSelect;
import org.htmlunit.util.WebConnectionWrapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 在浏览器中使用Jetty中运行的示例页面：点击、输入，读回页面
 */
public class ExampleIT {
	private static final String BASE = "http://localhost:" + System.getProperty("it.port", "8089");

	private final WebClient client = new WebClient(BrowserVersion.CHROME);
	private final List<String> alerts = new ArrayList<String>();
	private final List<String> failed = new ArrayList<String>();

	@Before
	public void setUp() {
		client.setAlertHandler(new CollectingAlertHandler(alerts));
		// HtmlUnit's wrapper installs itself as the client's connection when constructed, so the
		// object needs no reference.
		new WebConnectionWrapper(client) {
			public WebResponse getResponse(WebRequest request) throws IOException {
				WebResponse response = super.getResponse(request);
				if (response.getStatusCode() >= 400) {
					failed.add(response.getStatusCode() + " " + request.getUrl());
				}
				return response;
			}
		};
	}

	@After
	public void tearDown() {
		client.close();
		// Comparing against an empty list makes a failure print every failed request.
		assertEquals(new ArrayList<String>(), failed);
	}

	private HtmlPage current() {
		// Gives scripts up to 2000 ms to finish before the page is read.
		client.waitForBackgroundJavaScript(2000);
		return (HtmlPage) client.getCurrentWindow().getEnclosedPage();
	}

	/** 页面中每个图片都能取到 */
	private void assertImagesLoad(HtmlPage page) throws IOException {
		for (DomElement img : page.getElementsByTagName("img")) {
			// Relative src values are resolved against the page URL before each image is fetched.
			URL url = page.getFullyQualifiedUrl(img.getAttribute("src"));
			assertEquals(url.toString(), 200, client.loadWebResponse(new WebRequest(url)).getStatusCode());
		}
	}

	@Test
	public void jumpBoxOpensTheTypedPageKeepingTheOtherParameters() throws Exception {
		HtmlPage page = client.getPage(BASE + "/paging.jsp?dept=a");
		HtmlInput box = page.getElementByName("_leaf_topage");
		box.setValue("3");
		box.type('\r');
		// Enter in the jump box navigates with pageno placed before the existing dept parameter.
		assertEquals(BASE + "/paging.jsp?pageno=3&dept=a", current().getUrl().toString());

		for (String value : new String[] { "0", "abc", "6" }) {
			box = current().getElementByName("_leaf_topage");
			box.setValue(value);
			box.type('\r');
			assertEquals("4", box.getValue());
		}
		// Each of the three bad values raises one alert, and the page stays on page 3.
		assertEquals(3, alerts.size());
		assertEquals("页码[6]不合法，请输入1到5之间的整数", alerts.get(2));
		assertTrue(current().getUrl().toString().endsWith("pageno=3&dept=a"));

		box = current().getElementByName("_leaf_topage");
		// The go image submits the typed page the same way Enter does.
		box.setValue("5");
		((HtmlElement) current().getFirstByXPath("//img[contains(@src, 'go-2.gif')]")).click();
		assertEquals(BASE + "/paging.jsp?pageno=5&dept=a", current().getUrl().toString());
	}

	@Test
	public void rowsAlternateInColourAndImageLinksShow() throws Exception {
		HtmlPage page = client.getPage(BASE + "/paging.jsp?pageno=2");
		List<HtmlElement> rows = page.getElementById("employees").getElementsByTagName("tr");
		// Row 0 is skipped; of the rows after it, even ones have a background colour and odd ones
		// do not.
		for (int i = 1; i < rows.size(); i++) {
			assertEquals("row " + i, i % 2 == 0, rows.get(i).getAttribute("style").contains("background-color"));
		}
		assertFalse(page.getByXPath("//a[contains(@href, 'pageno=1')]/img[contains(@src, 'top_arrow.gif')]").isEmpty());
		assertImagesLoad(page);
		assertTrue(alerts.isEmpty());
	}

	@Test
	public void staticTreeOpensClosesAndHighlights() throws Exception {
		HtmlPage page = client.getPage(BASE + "/tree.jsp");
		DomElement children = page.getElementById("children_2");
		// Node 2 starts closed. Each click on its controller toggles the children and swaps the
		// plus and minus images.
		assertFalse(children.isDisplayed());
		page.getElementById("controller_2").click();
		assertTrue(children.isDisplayed());
		assertEquals("1", page.getElementById("node_2").getAttribute("state"));
		assertTrue(page.getElementById("controller_2").getAttribute("src").endsWith("Tminus.gif"));
		page.getElementById("controller_2").click();
		assertFalse(children.isDisplayed());
		assertTrue(page.getElementById("controller_2").getAttribute("src").endsWith("Tplus.gif"));

		page.getElementById("controller_7").click();
		((HtmlElement) page.getElementById("node_8").getElementsByTagName("a").get(0)).click();
		((HtmlElement) page.getElementById("node_9").getElementsByTagName("a").get(0)).click();
		assertFalse(page.getElementById("node_8").getElementsByTagName("a").get(0).getAttribute("style").contains("background"));
		assertTrue(page.getElementById("node_9").getElementsByTagName("a").get(0).getAttribute("style").contains("background"));
		assertImagesLoad(page);

		// A path parameter opens node 7 on load and leaves node 2 closed.
		page = client.getPage(BASE + "/tree.jsp?path=/7/9/");
		assertTrue(page.getElementById("children_7").isDisplayed());
		assertFalse(page.getElementById("children_2").isDisplayed());
	}

	/** 点击第index个"…"按钮，返回打开的选择窗口 */
	private HtmlPage openPicker(HtmlPage page, int index) throws Exception {
		((HtmlElement) page.getElementsByName("_tree_win_btn").get(index)).click();
		// The picker opens as a top-level window named _tree_browser.
		for (WebWindow window : client.getTopLevelWindows()) {
			if ("_tree_browser".equals(window.getName())) {
				return (HtmlPage) window.getEnclosedPage();
			}
		}
		throw new AssertionError("选择窗口没有打开");
	}

	@Test
	public void textPickerFillsTheField() throws Exception {
		HtmlPage page = client.getPage(BASE + "/tree.jsp");
		HtmlPage picker = openPicker(page, 0);
		// Node 2 is opened first so that node 3's radio button can be clicked.
		picker.getElementById("controller_2").click();
		((HtmlRadioButtonInput) picker.getElementById("node_3").getElementsByTagName("input").get(0)).click();
		((HtmlElement) picker.getFirstByXPath("//input[@value='确定']")).click();

		assertEquals("开发组", ((HtmlInput) page.getElementByName("deptName")).getValue());
		assertEquals("3", ((HtmlInput) page.getElementByName("deptId")).getValue());
	}

	@Test
	public void listPickerLoadsChildrenOnDemandAndFillsTheList() throws Exception {
		HtmlPage page = client.getPage(BASE + "/tree.jsp");
		HtmlPage picker = openPicker(page, 1);
		// In the list picker, node 3 does not exist until node 2 is opened.
		assertEquals(null, picker.getElementById("node_3"));
		picker.getElementById("controller_2").click();
		client.waitForBackgroundJavaScript(2000);
		assertTrue(picker.getElementById("node_3").isDisplayed());
		picker.getElementById("controller_2").click();
		picker.getElementById("controller_2").click();
		// Closing and reopening node 2 must not load its children a second time.
		assertEquals(1, picker.getByXPath("//div[@id='node_3']").size());

		((HtmlCheckBoxInput) picker.getElementById("node_2").getElementsByTagName("input").get(0)).click();
		assertTrue(((HtmlCheckBoxInput) picker.getElementById("node_4").getElementsByTagName("input").get(0)).isChecked());
		((HtmlElement) picker.getFirstByXPath("//input[@value='确定']")).click();

		HtmlSelect list = page.getElementByName("deptIds");
		// Checking node 2 also checks its children; the list then holds three options, with 技术部
		// first and value 4 third.
		assertEquals(3, list.getSelectedOptions().size());
		assertEquals("技术部", list.getOption(0).getText());
		assertEquals("4", list.getOption(2).getValueAttribute());
	}

	@Test
	public void optionUndoesAChoiceThatIsNotPermitted() throws Exception {
		HtmlPage page = client.getPage(BASE + "/tree.jsp");
		HtmlSelect select = page.getElementByName("dept");
		// Index 2 holds value 3, which is permitted.
		select.setSelectedIndex(2);
		assertEquals("3", select.getSelectedOptions().get(0).getValueAttribute());
		// Choosing the option at index 3 is undone, leaving index 2 selected.
		select.setSelectedAttribute(select.getOption(3), true);
		assertEquals(2, select.getSelectedIndex());
	}
}
