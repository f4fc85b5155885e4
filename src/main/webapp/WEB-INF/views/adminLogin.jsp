<% request.setAttribute("loginRole", "Admin"); %><%@ include file="login.jsp" %>
