package com.torlavex.cs.process;

import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * TrelationUpgrader - converts deprecated trelation triggers into trigger scripts.
 */
public class TrelationUpgrader {
	@SuppressWarnings({"UnusedDeclaration"})
	public static final String SCCS_ID = "@(#) %full_filespec: TrelationUpgrader.java,6:java:W#1 %";

	/**
	 * This trigger script will be put in the transition to handle a deprecated trelation trigger.
	 * The parameter is the deprecated trelation trigger.
	 */
	public static final String UNKNOWN_TRELATION_TRIGGER = "warn_about_missing_trelation.js";

	private final ProcessUpgradeWarnings warnings;

	/**
	 * This is the list of trelation triggers that are considered to be obsolete.
	 */
	private final Set<String> obsolete = new HashSet<String>();

	/**
	 * This is a map of trelation triggers that have an obvious upgrade path, mapping them to triggers.
	 */
	private final Map<String, String> upgradeable = new HashMap<String, String>();

	/**
	 * Obsolete trelations are dropped and upgradeable ones map to a fixed trigger script command;
	 * keys match exactly and case-sensitively after trimming.
	 */
	TrelationUpgrader(ProcessUpgradeWarnings warnings) {
		this.warnings = warnings;

		obsolete.addAll(Arrays.asList(
				/*
				 * All five of the 'set' methods (resolver, priority, release, modifiable_in, status) are obsolete.
				 */
				"set associated task resolver",
				"set associated task priority",
				"set associated task release",
				"set associated task modifiable_in",
				"set associated task status"));

		upgradeable.put("update modifiable non-completed associated task", "bsf copy_attributes_to_associated_tasks.js resolver -ifnotstate completed");
		upgradeable.put("update modifiable deferred associated task", "bsf transition_associated_tasks.js task_assigned -ifstate task_deferred");

		upgradeable.put("Check all child problems terminal", "verify: bsf verify_related_change_request_states.js child_problem probreject forwarded duplicate concluded obsolete");

		upgradeable.put("verify associated tasks are completed", "verify: bsf verify_associated_task_states.js completed");

		upgradeable.put("create duplicate relationship", "bsf create_relationship.js duplicate -from _DUPLICATE");

		upgradeable.put("create associated task for rework", "bsf create_associated_task.js \"(rework) See CR %problem_number: %problem_synopsis\"");

		upgradeable.put("create associated task", "bsf create_associated_task.js \"See CR %problem_number: %problem_synopsis\"");

		upgradeable.put("delete modifiable associated tasks", "bsf transition_associated_tasks.js deleted");

		upgradeable.put("defer modifiable associated tasks", "bsf transition_associated_tasks.js task_deferred");
	}

	private boolean isObsolete(String trelation) {
		return obsolete.contains(trelation);
	}

	/**
	 * @pre isObsolete(trelation) == false
	 */
	private String getOneReplacementTrigger(String trelation, String transition) {
		// Exact lookup; any text not listed falls through to the warning script.
		final String replacement = upgradeable.get(trelation);

		if (replacement != null) {
			return replacement;
		}

		// A warning is recorded for each unknown occurrence, so a repeated trelation warns more
		// than once.
		warnings.addTrelationWarning(PTUtility.getStringProvider().getResourceString("trelationXForTransitionXWarning", trelation, transition));

		// Double quotes become two single quotes so the argument stays one quoted string, e.g. say
		// "hi" gives bsf warn_about_missing_trelation.js "say ''hi''".
		return "bsf " + UNKNOWN_TRELATION_TRIGGER + " \"" + trelation.replace("\"", "''") + "\"";
	}

	/**
	 * Convert all of the trelation triggers in the specified list into replacements that either:
	 * + are trigger script invocations
	 * + invoke a dummy trigger script that warns the user
	 * @param inputtedTriggers the triggers to examine
	 * @param after the triggers that we will not include (from the transition's "after" list already)
	 */
	List<String> getReplacementTriggers(String transition, List<String> inputtedTriggers, List<String> after) {
		// The result starts with the whole after list, then replacements in input order.
		final List<String> triggers = new ArrayList<String>(after);

		for (String trigger : inputtedTriggers) {
			trigger = trigger.trim();

			// blank triggers are kept as they are
			if (trigger.equals("")) {
				// Blank entries are kept even when after already holds a blank.
				triggers.add("");
			}
			// obsolete triggers are simply removed
			else if (isObsolete(trigger)) {
				continue;
			}
			else {
				final String replacement = getOneReplacementTrigger(trigger, transition);

				// Replacements already in after are skipped, but two inputs with the same
				// replacement both stay.
				if (!after.contains(replacement)) {
					triggers.add(replacement);
				}
			}
		}

		return triggers;
	}
}
