// Stand-in for the title entity of title management: title properties plus the root of its asset tree.
package com.sysavio.watchpoint.pmm.entities;

import com.sysavio.metadatamanager.model.Asset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.SerializationUtils;

/**
 * A title: its id, name and statuses, and the root asset (normally a PACKAGE, or a SERIES for a
 * series title) under which all its assets and metadata fields hang. A title is a copy (for a
 * distribution site) when it has an original id. Statuses are kept as plain strings.
 */
public class Title implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String status;
	private String distributionStatus;
	private String processingStatus;
	private Long contentClassId;
	private Date distributionDate;
	private Date createDate;
	private Date retirementDate;
	private Long originalId;
	private Asset asset;

	public Title() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDistributionStatus() {
		return distributionStatus;
	}

	public void setDistributionStatus(String distributionStatus) {
		this.distributionStatus = distributionStatus;
	}

	public String getProcessingStatus() {
		return processingStatus;
	}

	public void setProcessingStatus(String processingStatus) {
		this.processingStatus = processingStatus;
	}

	public Long getContentClassId() {
		return contentClassId;
	}

	public void setContentClassId(Long contentClassId) {
		this.contentClassId = contentClassId;
	}

	public Date getDistributionDate() {
		return distributionDate;
	}

	public void setDistributionDate(Date distributionDate) {
		this.distributionDate = distributionDate;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getRetirementDate() {
		return retirementDate;
	}

	public void setRetirementDate(Date retirementDate) {
		this.retirementDate = retirementDate;
	}

	/**
	 * @return id of the master title this title is a copy of, null for a master title
	 */
	public Long getOriginalId() {
		return originalId;
	}

	public void setOriginalId(Long originalId) {
		this.originalId = originalId;
	}

	/**
	 * @return true if this title is a site copy of another title (it has an original id)
	 */
	public boolean isCopy() {
		return originalId != null;
	}

	/**
	 * @return the root asset of the title
	 */
	public Asset getAsset() {
		return asset;
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
	}

	/**
	 * @param assetType asset type such as "TITLE" or "POSTER" (case ignored)
	 * @return every asset of that type in the title's tree, root included
	 */
	public List<Asset> getAssets(String assetType) {
		if (asset == null) {
			return new ArrayList<Asset>(0);
		}
		return asset.getAllAssetsOfType(assetType);
	}

	/**
	 * Deep copy: the copy has its own assets and fields, so changes to it leave this title as it
	 * is. Change listeners registered on this title's assets are not carried over.
	 */
	@Override
	public Title clone() {
		return (Title) SerializationUtils.clone(this);
	}
}
