<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The message of a home page action that succeeded, then the page the action names as jspPage. --%>
<%@ include file="/WEB-INF/views/common.jspf" %>
<c:if test="${not empty jspPage}"><jsp:include page="${jspPage}"/></c:if>
