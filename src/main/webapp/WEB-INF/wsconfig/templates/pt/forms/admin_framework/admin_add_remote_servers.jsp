<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The remote servers just registered (remoteServerList): name, URL and databases. --%>
<table>
<c:forEach var="server" items="${remoteServerList}">
<tr><td><c:out value="${server.name}"/></td><td><c:out value="${server.url}"/></td>
<td><c:forEach var="db" items="${server.databases}" varStatus="s"><c:if test="${not s.first}">, </c:if><c:out value="${db.label}"/></c:forEach></td></tr>
</c:forEach>
</table>
