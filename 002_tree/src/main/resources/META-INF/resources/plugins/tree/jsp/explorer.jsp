<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*" %>
<%@ taglib uri="urn:plugins:tree" prefix="tree" %>
<%
	//tree:window和tree:input放入地址中的参数
	String valueId = request.getParameter("valueId");
	String type = request.getParameter("type");
	String maxDeep = request.getParameter("maxDeep");

	//tree:window按valueId放入会话的关键字和权限许可集合，动态装载时关键字加上节点id
	Hashtable key = new Hashtable();
	Hashtable sessionKey = (Hashtable) session.getAttribute("_tree_win_key_" + valueId);
	if (sessionKey != null) key.putAll(sessionKey);
	if ("add".equals(request.getParameter("action"))) key.put("id", request.getParameter("id"));
	Vector licence = (Vector) session.getAttribute("_tree_win_licence_" + valueId);
%>
<html>
<head><meta charset="UTF-8"><title>选择</title></head>
<body>
<tree:explorer provider="<%=request.getParameter(\"provider\")%>" key="<%=key%>" licence="<%=licence%>"
		mode="<%=request.getParameter(\"loadMode\")%>" leafOnly="<%=\"true\".equals(request.getParameter(\"leafOnly\"))%>"
		rtChildCount="<%=\"true\".equals(request.getParameter(\"rtChildCount\"))%>" maxDeep="<%=maxDeep == null ? -1 : Integer.parseInt(maxDeep)%>">
	<tree:node id="node" path="<%=request.getParameter(\"path\")%>" leafIcon="<%=request.getParameter(\"leafIcon\")%>">
		<tree:input show="${node}" name="<%=valueId%>" type="<%=type == null ? \"radio\" : type%>"/>
	</tree:node>
</tree:explorer>
<p><input type="button" value="确定" onclick="returnNodes();"> <input type="button" value="取消" onclick="window.close();"></p>
<script>
//把选中的节点(值为"id:text")交给打开本窗口的tree:window
function returnNodes() {
	var target = opener._treeBrowser;
	var doc = opener.document;
	var boxes = document.getElementsByName(target.valueId);
	var ids = [], texts = [];
	for (var i = 0; i < boxes.length; i++) {
		if (!boxes[i].checked) continue;
		var value = boxes[i].value;
		var colon = value.indexOf(":");
		ids.push(value.substring(0, colon));
		texts.push(value.substring(colon + 1));
	}
	if (target.type == "list") {
		var select = doc.getElementsByName(target.valueId)[0];
		select.options.length = 0;
		for (var i = 0; i < ids.length; i++) {
			var option = doc.createElement("option");
			option.value = ids[i];
			option.text = texts[i];
			option.selected = true;
			select.appendChild(option);
		}
	} else if (ids.length > 0) {
		doc.getElementsByName(target.textId)[0].value = texts[0];
		doc.getElementsByName(target.valueId)[0].value = ids[0];
		if (target.mode == "refresh") {
			opener.location.href = setParam(setParam(opener.location.href, target.textId, texts[0]), target.valueId, ids[0]);
		}
	}
	window.close();
}
</script>
</body>
</html>
