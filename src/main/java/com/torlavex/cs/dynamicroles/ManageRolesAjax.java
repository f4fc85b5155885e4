/*
 * Saves a complete edited role list sent by an Ajax call: the token's user must pass
 * isCrProcessAdmin(), then ManageRolesHelper applies the differences and any exception becomes an
 * error response carrying its message. The boolean in each AjaxResponseMessage is true on the
 * refusal and failure paths and false on success.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxResponseMessage;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTUtility;

import java.util.List;

import org.apache.log4j.Logger;

@Version("%full_filespec: ManageRolesAjax.java,4:java:W#1 %")
public class ManageRolesAjax {
	private static final Logger log = Logger.getLogger(ManageRolesAjax.class);
	
	public AjaxResponseMessage saveRoles(String token, List<Role> roles) throws AjaxException {		
		UserInfo activeUserInfo = AjaxUtils.activateUser(token);

		/* Is the user Admin for the current database ? */
		boolean userIsCrProcessAdmin = activeUserInfo
				.isCrProcessAdmin();

		if (!userIsCrProcessAdmin) {
			return new AjaxResponseMessage(PTUtility.getSystemData()
					.getResourceString("java0599"), true);

		} else {
			ManageRolesHelper helper = new ManageRolesHelper();
			try {
				// Catches every exception, so the localized partial or full failure messages built
				// by the helper reach the client as text, while the stack trace is only logged.
				helper.updateRoles(activeUserInfo, roles);
			} catch (Exception e) {
				log.error("Failure while saving roles.", e);				
				return new AjaxResponseMessage(e.getMessage(), true);
			}
			return new AjaxResponseMessage(StringBundle.forName("52_patch")
					.getResourceString("successfullySavedRoles"), false);
		}
	}
}
