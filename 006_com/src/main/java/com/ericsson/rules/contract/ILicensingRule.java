package com.ericsson.rules.contract;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Local EJB contract for reading licensing rules and their license associations, addressed by rule
 * id.
 */
@Local
public interface ILicensingRule {
    /**
     * Get information for a specific licensing rule.
     * @param ruleId to identify the rule in the database.
     * @return an object to carry basic information about the licensing rule.
     */
    LicensingRule getLicensingRule(long ruleId);

    /**
     * Find all licenses assigned to a specific licensing rule in the DB.
     * @param ruleId to identify the rule in the database.
     * @return a list of License Ids.
     */
    List<Long> identifyLicenses(long ruleId);

    /**
     * Delete all licence associations with the specified licensing rule from the DB.
     * @param ruleId to identify the rule in the database.
     * @return boolean indication of success.
     */
    boolean deleteAssignedLicensingRule(long ruleId);

    /**
     * Get all IDs of licenses that have associations with a rule.
     * @return a set of IDs.
     */
    Set<Long> getAllAssigendLicences();
}
