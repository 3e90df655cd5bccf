//跳转所需的参数
var _leafPageName, _leafDefaultValue, _leafInputName, _leafMaxPage, _leafParam;

/**
 * 保存跳转所需的参数
 */
function setLeafEnvironment(pageName, defaultValue, inputName, maxPage, param) {
	_leafPageName = pageName;
	_leafDefaultValue = defaultValue;
	_leafInputName = inputName;
	_leafMaxPage = maxPage;
	_leafParam = param;
}

/**
 * 跳转框中按回车时跳转，不提交表单
 */
function keyDown4Leaf(event) {
	event = event || window.event;
	if (event.keyCode == 13) {
		leaf();
		return false;
	}
}

/**
 * 跳至跳转框中的页码，页码不合法时提示并恢复默认值
 */
function leaf() {
	var input = objIsNull(_leafInputName)[0];
	var value = input.value.replace(/^\s+|\s+$/g, "");
	var pageNo = parseInt(value, 10);
	if (/^\d+$/.test(value) && pageNo >= 1 && pageNo <= _leafMaxPage) {
		location.href = location.pathname + "?" + _leafPageName + "=" + pageNo + _leafParam;
		return true;
	}
	alert("页码[" + value + "]不合法，请输入1到" + _leafMaxPage + "之间的整数");
	input.value = _leafDefaultValue;
	return false;
}

/**
 * 表格最后rows行中每隔一行设置背景色
 */
function alterTableRowColor(tableId, rows, color) {
	var tableRows = document.getElementById(tableId).rows;
	for (var i = tableRows.length - rows + 1; i < tableRows.length; i += 2) {
		tableRows[i].style.backgroundColor = color;
	}
}

/**
 * 页面中没有id为tableId的表格时提示
 */
function hasTable(tableId) {
	if (document.getElementById(tableId) == null) {
		alert("没有找到与tableId属性值[" + tableId + "]相匹配的表格");
	}
}
