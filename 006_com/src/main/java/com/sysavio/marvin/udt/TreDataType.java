package com.sysavio.marvin.udt;

import java.io.Serializable;
import java.util.Date;

/**
 * Class which represents the data type of a variable in a 
 * working object (ie predicates).
 * 
 * Type: TreDataType
 */
public class TreDataType implements Serializable{
	/**
	 * Pre-generated string data type
	 */
	public static TreDataType STRING = new TreDataType(0);
	/**
	 * Pre-generated int data type
	 */
	public static TreDataType INT = new TreDataType(1);	
	/**
	 * Pre-generated double data type
	 */
	public static TreDataType DOUBLE = new TreDataType(2);

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = -5573761372080029241L;
	/**
	 * ID of the data type
	 */
	private Integer dataTypeId;
	/**
	 * The data type value (ie String, int)
	 */
	private String dataType;
	/**
	 * Specifies whether to wrap the data type value in strings
	 * when creating rules.  This gotta be TRUE for strings, dates, etc.
	 */
	private Boolean wrapWithStrings;
	
	/**
	 * The date this data type object was created
	 */
	private Date createDate;
	/**
	 * The date this data type object was last updated
	 */
	private Date updateDate;

	/**
	 * Constructor 
	 * @param dataTypeId ID of the data type
	 */
	public TreDataType(Integer dataTypeId) {
		// Only the id is set. The dataType name and wrapWithStrings start as null until a setter
		// is called.
		this.dataTypeId = dataTypeId;
	}

	/**
	 * Sets the id of the data type
	 * @param id ID of the data type
	 */
	public void setDataTypeId(Integer id) {
		this.dataTypeId = id;
	}

	/**
	 * Returns the ID of the data type
	 * @return ID of the data type
	 */
	public Integer getDataTypeId() {
		return dataTypeId;
	}

	/**
	 * Sets the actual data type (ie String, int) not the id.
	 * @param name the actual data type
	 */
	public void setDataType(String name) {
		this.dataType = name;
	}

	/**
	 * Returns the actual data type (ie String, int) not the id.
	 * @return the actual data type
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * Sets the date this data type object was created
	 * @param createDate date this data type object was created
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/**
	 * Returns the date this data type object was created
	 * @return  date this data type object was created
	 */
	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * Sets the date this data type object was last updated
	 * @param updateDate date this data type object was last updated
	 */
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	/**
	 * Returns the date this data type object was last updated
	 * @return date this data type object was last updated
	 */
	public Date getUpdateDate() {
		return updateDate;
	}

	/**
	 * May be null, which differs from FALSE; callers must handle all three states.
	 */
	public void setWrapWithStrings(Boolean wrapWithStrings) {
		this.wrapWithStrings = wrapWithStrings;
	}

	public Boolean getWrapWithStrings() {
		return wrapWithStrings;
	}
}
