package com.ericsson.rules.fieldprovider.metadataenhancement;

import java.util.Set;

/**
 * Information about a particular MetadataEnhancement Profile.
 *
 */
public interface ISubscriptionProfile{

	/**
	 * Profile id, as returned in the ID collections of ISubscriptionProfileProvider.
	 */
	public abstract Long getId();

	/**
	 * Profile name.
	 */
	public abstract String getName();

	/**
	 * @return A list of the fields (by identifier) that this MetadataEnhancement Profile
	 * will map to it's data-source.
	 */
	public abstract Set<IMetadataEnhancementField> getFields();

}
