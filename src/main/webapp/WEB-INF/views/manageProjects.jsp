<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>projects: <c:out value="${projectData}"/></p>
<p>attributes: <c:out value="${attributeMap}"/></p>
</body></html>
