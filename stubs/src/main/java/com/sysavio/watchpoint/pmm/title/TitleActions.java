// Stand-in for the title manager's enum of actions recorded when a title is saved.
package com.sysavio.watchpoint.pmm.title;

/**
 * Actions a save of a title can report.
 */
public enum TitleActions {
	TITLE_NATIONALIZED_ACTION
}
