/**
 * 展开/收缩节点id的子节点；动态树第一次展开时先按params装载子节点
 */
function doSkin(id, mode, path, params) {
	var node = document.getElementById("node_" + id);
	var children = document.getElementById("children_" + id);
	var controller = document.getElementById("controller_" + id);
	if (mode == "dynamic" && node.getAttribute("load") == "false") {
		loadChildren(children, params);
		node.setAttribute("load", "true");
	}
	var open = children.style.display == "none";
	children.style.display = open ? "block" : "none";
	controller.src = open ? controller.src.replace("plus.gif", "minus.gif") : controller.src.replace("minus.gif", "plus.gif");
	node.setAttribute("state", open ? "1" : "2");
}

/**
 * 在隐藏的iframe中请求params，把返回的树体放入children
 */
function loadChildren(children, params) {
	var frame = document.getElementsByName("_dynamic_tree_target")[0];
	frame.onload = function () {
		var body = frame.contentWindow.document.querySelector("div[id^='_tree_body_']");
		if (body != null) children.innerHTML = body.innerHTML;
	};
	var anchor = document.getElementById("_dynamic_tree");
	anchor.href = params;
	anchor.click();
}

//高亮的节点链接
var _lightNode = null;

/**
 * 高亮所点击的节点链接，取消上一个的高亮
 */
function setLightColor(event) {
	var link = (event || window.event).target.closest("a._lightColor");
	if (link == null) return;
	if (_lightNode != null) _lightNode.style.backgroundColor = "";
	link.style.backgroundColor = "#C8DCF0";
	_lightNode = link;
}

/**
 * 选中/取消节点下所有节点的复选框
 */
function checkChildren(box) {
	var children = document.getElementById("children_" + box.parentNode.id.substring("node_".length));
	if (children == null) return;
	var boxes = children.querySelectorAll("input[type=checkbox]");
	for (var i = 0; i < boxes.length; i++) {
		if (!boxes[i].disabled) boxes[i].checked = box.checked;
	}
}

//下拉框选择前的下标
var _backIndex = 0;

function backIndex(index) {
	_backIndex = index;
}

/**
 * 撤销不允许的选择(state="30")；refresh模式下带着所选的值重新装载页面
 */
function goto(name, mode, multiple) {
	var select = document.getElementsByName(name)[0];
	for (var i = 0; i < select.options.length; i++) {
		var option = select.options[i];
		if (option.selected && option.getAttribute("state") == "30") {
			if (!multiple) {
				select.selectedIndex = _backIndex;
				return;
			}
			option.selected = false;
		}
	}
	_backIndex = select.selectedIndex;
	if (mode == "refresh") location.href = setParam(location.href, name, select.value);
}
