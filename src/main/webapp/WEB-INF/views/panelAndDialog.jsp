<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>token: <c:out value="${user.token}"/></p>
</body></html>
