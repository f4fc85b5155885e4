<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.cmapi.CcmApi,com.torlavex.cs.cmapi.CcmApiException" %>
<html><body>
<%@ include file="common.jspf" %>
<%-- the export of the databases chosen below, with the user's token, name, default password and e-mail --%>
<c:if test="${not empty paramValues.dbList}"><jsp:useBean id="migration" class="com.torlavex.cs.user.UserMigration"/><jsp:setProperty name="migration" property="*"/><%
    try { request.setAttribute("exportResult", migration.initiateUserExport(new CcmApi().GetActiveUserInfo(migration.getToken()))); }
    catch (CcmApiException e) { request.setAttribute("exportError", e.getMessage()); } %>
<c:if test="${not empty exportError}"><p class="error"><c:out value="${exportError}"/></p></c:if><p>${exportResult}</p></c:if>
<form action="exportUsersAction.do" method="post"><input type="hidden" name="token" value="<c:out value="${user.token}"/>"/><input type="hidden" name="user" value="<c:out value="${user.userName}"/>"/>
<c:forEach var="db" items="${exportUsersForm.map.databaseList}"><input type="checkbox" name="dbList" value="<c:out value="${db.name}"/>"/><c:out value="${db.label}"/><br/></c:forEach>
Default password (%username: the user's name) <input name="defaultPassword" required/> E-mail <input name="defaultEmail"/> <input type="submit"/></form>
</body></html>
