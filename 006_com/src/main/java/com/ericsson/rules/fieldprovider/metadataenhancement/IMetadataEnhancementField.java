package com.ericsson.rules.fieldprovider.metadataenhancement;

import com.sysavio.marvin.udt.DataTypes;

/**
 * 
 * Information about a particular Field
 *
 */
public interface IMetadataEnhancementField {
 
    /**
     * Return the name of the field as displayed to UI
     * @return the name of the field as displayed to UI
     */
    public abstract String getDisplayName();

    /**
     * Return the primary identifier of the Field
     * @return the primary identifier 
     */
    public abstract String getFieldIdentifier();

    /**
     * @return the data type for the field
     */
    public abstract DataTypes getDataType();
    
    /**
     * A second, String-typed accessor next to getDataType; the two are separate methods with no
     * shown link.
     */
    public abstract String getDatatype();
}
