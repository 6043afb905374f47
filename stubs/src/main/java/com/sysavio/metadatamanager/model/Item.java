// Stand-in for the metadata manager's item asset: a content asset (movie, preview, poster, box cover, file).
package com.sysavio.metadatamanager.model;

/**
 * An item asset; its asset type is the name of its item type.
 */
public class Item extends Asset {

	private static final long serialVersionUID = 1L;

	public enum ItemType {
		MOVIE, PREVIEW, POSTER, BOXCOVER, FILE
	}

	public Item() {
	}

	public void setType(ItemType type) {
		setAssetType(type.name());
	}
}
