<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%-- A home page report as a list; RunJspReport sets queryResults, errorMessage, offlineWarning and style. --%>
<c:out value="${offlineWarning}" escapeXml="false"/>
<c:choose>
<c:when test="${queryResults == null}"><p><c:out value="${errorMessage}"/></p></c:when>
<c:otherwise>
<table class="<c:out value="${style}"/>">
<tr><c:forEach var="a" items="${queryResults.queryResultItems[0].attributes}"><th><c:out value="${a.label}"/></th></c:forEach></tr>
<c:forEach var="item" items="${queryResults.queryResultItems}">
<tr><c:forEach var="a" items="${item.attributes}"><td><c:out value="${a.value}"/></td></c:forEach></tr>
</c:forEach>
</table>
</c:otherwise>
</c:choose>
