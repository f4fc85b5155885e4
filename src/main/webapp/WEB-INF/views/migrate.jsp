<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>remote server: <c:out value="${remoteServerUrl}"/>, progress: <c:out value="${progress}"/></p>
<p>databases: <c:out value="${databases}"/> (selected: <c:out value="${selectedDatabase}"/>), email: <c:out value="${email}"/></p>
</body></html>
