<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p><c:out value="${problem_number}"/>: <c:out value="${problem_synopsis}"/></p>
<p><c:out value="${crstatusLabel}"/>: <c:out value="${crstatus}"/>, <c:out value="${releaseLabel}"/>: <c:out value="${release}"/></p>
<p><c:out value="${problem_description}"/></p>
</body></html>
