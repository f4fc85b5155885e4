<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The message of a home page action that failed (errorMessage) or answered (message). --%>
<%@ include file="/WEB-INF/views/common.jspf" %>
