<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><meta charset="UTF-8"><title>标签示例</title></head>
<body>
<ul>
	<li><a href="paging.jsp">分页标签</a></li>
	<li><a href="tree.jsp">树形标签</a></li>
</ul>
</body>
</html>
