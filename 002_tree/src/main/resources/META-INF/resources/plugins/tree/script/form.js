/**
 * 选中列表的全部选项，使表单提交整个列表
 */
function cancel(valueId) {
	var options = document.getElementsByName(valueId)[0].options;
	for (var i = 0; i < options.length; i++) {
		options[i].selected = true;
	}
}
