<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>databases: <c:out value="${exportUsersForm.map.databaseList}"/></p>
</body></html>
