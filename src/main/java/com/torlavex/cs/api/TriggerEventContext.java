package com.torlavex.cs.api;

import com.torlavex.cm.annotations.Version;

/**
 * Holds the arguments, the event, the Change trigger API and the
 * script logger passed to a trigger action.
 */
@Version ( "%full_filespec: TriggerEventContext.java,3:java:W#1 %" )
public class TriggerEventContext
{
	// These fields are package-private and not final, so code in this package can replace them
	// after construction. The getters return the stored references, not copies.
	String[] args;
	TriggerEvent event;
	ChangeTriggerApi change; 
	ScriptLogger log;

	public TriggerEventContext(String[] args, TriggerEvent event, ChangeTriggerApi change,
			ScriptLogger log) {
		super();
		this.args = args;
		this.event = event;
		this.change = change;
		this.log = log;
	}
	
	public String[] getArgs() {
		return this.args;
	}

	public TriggerEvent getEvent() {
		return this.event;
	}
	
	public ChangeTriggerApi getApi() {
		return this.change;
	}

	public ScriptLogger getLog() {
		return this.log;
	}
}
