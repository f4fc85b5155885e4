<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>personal: <c:out value="${personalCrQueries}"/></p>
<p>shared: <c:out value="${sharedCrQueries}"/></p>
<p>system: <c:out value="${systemCrQueries}"/></p>
<p>current: <c:out value="${currentBrowsableQueries}"/> (as admin: ${asAdmin})</p>
</body></html>
