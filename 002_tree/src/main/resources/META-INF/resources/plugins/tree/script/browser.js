//选择结果的去处
var _treeBrowser = null;

/**
 * 打开树选择窗口，记下选择结果的去处
 */
function getBrowser(url, type, textId, valueId, mode, script, width, height) {
	_treeBrowser = { type: type, textId: textId, valueId: valueId, mode: mode };
	window.open(url, "_tree_browser", "width=" + width + ",height=" + height + ",resizable=yes,scrollbars=yes");
}
