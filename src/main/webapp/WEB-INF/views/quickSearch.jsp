<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>found: <c:out value="${foundCrs}"/></p>
<p>recent: <c:out value="${recentCrs}"/></p>
<p>previous page: ${previous}, next page: ${next}</p>
</body></html>
