<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*" %>
<%@ taglib uri="urn:plugins:tree" prefix="tree" %>
<html>
<head><meta charset="UTF-8"><title>树形示例</title></head>
<body>
<table><tr><td valign="top" width="300">
<tree:explorer provider="com.zaldavan.example.DeptProvider">
	<tree:node id="dept" path="${param.path}">
		<tree:line show="${dept}" leafHref="detail.jsp" target="detail"/>
	</tree:node>
</tree:explorer>
</td><td valign="top"><iframe name="detail" width="400" height="200" frameborder="0"></iframe></td></tr></table>

<form action="tree.jsp">
	<p>部门：<tree:window textId="deptName" valueId="deptId" provider="com.zaldavan.example.DeptProvider"/></p>
	<p>多个部门：<tree:window type="list" valueId="deptIds" provider="com.zaldavan.example.DeptProvider" loadMode="dynamic"/></p>
	<p>可选部门：
	<tree:explorer provider="com.zaldavan.example.DeptProvider">
		<tree:node id="option" divTag="false" hasIcon="false">
			<tree:option name="dept" value="${option.id}" text="${option}" licence="<%=new Vector(Arrays.asList(new String[] {\"2\", \"3\", \"4\", \"7\", \"8\"}))%>"/>
		</tree:node>
	</tree:explorer>
	</p>
	<input type="submit" value="提交">
</form>
</body>
</html>
