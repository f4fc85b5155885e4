<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Login</title>
<script src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script src="${pageContext.request.contextPath}/dwr/interface/LoginUtilsAjax.js"></script>
<script>
function reLogin(f) {
  LoginUtilsAjax.reLogin(f.user.value, f.password.value, f.role.value, f.database.value, function(r) {
    if (r.authSuccess) location = f.context.value;
    else document.getElementById('error').innerHTML = r.errorMessage;
  });
  return false;
}
</script></head>
<body>
<p id="error" class="error"><c:out value="${reLoginForm.map.errorMsg}"/></p>
<form onsubmit="return reLogin(this)">
<input type="hidden" name="role" value="<c:out value='${reLoginForm.map.role}'/>"/>
<input type="hidden" name="database" value="<c:out value='${reLoginForm.map.database}'/>"/>
<input type="hidden" name="context" value="<c:out value='${reLoginForm.map.context}'/>"/>
<c:out value="${reLoginForm.map.databaseAlias}"/> (<c:out value="${reLoginForm.map.role}"/>)
User <input name="user"/> Password <input name="password" type="password"/>
<input type="submit" value="Login"/>
</form>
</body></html>
