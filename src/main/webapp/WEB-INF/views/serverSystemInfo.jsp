<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<c:if test="${!error}"><p><c:out value="${serverSysInfo.serverName}"/> (central CR database: <c:out value="${centralCrDbName}"/>)</p>
<c:forEach var="d" items="${serverSysInfo.databaseObjects}"><p><c:out value="${d.database} ${d.databaseAlias}: ${d.activeUserCount} users, ${d.cmSessionCount} sessions, sessions ${d.sessionList}"/></p></c:forEach></c:if>
</body></html>
