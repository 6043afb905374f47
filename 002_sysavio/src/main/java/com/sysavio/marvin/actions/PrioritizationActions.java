/*
 * Exposes one rule action that turns a priority name into the matching Priority constant through
 * the enum's valueOf, which throws on unknown names.
 */
package com.sysavio.marvin.actions;

import com.sysavio.marvin.metadata.ActionAnnotations;
import com.sysavio.marvin.udt.Priority;

@ActionAnnotations(name="PRIORITIZATION")
public class PrioritizationActions extends Action {
	
	@ActionAnnotations.Action(
			name = "setPriorityLabel",
			params = {"priority"})
	public Priority setPriority(String priority) {
		return Priority.valueOf(priority);
	}
	
}
