package com.sysavio.cms.rules.customrules;

import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.Map;

/**
 * A custom rule that checks a title: the rule's actions run when it answers true.
 */
public interface CustomValidationRule extends CustomRule {

    /**
     * @param parameters the parameter values by key, parsed to their data types
     */
    boolean evalulteCriteria(Map<String, Object> parameters, Title title);
}
