package com.sysavio.marvin.udt;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class which contains all the common data between different working objects.
 * Each working object must have a unique package.class name.
 * 
 * Type: WorkingObject
 */
public class WorkingObject implements Serializable {

	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = 4303859992186621012L;

    /**
     * working object id
     */
    private Integer objectId;
	
    /**
     * package of this working object.
     */
    private String packageName;
    
    /**
     * Java class name of this working object.
     * Needs to map up to the package name
     */
    private String className;
    
    /**
     * whether this is an action class
     */
    private Boolean actionClass = false;
    
    /**
     * Whether this object requires an instance to run off of, or
     * can we do static calls on it to get variables?  If it requires
     * a link store, you'll need its instance to call its get methods
     */
    private Boolean requiresInstance = false;
    
    /**
     * Action class variables are in the form of objectOne,
     * objectTwo...etc.  This data is included in rules to reference
     * the variables of an object.
     */
    private String variableName = "";

	/**
	 * Date this record was created
	 */
	private Date createDate;
	
	/**
	 * Date this record was last updated
	 */
	private Date updateDate;
	
    /**
     * Fields contained within this working object
     */
    private Set<TreField> droolsFields = new HashSet<TreField>();
    
    
    /**
     * Constructor which builds out the class using reflectioon
     * @param working object to reflect on
     */
    public WorkingObject(Object working) {
    	// Fields are filled in by reflection; without that there is no constructor that takes no
    	// arguments.
    	setObjectClass(working);
    }
    
    /**
     * Sets the package of the working object
     * @param packageName package of the working object (ie com.example.shows... etc)
     */
    public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

    /**
     * Gets the package of the working object
     * @return working object package (ie com.example.shows... etc)
     */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * Sets the class name of the working object, not including the package
	 * @param className class name of the working object, not including the package
	 */
    public void setClassName(String className) {
		this.className = className;
	}

    /**
     * Returns the class name of the working object, not including the package
     * @return class name of the working object, not including the package
     */
	public String getClassName() {
		return className;
	}

	/**
	 * Sets if this working object represents a Drools Action class that
	 * needs to get loaded up.
	 * @param actionClass action class or not
	 */
	public void setActionClass(Boolean actionClass) {
		this.actionClass = actionClass;
	}

	/**
	 * Gets if this working object represents a Drools Action class that
	 * needs to get loaded up.
	 * @return action class or not
	 */
	public Boolean getActionClass() {
		return actionClass;
	}

	/**
	 * Sets the Fields (both display and actual) of the object.
	 * Whatever gets set here replaces the current fields
	 * @param droolsFields Fields that make up this object
	 */
	public void setFields(Set<TreField> droolsFields) {
		this.droolsFields = droolsFields;
	}

	/**
	 * Returns the fields of this object
	 * @return fields of this object
	 */
	public Set<TreField> getFields() {
		return droolsFields;
	}
	
	/**
	 * Returns the field by name
	 * @param fieldName name of the field
	 * @return TreField which has this name, null if not found
	 */
	public TreField getFieldByActualName(String fieldName){
		Iterator<TreField> iter = droolsFields.iterator();
		while (iter.hasNext()){
			TreField df = iter.next();
			// Throws NullPointerException on a field whose actualName is null. When several fields
			// share a name, which one is returned depends on the set's iteration order.
			if (df.getActualName().equals(fieldName)){
				return df;
			}
		}
		return null;
	}
	
	/**
	 * Returns the data type of the field.  For now just returns an int
	 * @param f field to get the data type of
	 * @return TreDataType representing the data type of the field
	 */
	private TreDataType getDataType(Field f){
		// Every reflected field is reported as INT, whatever its Java type.
		return TreDataType.INT;
	}

	public Class<?> getWOClassName(){
		try {
			// Needs a full package name. A class in the default package gives a wrong name such as
			// ".Foo".
			return Class.forName(packageName+"."+className);
		} catch (ClassNotFoundException e) {
			// A missing class is logged and null is returned instead of throwing.
			System.out.println("Dude, your class doesn't exist");
			e.printStackTrace();
		}
		return null;
	}
	
    /**
     * Does reflection on the working object and populates the field
     * list
     * @param working object to reflect on
     */
    public void setObjectClass(Object working) {
    	// getPackage() can return null for a class with no package, which then throws
    	// NullPointerException.
    	packageName = working.getClass().getPackage().getName();
        className = working.getClass().getSimpleName();

        // Only fields declared on the class itself are read, including private and static ones;
        // fields of superclasses are left out.
        Field[] fields = working.getClass().getDeclaredFields();

        for (Field f : fields){
        	TreField df = new TreField(f.getName(), this, getDataType(f));
        	// Fields are added to the existing set, so calling this again adds duplicates, since
        	// TreField does not override equals.
        	droolsFields.add(df);
        }
	}
	
	/**
	 * Returns the string representation of the object, currently empty
	 * @return empty string
	 */
	@Override
	public String toString(){
		return "";
	}

	/**
	 * Sets the variable name of the object (only pertinent to agendas)
	 * @param variableName
	 */
	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	/**
	 * Returns the variable name 
	 * @return variable name
	 */
	public String getVariableName() {
		return variableName;
	}

	public void setObjectId(Integer objectId) {
		this.objectId = objectId;
	}

	public Integer getObjectId() {
		return objectId;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setRequiresInstance(Boolean requiresInstance) {
		this.requiresInstance = requiresInstance;
	}

	public Boolean getRequiresInstance() {
		return requiresInstance;
	}
	
}
