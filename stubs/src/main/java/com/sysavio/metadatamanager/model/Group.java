// Stand-in for the metadata manager's group asset: an asset that holds other assets (package, title, series...).
package com.sysavio.metadatamanager.model;

/**
 * A group asset; its asset type is the name of its group type. A title's group asset records the
 * document id of the series it belongs to and the id of its season asset under that series.
 */
public class Group extends Asset {

	private static final long serialVersionUID = 1L;

	public enum GroupType {
		PACKAGE, TITLE, SERIES, SEASON, EPISODE
	}

	private Long seriesDocumentId;
	private Long seasonAssetId;

	public Group() {
	}

	public void setType(GroupType type) {
		setAssetType(type.name());
	}

	public Long getSeriesDocumentId() {
		return seriesDocumentId;
	}

	public void setSeriesDocumentId(Long seriesDocumentId) {
		this.seriesDocumentId = seriesDocumentId;
	}

	public Long getSeasonAssetId() {
		return seasonAssetId;
	}

	public void setSeasonAssetId(Long seasonAssetId) {
		this.seasonAssetId = seasonAssetId;
	}
}
