<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>CR attributes: <c:out value="${crSearchDisplayAttribtues}"/>, task attributes: <c:out value="${taskSearchDisplayAttribtues}"/></p>
<form action="performSearch.do" method="post"><input type="hidden" name="token" value="<c:out value="${user.token}"/>"/><input type="hidden" name="databases" value="all"/>
<input name="searchString"/> <select name="objectType"><option>both</option><option>problem</option><option>task</option></select>
<input type="hidden" name="crSortOrder" value="problem_number"/><input type="hidden" name="crDirection" value="ascending"/>
<input type="hidden" name="taskSortOrder" value="task_number"/><input type="hidden" name="taskDirection" value="ascending"/>
<input type="submit" value="Search"/></form>
</body></html>
