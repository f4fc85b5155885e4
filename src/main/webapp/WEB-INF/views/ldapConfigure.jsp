<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<form action="tdsConnectionCheckAction.do" method="post"><input type="hidden" name="method" value="checkLDAPConnection"/>
<c:forEach var="n" items="url,adminUser,loginAttribute,searchBase,filterCriteria,groupNameAttribute,groupMemberAttribute,groupObjectValue"><c:out value="${n}"/> <input name="${n == 'adminUser' ? 'user' : n}" value="<c:out value="${requestScope[n]}"/>"/><br/></c:forEach>
Password <input name="password" type="password"/> Sub-tree <input name="searchSubTree" type="checkbox"/> Test <input name="testConnectionEnabled" type="checkbox" value="true"/> Secondary <input name="configureSecondaryDS" type="checkbox"/>
<input type="submit"/></form>
</body></html>
