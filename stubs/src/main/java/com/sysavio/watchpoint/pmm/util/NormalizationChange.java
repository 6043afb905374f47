// Stand-in for the platform's normalization change record: which rule of which rule set changed a title.
package com.sysavio.watchpoint.pmm.util;

import java.io.Serializable;

public class NormalizationChange implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int ruleSetId;
	private final int ruleId;
	private final String ruleSetName;

	public NormalizationChange(int ruleSetId, int ruleId, String ruleSetName) {
		this.ruleSetId = ruleSetId;
		this.ruleId = ruleId;
		this.ruleSetName = ruleSetName;
	}

	public int getRuleSetId() {
		return ruleSetId;
	}

	public int getRuleId() {
		return ruleId;
	}

	public String getRuleSetName() {
		return ruleSetName;
	}
}
