<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>errors: ${statusSummaryForm.map.errorCount} (central CR database: <c:out value="${centralCrDbName}"/>)</p>
<c:forEach var="e" items="${statusSummaryForm.map.hostErrorList}"><p><c:out value="host: ${e.name}: ${e.errorMessage}"/></p></c:forEach>
<c:forEach var="e" items="${statusSummaryForm.map.databaseErrorList}"><p><c:out value="database: ${e.name}: ${e.errorMessage}"/></p></c:forEach>
<c:forEach var="e" items="${statusSummaryForm.map.remoteServerErrorList}"><p><c:out value="remoteServer: ${e.name}: ${e.errorMessage}"/></p></c:forEach>
<c:forEach var="e" items="${statusSummaryForm.map.licenseErrorList}"><p><c:out value="license: ${e.name}: ${e.errorMessage}"/></p></c:forEach>
<c:forEach var="s" items="${statusSummaryForm.map.systemLoadList}"><c:url var="u" value="statusSummaryAction.do"><c:param name="method" value="getServerSystemInfo"/><c:param name="formName" value="serverSystemInfo"/><c:param name="serverName" value="${s.serverName}"/><c:param name="token" value="${user.token}"/></c:url>
<p><a href="${u}"><c:out value="${s.serverName}"/></a><c:forEach var="d" items="${s.databaseObjects}"> <c:out value="${d.databaseAlias}"/> (${d.activeUserCount} users, ${d.cmSessionCount} sessions)</c:forEach></p></c:forEach>
</body></html>
