<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<form action="tdsConnectionCheckAction.do" method="post"><input type="hidden" name="method" value="checkTDSConnection"/>
URL <input name="url" value="<c:out value="${tdsConnectionForm.map.url}"/>"/> User <input name="user" value="<c:out value="${tdsConnectionForm.map.user}"/>"/> Password <input name="password" type="password"/>
<input type="submit"/></form>
</body></html>
