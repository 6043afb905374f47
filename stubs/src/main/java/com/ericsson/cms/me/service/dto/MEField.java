// Stand-in for the metadata-enhancement field description: where an enhancement field goes in the asset metadata.
package com.ericsson.cms.me.service.dto;

import java.io.Serializable;

public class MEField implements Serializable {

	private static final long serialVersionUID = 1L;

	/** xpath of the field in the asset metadata, e.g. "/Fields/Genres/Genre/Value" */
	private String xpath;

	/** position, in the xpath's node list, of the node whose index counts up when the field repeats */
	private int indexPosition;

	public MEField() {
	}

	public MEField(String xpath, int indexPosition) {
		this.xpath = xpath;
		this.indexPosition = indexPosition;
	}

	public String getXpath() {
		return xpath;
	}

	public int getIndexPosition() {
		return indexPosition;
	}
}
