package com.sysavio.cms.rules.service;

import java.util.List;

/**
 * <p>
 * The interface of the service whose job is to provide information on
 * whether a certain rule can be modified and, if not, why not.
 * </p>
 */
public interface IRuleService {
    /**
     * <p>
     * Return whether a rule can be deleted.
     * </p>
     * 
     * @param ruleId {@code long} - the rule ID
     * @return {@link RuleServiceStatus}
     */
    RuleServiceStatus canDelete(long ruleId);

    /**
     * <p>
     * Return whether a list of sites can be dissociated from a rule.
     * </p>
     * 
     * @param ruleId {@code long} - the rule ID
     * @param siteIds {@link List} of {@link Integer} - the list of site IDs to
     *        check
     * @return {@link RuleServiceStatus}
     */
    RuleServiceStatus canDissociateFromSite(long ruleId, List<Integer> siteIds);

    /**
     * <p>
     * Return whether a rule's schedulable can be removed.
     * </p>
     * 
     * @param ruleId {@code long} - the rule ID
     * @return {@link RuleServiceStatus}
     */
    RuleServiceStatus canRemoveSchedulable(long ruleId);
}
