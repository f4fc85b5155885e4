<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>token: <c:out value="${user.token}"/></p>
<c:url var="searchUrl" value="formLoaderRestrictions.do"><c:param name="formName" value="searchForm"/><c:param name="searchMgrRequired" value="true"/><c:param name="token" value="${user.token}"/></c:url>
<c:url var="statusUrl" value="statusSummaryAction.do"><c:param name="method" value="initStatusSummary"/><c:param name="formName" value="statusSummary"/><c:param name="token" value="${user.token}"/></c:url>
<p><a href="${searchUrl}">Search</a> <a href="${statusUrl}">Status</a></p>
</body></html>
