// Stand-in for the platform's subscription profile as the metadata-enhancement manager hands it out: an id, a name and its enhancement fields.
package com.ericsson.cms.me.service.dto;

import com.ericsson.rules.fieldprovider.metadataenhancement.IMetadataEnhancementField;
import com.ericsson.rules.fieldprovider.metadataenhancement.ISubscriptionProfile;

import java.io.Serializable;
import java.util.Set;

public class MEProfile implements ISubscriptionProfile, Serializable {

	private static final long serialVersionUID = 1L;

	private final Long id;
	private final String name;
	private final Set<IMetadataEnhancementField> fields;

	public MEProfile(Long id, String name, Set<IMetadataEnhancementField> fields) {
		this.id = id;
		this.name = name;
		this.fields = fields;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Set<IMetadataEnhancementField> getFields() {
		return fields;
	}
}
