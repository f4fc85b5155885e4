<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p><c:out value="${project}"/></p>
<p>attributes: <c:out value="${attributeNames}"/></p>
</body></html>
