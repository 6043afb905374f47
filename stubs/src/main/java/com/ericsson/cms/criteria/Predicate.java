// Stand-in for the platform criteria library's predicate: one comparison on a title field (base of the predicate kinds).
package com.ericsson.cms.criteria;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Left side of a comparison (field xpath, section type such as "SERIES/SEASON", field type), the
 * operator, and the NOT and ignore-case flags. Persisted in table tre_predicate.
 */
@XmlSeeAlso({ PredicateRightValue.class, PredicateRightField.class, PredicateComplex.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class Predicate implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer predicateId;
	private String fieldLeft;
	private String fieldLeftSectionType;
	private FieldType fieldTypeLhs;
	private LogicalOperator operator;
	private boolean not;
	private boolean ignoreCase;

	public Predicate() {
	}

	protected Predicate(String fieldLeft, String fieldLeftSectionType, FieldType fieldTypeLhs,
			LogicalOperator operator, boolean not) {
		this.fieldLeft = fieldLeft;
		this.fieldLeftSectionType = fieldLeftSectionType;
		this.fieldTypeLhs = fieldTypeLhs;
		this.operator = operator;
		this.not = not;
	}

	@XmlAttribute
	public Integer getPredicateId() {
		return predicateId;
	}

	public void setPredicateId(Integer predicateId) {
		this.predicateId = predicateId;
	}

	public String getFieldLeft() {
		return fieldLeft;
	}

	public void setFieldLeft(String fieldLeft) {
		this.fieldLeft = fieldLeft;
	}

	public String getFieldLeftSectionType() {
		return fieldLeftSectionType;
	}

	public void setFieldLeftSectionType(String fieldLeftSectionType) {
		this.fieldLeftSectionType = fieldLeftSectionType;
	}

	/**
	 * @return the section type split at "/", e.g. "SERIES/SEASON" gives [SERIES, SEASON]; empty
	 *         when there is none
	 */
	@JsonIgnore
	public List<String> getFieldLeftSectionTypeAsList() {
		if (fieldLeftSectionType == null || fieldLeftSectionType.isEmpty()) {
			return new ArrayList<String>();
		}
		return Arrays.asList(fieldLeftSectionType.split("/"));
	}

	public FieldType getFieldTypeLhs() {
		return fieldTypeLhs;
	}

	public void setFieldTypeLhs(FieldType fieldTypeLhs) {
		this.fieldTypeLhs = fieldTypeLhs;
	}

	public LogicalOperator getOperator() {
		return operator;
	}

	public void setOperator(LogicalOperator operator) {
		this.operator = operator;
	}

	/**
	 * @return true when the result of the operator is negated
	 */
	public boolean getNot() {
		return not;
	}

	public void setNot(boolean not) {
		this.not = not;
	}

	/**
	 * @return true when string comparisons ignore case
	 */
	public boolean getIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	/**
	 * Deep copy without id.
	 */
	@Override
	public abstract Predicate clone();

	/**
	 * Copies the left side, operator and flags of this predicate into copy.
	 */
	protected <T extends Predicate> T copyInto(T copy) {
		copy.setFieldLeft(fieldLeft);
		copy.setFieldLeftSectionType(fieldLeftSectionType);
		copy.setFieldTypeLhs(fieldTypeLhs);
		copy.setOperator(operator);
		copy.setNot(not);
		copy.setIgnoreCase(ignoreCase);
		return copy;
	}
}
