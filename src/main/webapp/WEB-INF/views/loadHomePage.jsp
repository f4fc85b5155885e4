<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p><c:out value="${homePage}"/> (admin defined: ${isAdminDefined}, as admin: ${asAdmin})</p>
</body></html>
