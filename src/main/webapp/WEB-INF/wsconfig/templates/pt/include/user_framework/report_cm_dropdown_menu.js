<SCRIPT TYPE="text/javascript">
<!-- WSLET CODE=PTLoadData CCM_SECURITY_DATA CCM_USER /WSLET -->
// The CM menu of the report rows: DropDownMenu(link, event, menu, user database, cvid, item database)
// runs the chosen action on the item through the applet of sc_cm_applet.inc.
var taskMenu = [["Show", "show"]], objectMenu = taskMenu, cmMenu = null, cmMenuTimer = null;
function DropDownMenu(link, event, menu, userDatabase, cvid, itemDatabase) {
  clearTimeout(cmMenuTimer);
  if (cmMenu == null) {
    cmMenu = document.createElement("DIV");
    cmMenu.style.position = "absolute";
    cmMenu.style.background = "white";
    cmMenu.onmouseover = function() { clearTimeout(cmMenuTimer); };
    cmMenu.onmouseout = DelayHideMenu;
    document.body.appendChild(cmMenu);
  }
  cmMenu.innerHTML = "";
  for (var i = 0; i < menu.length; i++) {
    var a = document.createElement("A");
    a.href = "#";
    a.style.display = "block";
    a.appendChild(document.createTextNode(menu[i][0]));
    a.onclick = (function(action) { return function() {
      HideMenu();
      var t = SUB_USE_FORM_TOKEN ? document.forms[0].token.value : (typeof token == "undefined" ? "" : token);
      document.applets["CSCMApplet"].performOperation(user, t, userDatabase, "" + cvid, itemDatabase, action);
      return false;
    }; })(menu[i][1]);
    cmMenu.appendChild(a);
  }
  cmMenu.style.left = event.pageX + "px";
  cmMenu.style.top = event.pageY + "px";
  cmMenu.style.display = "block";
}
function DelayHideMenu() { cmMenuTimer = setTimeout(HideMenu, 1000); }
function HideMenu() { if (cmMenu != null) cmMenu.style.display = "none"; }
</SCRIPT>
