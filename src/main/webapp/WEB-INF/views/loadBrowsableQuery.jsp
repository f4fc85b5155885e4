<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p><c:out value="${browsableQuery}"/></p>
<p>relation filters: <c:out value="${relationFilters}"/></p>
<p>relation attributes: <c:out value="${relationAttributes}"/></p>
</body></html>
