/*
 * Shared constant names for a request/response interface: action names with matching integer IDs,
 * request parameter keys, XML element and attribute names, and fixed result values. Classes that
 * implement this interface can use the names without qualification.
 */
package com.torlavex.cs.integration;

/**
 * Every field in an interface is implicitly public, static and final, so the explicit modifiers
 * below add nothing.
 */
public interface CsInterfaceApiConstants {
	
	/** The value of the parameter with this key is what to execute */
	public static final String ACT_GET_TOKEN				= "get_token";
	/**
	 * Each ACT_ string has an ID_ integer with a matching name; there are twenty of each.
	 */
	public static final String ACT_GET_SHOW_URL			= "get_show_url";
	public static final String ACT_GET_HOME_URL			= "get_home_url";
	public static final String ACT_GET_ASSIGNED_TO_ME_QUERY	= "get_assigned_to_me_query";
	public static final String ACT_AUTH_TOKEN				= "authenticate_token";
	public static final String ACT_GET_ROLES				= "get_roles";
	public static final String ACT_LOGIN_USER				= "login_user";
	/**
	 * Unlike the other action names, this value is in camel case, so anything that matches on it
	 * has to use this exact spelling.
	 */
	public static final String ACT_GET_CCM_PROPERTIES		= "getCcmProperties";
	public static final String ACT_CAN_ASSOCIATE_TASK		= "can_associate_task";
	public static final String ACT_CAN_DISASSOCIATE_TASK	= "can_disassociate_task";
	public static final String ACT_ASSOCIATE_TASK			= "associate_task";
	public static final String ACT_DISASSOCIATE_TASK		= "disassociate_task";
	public static final String ACT_QUERY_CRS				= "query";
	public static final String ACT_GET_SIMPLE_ATTRIBUTE_DEFS = "get_simple_attribute_defs";
	public static final String ACT_GET_TASKS_FOR_CR			= "get_tasks_for_cr";
	public static final String ACT_GET_ATTRIBUTES			= "get_attributes";
	public static final String ACT_GET_CRS_FOR_TASKS		= "get_crs_for_task";
	public static final String ACT_SLEEP					= "sleep";
	public static final String ACT_IS_CENTRAL               = "is_central";
	public static final String ACT_GET_BULK_ATTRIBUTES      = "get_bulk_attributes";
	
	/**
	 * IDs are distinct and run from 0 to 19 with no gaps, but their order differs from the order
	 * of the ACT_ strings above.
	 */
	public static final int    ID_GET_TOKEN 				= 0;
	public static final int    ID_GET_SHOW_URL 				= 1;
	public static final int    ID_GET_HOME_URL 				= 2;
	public static final int    ID_AUTH_TOKEN 				= 3;
	public static final int    ID_GET_ROLES 				= 4;
	public static final int    ID_LOGIN_USER 				= 5;
	public static final int    ID_GET_CCM_PROPERTIES 		= 6;
	/**
	 * This ID is 7 even though its action string is listed fourth among the ACT_ constants.
	 */
	public static final int    ID_GET_ASSIGNED_TO_ME_QUERY 	= 7;
	public static final int    ID_CAN_ASSOCIATE_TASK		= 8;
	public static final int    ID_CAN_DISASSOCIATE_TASK		= 9;
	public static final int    ID_ASSOCIATE_TASK 			= 10;
	public static final int    ID_DISASSOCIATE_TASK 		= 11;
	public static final int    ID_QUERY_CRS 				= 12;
	public static final int    ID_GET_SIMPLE_ATTRIBUTE_DEFS = 13;
	public static final int    ID_GET_TASKS_FOR_CR			= 14;
	public static final int    ID_GET_ATTRIBUTES			= 15;
	/**
	 * Its name ends in TASK, while the matching string constant, ACT_GET_CRS_FOR_TASKS, ends in
	 * TASKS; both go with the value "get_crs_for_task".
	 */
	public static final int    ID_GET_CRS_FOR_TASK			= 16;
	public static final int    ID_SLEEP						= 17;
	public static final int    ID_IS_CENTRAL				= 18;
	public static final int	   ID_GET_BULK_ATTRIBUTES	= 19;
	
	/**
	 * This is the key whose value is one of the ACT_ strings.
	 */
	public static final String PARAM_ACTION 		= "ACTION_FLAG";
	public static final String PARAM_USER 			= "user";
	public static final String PARAM_ROLE 			= "role";
	public static final String PARAM_TOKEN 			= "token";
	public static final String PARAM_DATABASE 		= "database";
	public static final String PARAM_PROBLEM_NO 	= "problem_number";
	public static final String PARAM_ROUTER_TOKEN 	= "router_token";
	public static final String PARAM_ID 			= "id";
	/**
	 * The key text is "generic_data"; it has nothing in common with the constant's name.
	 */
	public static final String PARAM_PASSWORD      = "generic_data";
	
	/**
	 * The keys in this group are one to four characters long, while the keys above are full words.
	 */
	public static final String PARAM_CRID			= "cr";
	public static final String PARAM_CVID			= "cvid";
	public static final String PARAM_TASK_ID		= "t";
	public static final String PARAM_QUERY			= "q";
	public static final String PARAM_ATTRIBUTE		= "a";
	
	/**
	 * TAG_ values are upper-case element names, unlike the lower-case and camel-case names that
	 * HomePages uses.
	 */
	public static final String TAG_CRAPI_DATA 				= "CRAPI_DATA";
	public static final String TAG_TOKEN 					= "TOKEN";
	public static final String TAG_SHOW_URL 				= "SHOW_URL";
	public static final String TAG_HOME_URL 				= "HOME_URL";
	public static final String TAG_ERROR					= "ERROR";
	public static final String TAG_ASSIGNED_TO_ME_QUERY 	= "ASSIGNED_TO_ME_QUERY";
	public static final String TAG_RESULT 					= "RESULT";
	public static final String TAG_TASK 					= "TASK";
	public static final String TAG_CHANGE_REQUEST 			= "CHANGE_REQUEST";
	public static final String TAG_CRID						= "CRID";
	public static final String TAG_CVID						= "CVID";
	public static final String TAG_ATTRIBUTES				= "ATTRIBUTES";
	public static final String TAG_ATTRIBUTE				= "ATTRIBUTE";
	public static final String TAG_NAME						= "NAME";
	public static final String TAG_BOOLEAN_VALUE			= "BOOLEAN_VALUE";
	public static final String TAG_DATE_VALUE				= "DATE_VALUE";
	public static final String TAG_STRING_VALUE				= "STRING_VALUE";
	public static final String TAG_ATTRIBUTE_DEF			= "ATTRIBUTE_DEF";
	public static final String TAG_ALIAS					= "ALIAS";
	public static final String TAG_AUTHENTICATE_TOKEN 		= "AUTHENTICATE_TOKEN";
	public static final String TAG_ROLES					= "ROLES";
	public static final String TAG_LOGIN_USER				= "LOGIN_USER";
	public static final String TAG_ROUTER_PORT          	= "ROUTER_PORT";
	public static final String TAG_CCM_HOME             	= "CCM_HOME";
	public static final String TAG_RELEASE					= "RELEASE";
	
	/**
	 * The only attribute name defined here, as opposed to an element name.
	 */
	public static final String ATTR_TYPE 					= "TYPE";
	
	
	/**
	 * Lower-case fixed values; the two below are named as errors.
	 */
	public static final String VAL_GENERIC 					= "generic";
	public static final String VAL_INVALID_TOKEN 			= "invalid_token";
	public static final String LICENSE_ERROR 				= "license_error";
	public static final String LOGIN_ERROR 					= "login_error";

}
