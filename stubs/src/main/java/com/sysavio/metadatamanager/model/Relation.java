// Stand-in for the metadata manager's relation from an asset to one of its child assets.
package com.sysavio.metadatamanager.model;

import java.io.Serializable;

public class Relation implements Serializable {

	private static final long serialVersionUID = 1L;

	private Asset targetAsset;

	public Relation(Asset targetAsset) {
		this.targetAsset = targetAsset;
	}

	public Asset getTargetAsset() {
		return targetAsset;
	}
}
