package com.ericsson.rules.fieldprovider.metadataenhancement;

import com.sysavio.marvin.udt.ShallowRuleSet;

import java.util.List;

/**
 * Representation of a Rule Set Subscription Profile.
 *
 */
public class RuleSetSubscriptionProfile extends ShallowRuleSet {

	/**
	 * Serializable through ShallowRuleSet; change this value if the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;
	
	private List<String> fieldIdentifiers;
	private Long subscriptionProfileId;

	/**
	 * Links one rule set to one subscription profile and the field identifiers it uses.
	 */
	public RuleSetSubscriptionProfile(int ruleSetId, String ruleName, String packageName, Long subscriptionProfileId, 
	        List<String> fieldIdentifiers) {
		super(ruleSetId, ruleName, packageName);
		setSubscriptionProfileId(subscriptionProfileId);
		setFieldIdentifier(fieldIdentifiers);
	}

	/**
	 * @return the fieldIdentifiers
	 */
	public List<String> getFieldIdentifiers() {
		// Returns the stored list itself, so changes made by callers show up in this object.
		return fieldIdentifiers;
	}
	
	/**
	 * @param fieldIdentifiers the fieldIdentifiers to set
	 */
	public void setFieldIdentifier(List<String> fieldIdentifiers) {
		// Stores the reference without copying; null is accepted.
		this.fieldIdentifiers = fieldIdentifiers;
	}

	/**
	 * @return the subscriptionProfileId
	 */
	public Long getSubscriptionProfileId() {
		return subscriptionProfileId;
	}

	/**
	 * @param subscriptionProfileId the subscriptionProfileId to set
	 */
	public void setSubscriptionProfileId(Long subscriptionProfileId) {
		this.subscriptionProfileId = subscriptionProfileId;
	}
	
}
