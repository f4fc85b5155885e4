<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The link that reloads the user's home page navigation after its home pages or browsable queries changed. --%>
<c:url var="nav" value="/homePageNavigation.do"><c:param name="token" value="${user.token}"/><c:param name="codeReload" value="true"/></c:url>
<p><a id="homePageNav" href="<c:out value="${nav}"/>">Home pages</a></p>
