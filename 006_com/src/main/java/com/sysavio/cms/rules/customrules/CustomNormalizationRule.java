package com.sysavio.cms.rules.customrules;

import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.Map;

/**
 * A custom rule that changes a title's metadata and reports what it did.
 */
public interface CustomNormalizationRule extends CustomRule {

    /**
     * @param parameters the parameter values by key, parsed to their data types
     */
    RuleResults runRule(Map<String, Object> parameters, Title title);
}
