package com.ericsson.rules.fieldprovider.metadataenhancement;

import com.sysavio.marvin.udt.ShallowRuleSet;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.Collection;

import javax.ejb.Local;

/**
 * Access to the data-sources(s) for loading the subscription profile data.
 *
 */
@Local
public interface ISubscriptionProfileProvider {

	/**
	 * Retrieve the Subscription Profile IDs associated with each system
	 * use this method instead of {@link #getSubscriptionProfiles(Title, TreEvent)}
	 * if a specific ruleset is known
	 * OR a call to {@link #getSubscriptionProfiles(Title, TreEvent)} is guaranteed to return same results.
	 * @param title The title for which Subscription Profiles is desired.
	 * @param ruleSetId rule set id to filter by it's package.
	 * @return a collection of Subscription Profile IDs.
	 */
	public abstract Collection<Long> getSubscriptionProfilesByRuleSet(Title title, Integer ruleSetId);

	/**
	 * Retrieve the Subscription Profile IDs associated with each system
	 * this one is more generic than {@link #getSubscriptionProfilesByRuleSet(Title, Integer)}
	 * will return Profiles associated with All Active Rule Sets, regardless of Package
	 * so filter might be more generous (return more profiles) than {@link #getSubscriptionProfilesByRuleSet(Title, Integer)} 
	 * @param title The title for which Subscription Profiles is desired.
	 * @param event Optional event.
	 * @return a collection of Subscription Profile IDs.
	 */
	public abstract Collection<Long> getSubscriptionProfiles(Title title, TreEvent event);
	
	/**
	 * Get all subscription profiles for the title
	 * @param title
	 * @return the Subscription Profile IDs
	 */
	public abstract Collection<Long> getSubscriptionProfiles(Title title);

	/**
	 * Find all Rule Sets (TreProfileCriteria) which use this
	 * metadata-profile-id.
	 *
	 * @param subscriptionProfileId
	 * @return The Rule Sets which use this profile
	 */
	public abstract Collection<RuleSetSubscriptionProfile> getAllRulesUsingThisProfile(Long subscriptionProfileId);
	
	/**
     * Find all Rule Sets (TreProfileCriteria) which use this
     * metadata-enhancement-profile.
     *
     * @param enhancementProfile
     * @return The Rule Sets which use this profile
     */
    public abstract Collection<ShallowRuleSet> getAllRulesUsingThisProfile(ISubscriptionProfile enhancementProfile);

	/**
	 * Retrieves subscription profiles associated with rule sets that are executed by a given site ID 
	 * @param title
	 * @param siteId
	 * @return the Subscription Profile IDs
	 */
	public abstract Collection<Long> getSubscriptionProfilesBySite(Title title, Integer siteId);

}
