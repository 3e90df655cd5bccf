<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="urn:plugins:paging" prefix="paging" %>
<html>
<head><meta charset="UTF-8"><title>分页示例</title></head>
<body>
<paging:page provider="com.zaldavan.example.EmployeeProvider" row="10" alterColor="#E8EEF8" tableId="employees">
<table id="employees" border="1" cellspacing="0" cellpadding="3">
	<tr><th>序号</th><th>编号</th><th>姓名</th><th>部门</th></tr>
<paging:pageRow id="employee">
	<tr><td>${dataIndex}</td><td>${employee[0]}</td><td>${employee[1]}</td><td>${employee[2]}</td></tr>
</paging:pageRow>
</table>
<paging:pageInfo empty="没有数据"/><br>
<paging:pageLink hasPageNo="true" pages="3"/><br>
<paging:pageLink mode="image" hasGo="false"/>
</paging:page>
</body>
</html>
