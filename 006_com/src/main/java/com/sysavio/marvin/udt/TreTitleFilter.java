package com.sysavio.marvin.udt;

import java.io.Serializable;

/**
 * Holder object which contains all the information necessary to
 * execute a search
 * 
 * 
 * Type: TreTitleFilter
 */
public class TreTitleFilter implements Serializable {
	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = -7141846923378135851L;

	/**
	 * DB key of the filter; null until it is saved.
	 */
	protected Integer titleFilterId;
	
    /**
     * Root of the filter expression, usually a TreExpList or a TreExpValue.
     */
    protected TreExpNode rootNode;
    
    /**
     * Boolean wrappers allow null in the setters, while the full constructor always sets true or
     * false.
     */
    protected Boolean isSearchFieldMetadata;
    
    protected String searchProperty;
    
    protected String sortColumnName;
    
    protected String sortColumnSection;
    
    protected String sortOrder;
    
    protected Boolean isSortFieldMetadata;
    
    protected Boolean isInternalSearch;
    
    /**
     * Used only when isInternalSearch is false, per the constructor's documentation.
     */
    protected String externalInstanceId;

	/**
	 * Default constructor
	 */
	public TreTitleFilter() {
		
	}
	
	/**
	 * Constructor which builds out the entire record up to
	 * including the actual expression tree
	 * @param rootNode root node which contains the binary expression tree
	 * @param isSearchFieldMetadata is the filter working on metadata or assets
	 * @param searchProperty property used in searching
	 * @param sortColumnName property used in sorting
	 * @param sortColumnSection section where the sort column value is drawn
	 * @param sortOrder sort order
	 * @param isSortFieldMetadata if the sort property is metadata
	 * @param isInternalSearch whether it is an internal search
	 * @param externalInstanceId if isInternalSearch is false then this is the ID to search on
	 */
	public TreTitleFilter(TreExpNode rootNode, boolean isSearchFieldMetadata, String searchProperty,
			String sortColumnName, String sortColumnSection, String sortOrder, boolean isSortFieldMetadata,
			boolean isInternalSearch, String externalInstanceId) {
		this.rootNode = rootNode;
		this.isSearchFieldMetadata = isSearchFieldMetadata;
		this.searchProperty = searchProperty;
		this.sortColumnName = sortColumnName;
		this.sortColumnSection = sortColumnSection;
		this.sortOrder = sortOrder;
		this.isSortFieldMetadata = isSortFieldMetadata;
		this.isInternalSearch = isInternalSearch;
		this.externalInstanceId = externalInstanceId;
	}
	
	/**
	 * Returns the r root node which contains the binary expression tree
	 * @return root node of the binary expression tree
	 */
	public TreExpNode getRootNode() {
		return rootNode;
	}
	/**
	 * Sets the root node which contains the binary expression tree
	 * @param rootNode root node of the binary expression tree
	 */
	public void setRootNode(TreExpNode rootNode) {
		this.rootNode = rootNode;
	}
	/**
	 * Returns whether the filter is on metadata or assets
	 * @return whether the filter is on metadata or assets (true if metadata)
	 */
	public Boolean getIsSearchFieldMetadata() {
		return isSearchFieldMetadata;
	}
	/**
	 * Sets whether the filter is on metadata or assets
	 * @param isSearchFieldMetadata whether the filter is on metadata or assets (true if metadata)
	 */
	public void setIsSearchFieldMetadata(Boolean isSearchFieldMetadata) {
		this.isSearchFieldMetadata = isSearchFieldMetadata;
	}
	/**
	 * Returns the property used in searching
	 * @return property used in searching
	 */
	public String getSearchProperty() {
		return searchProperty;
	}
	/**
	 * Sets the property used in searching
	 * @param searchProperty property used in searching
	 */
	public void setSearchProperty(String searchProperty) {
		this.searchProperty = searchProperty;
	}
	/**
	 * Returns the property used in sorting 
	 * @return property used in sorting 
	 */
	public String getSortColumnName() {
		return sortColumnName;
	}
	/**
	 * Sets the property used in sorting 
	 * @param sortColumnName property used in sorting
	 */
	public void setSortColumnName(String sortColumnName) {
		this.sortColumnName = sortColumnName;
	}
	/**
	 * Returns the section where the sort column value is drawn
	 * @return section where the sort column value is drawn
	 */
	public String getSortColumnSection() {
		return sortColumnSection;
	}
	/**
	 * Sets the section where the sort column value is drawn
	 * @param sortColumnSection section where the sort column value is drawn
	 */
	public void setSortColumnSection(String sortColumnSection) {
		this.sortColumnSection = sortColumnSection;
	}
	/**
	 * Returns the sort order
	 * @return sort order
	 */
	public String getSortOrder() {
		return sortOrder;
	}
	/**
	 * Sets the sort order
	 * @param sortOrder sort order
	 */
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
	/**
	 * Returns whether the sort field is metadata
	 * @return whether the sort field is metadata
	 */
	public Boolean getIsSortFieldMetadata() {
		return isSortFieldMetadata;
	}

	/**
	 * Sets whether the sort field is metadata
	 * @param isSortFieldMetadata whether the sort field is metadata
	 */
	public void setIsSortFieldMetadata(Boolean isSortFieldMetadata) {
		this.isSortFieldMetadata = isSortFieldMetadata;
	}

	/**
	 * Returns whether it is an internal search
	 * @return whether it is an internal search
	 */
	public Boolean getIsInternalSearch() {
		return isInternalSearch;
	}

	/**
	 * Sets whether it is an internal search
	 * @param isInternalSearch whether it is an internal search
	 */
	public void setIsInternalSearch(Boolean isInternalSearch) {
		this.isInternalSearch = isInternalSearch;
	}

	/**
	 * Returns the ID of the instance it's filtering on
	 * @return ID of the instance it's filtering on
	 */
	public String getExternalInstanceId() {
		return externalInstanceId;
	}

	/**
	 * Sets the ID of the instance it's filtering on
	 * @param externalInstanceId ID of the instance it's filtering on
	 */
	public void setExternalInstanceId(String externalInstanceId) {
		this.externalInstanceId = externalInstanceId;
	}

	/**
	 * Sets the DB key of this instance
	 * @param titleFilterId key of the instance
	 */
	public void setTitleFilterId(Integer titleFilterId) {
		this.titleFilterId = titleFilterId;
	}

	/**
	 * Returns the DB key of this instance
	 * @return DB key of this instance
	 */
	public Integer getTitleFilterId() {
		return titleFilterId;
	}
}
