<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<%@ include file="common.jspf" %>
<p>remote server: <c:out value="${remoteServerUrl}"/>, progress: <span id="progress"><c:out value="${progress}"/></span></p>
<p>databases: <c:out value="${databases}"/> (selected: <c:out value="${selectedDatabase}"/>), email: <c:out value="${email}"/></p>
<script src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script src="${pageContext.request.contextPath}/dwr/interface/MigrateUtilsAjax.js"></script>
<script>
function show(r) {
  document.getElementById('progress').textContent = r == null ? 'no migrate running' : r.totalCrs == null ? r : r.completedCrs + ' of ' + r.totalCrs + ' CRs, ' + r.timeRemaining;
  if (r != null && r.totalCrs != null) setTimeout(function() { MigrateUtilsAjax.checkProgress('${token}', show); }, 2000);
}
</script>
<form onsubmit="MigrateUtilsAjax.migrateFrom('${token}', this.database.value, this.email.value || null, show); return false;">
Database <input name="database" value="<c:out value="${selectedDatabase}"/>"/> E-mail <input name="email" value="<c:out value="${email}"/>"/>
<input type="submit" value="Migrate"/> <input type="button" value="Stop" onclick="MigrateUtilsAjax.cancel('${token}', this.form.database.value, show)"/>
</form>
</body></html>
