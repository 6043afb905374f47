package com.sysavio.cms.rules.service;

import com.sysavio.marvin.udt.NormalizationActionChange;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.watchpoint.pmm.util.NormalizationChange;
import com.sysavio.watchpoint.pmm.util.NormalizedItem;

import java.util.List;

/**
 * Builder class for reconstructing JMS message that normalizatin/rule 
 * and destribution system would expect to receive. 
 *
 */
public class RuleResultsBuilder {

	/**
	 * Static helpers only, so no instances are made.
	 */
	private RuleResultsBuilder(){}

	/**
	 * Builds a NormalizedItem based on object that normalization system would send.
	 * @param ruleResults
	 * @return the normalized item, or null if ruleResults is null
	 */
	public static NormalizedItem composeNormalizedItem(RuleResults ruleResults){
		// Null input gives null output rather than an exception.
		if (ruleResults == null) return null;
		NormalizedItem normalizedItem = new NormalizedItem(ruleResults.getTitle(), ruleResults.isModified());
		// A null changes list would throw in the loop, so callers must supply a list, empty if
		// needed.
		List<NormalizationActionChange> changes = ruleResults.getChanges();
		for (NormalizationActionChange change : changes) {
			// Copies only the rule set id, rule id and rule set name from each change.
			NormalizationChange normedChange = new NormalizationChange(change.getRuleSetId(), change.getRuleId(), change.getRuleSetName());
			normalizedItem.addChange(normedChange);
		}
		return normalizedItem;
	}
}
