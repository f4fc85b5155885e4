<jsp:forward page="/userLoginAction.do"/>
