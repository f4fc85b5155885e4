<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>home pages: <c:out value="${homePages}"/></p>
<p>browsable queries: <c:out value="${browsableQueries}"/></p>
<c:if test="${isAdmin}"><p>admin home pages: <c:out value="${adminHomePages}"/></p><p>admin browsable queries: <c:out value="${adminBrowsableQueries}"/></p></c:if>
<p>closed panels: <c:out value="${closedPanels}"/> (reload: ${codeReload})</p>
</body></html>
