<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Login</title>
<script src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script src="${pageContext.request.contextPath}/dwr/interface/LoginUtilsAjax.js"></script>
<script>
function login(f) {
  LoginUtilsAjax.login(f.user.value, f.password.value, f.role.value, f.database.value, function(r) {
    if (r.authSuccess) location = 'framesetLoader.do?frameName=panelAndDialog&token=' + encodeURIComponent(r.token);
    else document.getElementById('error').innerHTML = r.errorMessage;
  });
  return false;
}
</script></head>
<body>
<p id="error" class="error"><c:out value="${loginForm.map.errorMsg}"/></p>
<form onsubmit="return login(this)">
User <input name="user"/> Password <input name="password" type="password"/>
Role <input name="role" value="${empty loginRole ? 'User' : loginRole}"/> Database <input name="database"/>
<input type="submit" value="Login"/>
</form>
</body></html>
