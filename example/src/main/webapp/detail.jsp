<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%
	String path = request.getParameter("path");
	if (path == null || !path.matches("[0-9/]*")) path = "";
%>
<html>
<head><meta charset="UTF-8"><title>部门</title></head>
<body>
节点路径：<%=path%><br>
<a href="tree.jsp?path=<%=path%>" target="_top">在树中展开到此节点</a>
</body>
</html>
