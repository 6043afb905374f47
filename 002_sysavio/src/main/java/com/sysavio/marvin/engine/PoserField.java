/*
 * Presents a fixed in-memory value with a data type as an IField, so predicate evaluation that
 * reads fields can also work on a computed value. Only the value, typed value, data type and
 * parsability are available. Every other accessor and setter throws RuntimeException.
 */
package com.sysavio.marvin.engine;

import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.IField;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PoserField implements IField{
	  private Object value;
	  private String dataType;
	  
	  public PoserField(String dataType, Object value) {
	     this.value = value;
	     this.dataType = dataType;
	  }

	  /**
	   * A null value gives null for any type. For type "date" the value must be a Date, and any
	   * other class throws. Every other type uses toString.
	   */
	  public String getValue() {
		  if (value == null)
			  return null;
		  
		  if (dataType != null && dataType.equals("date")) {
		      // The output is year-month-day, a literal T, then hours, minutes and seconds in the
		      // default time zone, with no zone suffix; a new formatter is made per call because
		      // SimpleDateFormat holds mutable state.
		      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	          if (value instanceof Date) {
		         return sdf.format((Date)value);
		      }
		      else {
		         throw new RuntimeException("If you say it's a date give me a date not a: " + value.getClass().toString());
		      }

		  }
		  else {
	         return value.toString();
	      }
	  }
	  
	  public Object getTypedValue(){
	     return value;
	  }
	  
	  public String getDataType(){
	     return dataType;
	  }
	  
	  /**
	   * Always true, so when this field is the left side of LongDeterminating, getTypedValue is
	   * cast to Long and the value must be a Long or null.
	   */
	  public Boolean getParsable(){
	     return true;
	  }

	// The setters and remaining accessors are not supported by this field.

	public void setTypedValue(Object value) {
		throw new RuntimeException("TitleField doesn't support");
	}

	public void setValue(String value) {
		throw new RuntimeException("TitleField doesn't support");
	}

	@Override
	public List<Integer> getIndices() {
		throw new RuntimeException("TitleField doesn't support");
	}

	public void setIndices(List<Integer> indices) {
		throw new RuntimeException("TitleField doesn't support");
	}

	public Asset getRoot() {
		throw new RuntimeException("TitleField doesn't support");
	}

	public void setRoot(Asset root) {
		throw new RuntimeException("TitleField doesn't support");
	}

	public String getStoredIndices() {
		throw new RuntimeException("TitleField doesn't support");
	}

	public long getId() {
		throw new RuntimeException("TitleField doesn't support");
	}

	public void setId(long id) {
		throw new RuntimeException("TitleField doesn't support");
	}

	@Override
	public Asset getParentAsset() {
		throw new RuntimeException("TitleField doesn't support");
	}

	public void setParentAsset(Asset parentAsset) {
		throw new RuntimeException("TitleField doesn't support");
	}

	@Override
	public String getTtvXPath() {
		throw new RuntimeException("TitleField doesn't support");
	}

	public void setTtvXPath(String ttvXPath) {
		throw new RuntimeException("TitleField doesn't support");
	}

		
}
