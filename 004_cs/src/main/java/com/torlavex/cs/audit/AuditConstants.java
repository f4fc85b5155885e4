/*
 * Shared audit vocabulary: one string key plus enums naming operation kinds, actions, object
 * kinds, package operations and types, and server registration actions.
 */
package com.torlavex.cs.audit;

public interface AuditConstants {
	/**
	 * The modifiers are redundant here, since every interface field is public, static and final,
	 * and any implementing class can use this key unqualified.
	 */
	public static final String MIGRATE_DETAILS = "migrate_details";

	public enum OperationType {
		USER,
		PACKAGE,
		ACL,
		ACL_ACTIVATION,
		DATABASE,
		SERVER,
		MIGRATE
	}
	public enum ActionType
	{
		ADD,
		DELETE,
		MODIFY
	}
	public enum ObjectType
	{
		CR,
	 	TASK,
	 	OBJECT
	}
	public enum PackageOperation
	{
		INSTALL,
		UNINSTALL
	}
	public enum PackageType
	{
		CRPROCESS,
		CHANGE_REPORTS,
		CUSTOMIZATION,
		PATCH
	}
	public enum ServerOperation
	{
		REGISTER,
		UNREGISTER
	}
}
