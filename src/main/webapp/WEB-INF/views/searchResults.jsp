<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p><c:out value="${searchResults}"/></p>
</body></html>
