/*
 * Holds the saved progress of one bulk run, keyed by a correlation id: the titles still awaiting
 * general processing, the rule sets still pending per title for content processing, and the titles
 * that failed. Two flags tell whether earlier state existed and whether the run should move on.
 */
package com.sysavio.marvin.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BulkActionInfo {
	private boolean hasPreviousState;
	private boolean moveOn = false;
	private String correlationId;
	private List<Long> generalProcessingTitleIds;
	private Map<Long, List<Integer>> ruleSetSpecificItems;
	private List<Long> failedTitles;
	
	public BulkActionInfo(boolean hasPreviousSate, String correlationId, List<Long> generalProcessingTitleIds, Map<Long, List<Integer>> ruleSetSpecificItems, List<Long> failedTitles) {
		this.hasPreviousState = hasPreviousSate;
		this.correlationId = correlationId;
		this.generalProcessingTitleIds = generalProcessingTitleIds;
		this.ruleSetSpecificItems = ruleSetSpecificItems;
		this.failedTitles = failedTitles;
	}

	/**
	 * Builds state with empty collections. Here moveOn copies hasPreviousState, so (id, true)
	 * marks an earlier run as finished and (id, false) a fresh start, while the full constructor
	 * leaves moveOn false.
	 */
	public BulkActionInfo(String correlationId, boolean hasPreviousState) {
		this(hasPreviousState, correlationId, new ArrayList<Long>(0), new HashMap<Long, List<Integer>>(0), new ArrayList<Long>(0));
		this.moveOn = hasPreviousState;
	}
	
	public String getCorrelationId() {
		return correlationId;
	}
	
	public Map<Long, List<Integer>> getRuleSetSpecificItems() {
		return ruleSetSpecificItems;
	}
	
	public List<Long> getGeneralProcessingTitleIds() {
		return generalProcessingTitleIds;
	}
	
	public boolean hasPreviousState() {
		return hasPreviousState;
	}
	
	public List<Long> getFailedTitles() {
		return failedTitles;
	}
	
	public boolean moveOn() {
		return moveOn;
	}
}
