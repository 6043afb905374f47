package com.sysavio.marvin.udt;

import java.io.Serializable;
import java.util.Date;

/**
 * This class represents a field in a working object.  Drools fields have a
 * data type and name that it is compared against
 * 
 * Type: TreField
 */
public class TreField implements Serializable{
	/**
	 * Serialization id
	 */

	private static final long serialVersionUID = -193692716990017021L;

	/**
	 * id of this field
	 */
	private Integer fieldId;

	/**
	 * name of the field
	 */
	private String displayName;
	
	/**
	 * "real" value of the field, type definition
	 */
	private String actualName;
	
	/**
	 * Date this record was created
	 */
	private Date createDate;
	
	/**
	 * Date this record was last updated
	 */
	private Date updateDate;
	
	/**
	 * Version of this object.
	 */
	private Integer version;
	
	
	/**
	 * Type: object representing data type
	 */
	private TreDataType dataType;
	
	
	/**
	 * Working object this field belongs to
	 */
	private WorkingObject workingObject;

	/**
	 * Constructor which stores params to object
	 * @param actualName actual field name
	 * @param workingObject object this field belongs to
	 * @param dataType data type of the field
	 */
	public TreField(String actualName, WorkingObject workingObject, TreDataType dataType) {
		// displayName, fieldId and the dates stay null until set.
		this.actualName = actualName;
		this.workingObject = workingObject;
		this.dataType = dataType;
	}

	/**
	 * Sets the date this record was last updated
	 * @param updateDate date this record was last updated
	 */
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	/**
	 * Returns the date this record was last updated
	 * @return date this record was last updated
	 */
	public Date getUpdateDate() {
		return updateDate;
	}

	/**
	 * Sets the id of this field
	 * @param id id of this field
	 */
	public void setFieldId(Integer id) {
		this.fieldId = id;
	}

	/**
	 * Returns the id of this field
	 * @return id of this field
	 */
	public Integer getFieldId() {
		return fieldId;
	}

	/**
	 * Sets the display name of the property used in 
	 * UI's
	 * @param name display name or alias of the property 
	 * being mapped
	 */
	public void setdisplayName(String name) {
		// The lower-case 'd' in the accessor names is part of the property name; renaming it would
		// change bean-style property access.
		this.displayName = name;
	}

	/**
	 * Returns the display name of the property used in 
	 * UI's
	 * @return display name or alias of the property 
	 * being mapped
	 */
	public String getdisplayName() {
		return displayName;
	}

	/**
	 * Sets the actual name of the property used in 
	 * the drools rules.
	 * @param actualName actual name of the property
	 */
	public void setActualName(String actualName) {
		this.actualName = actualName;
	}

	/**
	 * Returns the actual name of the property used in 
	 * the drools rules.
	 * @return actual name of the property
	 */
	public String getActualName() {
		return actualName;
	}

	/**
	 * Sets the date this record was created
	 * @param createDate date this record was created
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/**
	 * Returns the date this record was created
	 * @return date this record was created
	 */
	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * Sets the version of this object
	 * @param version version of this object
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Returns the version of this object
	 * @return version of this object
	 */
	public Integer getVersion() {
		return version;
	}

	/**
	 * Sets the data type 
	 * @param dataType 
	 */
	public void setDataType(TreDataType dataType) {
		this.dataType = dataType;
	}

	/**
	 * Returns the data type
	 * @return data type
	 */
	public TreDataType getDataType() {
		return dataType;
	}

	/**
	 * Sets the working object that this field is a part of
	 * @param workingObject working object this field is a part of
	 */
	public void setWorkingObject(WorkingObject workingObject) {
		this.workingObject = workingObject;
	}

	/**
	 * Returns the working object that this field is a part of
	 * @return working object that this field is a part of
	 */
	public WorkingObject getWorkingObject() {
		return workingObject;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		// Returns null when actualName was never set.
		return this.actualName;
	}
}
