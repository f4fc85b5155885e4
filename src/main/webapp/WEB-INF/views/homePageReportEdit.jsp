<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p><c:out value="${homePageName}"/> / <c:out value="${homePageReportName}"/> (admin defined: ${isAdminDefined}, as admin: ${asAdmin})</p>
<p>reports: <c:out value="${reports}"/></p>
<p>report: <c:out value="${reportEntry}"/></p>
</body></html>
