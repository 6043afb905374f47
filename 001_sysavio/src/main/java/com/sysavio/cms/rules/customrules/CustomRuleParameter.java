package com.sysavio.cms.rules.customrules;

/**
 *  This class describes a parameter to be passed to a custom rule implementation. A parameter
 *  will have a display name and a data type which it can be parsed as.
 * 
 *
 */
public class CustomRuleParameter {
    
    private String key;
    private String displayName;
    private ParameterDataType dataType;
    
    /**
     * Constructor arguments for a custom rule parameter.
     * 
     * @param key the string key that identifies the parameter
     * @param displayName the pretty name of the parameter
     * @param dataType the type of data the parameter represents
     */
    public CustomRuleParameter(String key, String displayName, ParameterDataType dataType){
        // No argument is checked; each may be null and is stored exactly as given.
        this.key = key;
        this.displayName = displayName;
        this.dataType = dataType;
    }
    
    /**
     * Set the user friendly name of the rule parameter.
     * 
     * @param displayName The string displayname to set
     */
    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    /**
     * Returns the string display name for the parameter
     * 
     * @return the friendly visual name of the parameter
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Set the parameter's data type
     * 
     * @param dataType the ParameterDataType to set
     */
    public void setDataType(ParameterDataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns the type of data the parameter represents.
     * 
     * @return the ParameterDataType of the parameter
     */
    public ParameterDataType getDataType() {
        return dataType;
    }
    
    /**
     * The key can be changed after construction, which changes the string that identifies this
     * parameter.
     */
    public void setKey(String key){
        this.key = key;
    }
    
    public String getKey(){
        return key;
    }
    
    /**
     * The type of data that the parameter represents. Pre-defined and known.
     * 
     *
     */
    public static enum ParameterDataType{
        INTEGER,
        LONG,
        BOOLEAN,
        FLOAT,
        DATE,
        STRING,
        TIME
    }
}
