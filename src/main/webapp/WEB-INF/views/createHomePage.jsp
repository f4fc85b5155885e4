<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>home page: <c:out value="${editHomePage}"/> (edit: ${editMode}, as admin: ${asAdmin})</p>
<p>CR reports: <c:out value="${crAdHocReports}"/></p>
<p>task reports: <c:out value="${taskAdHocReports}"/></p>
</body></html>
