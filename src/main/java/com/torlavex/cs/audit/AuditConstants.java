/*
 * Declares the enums that classify audit records (operation, action, server and package
 * operations, package and object types), plus a string constant used for migration details.
 */
package com.torlavex.cs.audit;

public interface AuditConstants {
	public enum OperationType {
		USER, PACKAGE, ACL, ACL_ACTIVATION, DATABASE, SERVER, MIGRATE, ROLES, GHOST_CR_ATTRIBUTES
	};

	public enum ActionType {
		ADD, DELETE, MODIFY
	};
	
	public enum ServerOperation {
		REGISTER, UNREGISTER
	};

	public enum PackageType{
		CRPROCESS, CHANGE_REPORTS, CUSTOMIZATION, PATCH
	};
	
	public enum PackageOperation {
		INSTALL, UNINSTALL
	};
	
	public enum ObjectType {
		CR, TASK, OBJECT,
	};

	public static final String MIGRATE_DETAILS = "migrate_details"; 
	
}
