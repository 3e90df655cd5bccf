/**
 * 页面中名为name的元素
 */
function objIsNull(name) {
	return document.getElementsByName(name);
}
