// Stand-in for the metadata manager's field: one metadata value of an asset, at an xpath and positions.
package com.sysavio.metadatamanager.model;

import com.sysavio.metadatamanager.util.DataTypeMappingReader;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A field holds its value as a string; the typed value is that string read as the field's data
 * type, which the metadata schema gives for the xpath ("string" when the schema does not know it).
 * Dates are written "yyyy-MM-dd'T'HH:mm:ss" ("yyyy-MM-dd" is read too), times "HH:mm:ss". An empty
 * value is parsable and has no typed value (a string field's typed value is then ""). Once the
 * field is attached to an asset, each change of its value is reported to the asset's listeners.
 */
public class Field extends FieldBase implements IField, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private String ttvXPath;
	private List<Integer> indices;
	private String value;
	private Asset parentAsset;

	public Field() {
	}

	public Field(String ttvXPath, String value) {
		this.ttvXPath = ttvXPath;
		this.value = value;
	}

	@Override
	public String getTtvXPath() {
		return ttvXPath;
	}

	public void setTtvXPath(String ttvXPath) {
		this.ttvXPath = ttvXPath;
	}

	/**
	 * @return the positions; position 1 for every element when none were set
	 */
	@Override
	public List<Integer> getIndices() {
		if (indices == null && ttvXPath != null) {
			indices = defaultIndices(ttvXPath);
		}
		return indices;
	}

	public void setIndices(List<Integer> indices) {
		this.indices = indices;
	}

	public String getTtvXPathWithIndices() {
		return buildTtvXPathWithIndices(ttvXPath, getIndices());
	}

	@Override
	public Asset getParentAsset() {
		return parentAsset;
	}

	public void setParentAsset(Asset parentAsset) {
		this.parentAsset = parentAsset;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		String previous = this.value;
		this.value = value;
		if (parentAsset != null && !Objects.equals(previous, value) && parentAsset.getFields().contains(this)) {
			parentAsset.fireChange(this, previous, value);
		}
	}

	@Override
	public String getDataType() {
		String dataType = ttvXPath == null ? null : DataTypeMappingReader.getInstance().determineDataType(ttvXPath);
		return dataType == null ? "string" : dataType;
	}

	@Override
	public Boolean getParsable() {
		try {
			parse();
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Override
	public Object getTypedValue() {
		try {
			return parse();
		} catch (RuntimeException e) {
			return null;
		}
	}

	public void setTypedValue(String typedValue) {
		setValue(typedValue);
	}

	public void setTypedValue(Long typedValue) {
		setValue(typedValue == null ? null : typedValue.toString());
	}

	public void setTypedValue(Float typedValue) {
		setValue(typedValue == null ? null : typedValue.toString());
	}

	public void setTypedValue(Date typedValue) {
		setValue(typedValue == null ? null : new SimpleDateFormat(DATE_TIME_FORMAT).format(typedValue));
	}

	public void setTypedValue(TimeCodeType typedValue) {
		setValue(typedValue == null ? null : typedValue.toString());
	}

	/**
	 * @return the value read as the data type; null when empty
	 * @throws RuntimeException when the value does not parse
	 */
	private Object parse() {
		String dataType = getDataType();
		if (dataType.equals("string")) {
			return value;
		}
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		String v = value.trim();
		switch (dataType) {
		case "integer":
			return Long.valueOf(v);
		case "float":
			return Float.valueOf(v);
		case "boolean":
			if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
				return Boolean.valueOf(v);
			}
			throw new IllegalArgumentException("not a boolean: " + v);
		case "date":
			Date date = parseDate(v, DATE_TIME_FORMAT);
			if (date == null) {
				date = parseDate(v, DATE_FORMAT);
			}
			if (date == null) {
				throw new IllegalArgumentException("not a date: " + v);
			}
			return date;
		case "time":
			if (!v.matches("\\d{1,2}:\\d{2}:\\d{2}")) {
				throw new IllegalArgumentException("not a time: " + v);
			}
			return v;
		case "timecode":
			return new TimeCodeType(v);
		default:
			return value;
		}
	}

	private static Date parseDate(String v, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = sdf.parse(v, pos);
		return (date != null && pos.getIndex() == v.length()) ? date : null;
	}
}
