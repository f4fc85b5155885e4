<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>roles: <c:out value="${roles}"/></p>
</body></html>
