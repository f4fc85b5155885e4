<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>home pages: <c:out value="${homePages}"/></p>
<p>browsable queries: <c:out value="${browsableQueries}"/></p>
<p>assignments: <c:out value="${assignments}"/></p>
</body></html>
