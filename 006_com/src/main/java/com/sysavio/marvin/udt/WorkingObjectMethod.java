/*
 * Describes one method of a working object and turns named action parameter values into a call
 * expression for rule code. buildRuleCode first puts the values in the method's parameter order
 * through getOrderedValues. If isSimpleParse is true it returns an empty string. Otherwise it
 * writes "target.method(args)", where the target is the class name for static methods and the
 * variable name for instance methods. parameters, isSimpleParse, isStatic and workingObject must
 * be set before buildRuleCode runs, since a null Boolean flag throws NullPointerException when it
 * is unboxed.
 */
package com.sysavio.marvin.udt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkingObjectMethod implements Serializable {
	private static final long serialVersionUID = -7139020808749572574L;

	private Integer WOMethodId;

	private String MethodName;
	private List<WorkingObjectMethodParameter> parameters;
	private TreDataType resultType;
	private WorkingObject workingObject;
	private Boolean isStatic;
	private Boolean isSimpleParse;
	private String pluginString;
	private Date createDate;
	private Date updateDate;

	public WorkingObjectMethod() {
		super();
	}

	public void setMethodName(String methodName) {
		this.MethodName = methodName;
	}

	public String getMethodName() {
		return MethodName;
	}

	public void setWorkingObject(WorkingObject workingObject) {
		this.workingObject = workingObject;
	}

	public WorkingObject getWorkingObject() {
		return workingObject;
	}

	public void setResultType(TreDataType resultType) {
		this.resultType = resultType;
	}

	public TreDataType getResultType() {
		return resultType;
	}

	public void setParameters(List<WorkingObjectMethodParameter> parameters) {
		this.parameters = parameters;
	}

	public List<WorkingObjectMethodParameter> getParameters() {
		return parameters;
	}

	public void setPluginString(String pluginString) {
		this.pluginString = pluginString;
	}

	public String getPluginString() {
		return pluginString;
	}

	public String buildRuleCode(List<TreActionParameterValue> values) {

		List<TreActionParameterValue> orderedValues = getOrderedValues(values);

		if (this.getIsSimpleParse()) {
			return buildRuleCodeSimplePlugin(orderedValues);
		} else {
			return buildRuleCodeForMethodCall(orderedValues);
		}
	}

	private String buildRuleCodeSimplePlugin(
			List<TreActionParameterValue> orderedValues) {
		return "";
	}

	/**
	 * For example, a static method max on class name Math, with ordered values 1 and 2, yields
	 * "Math.max(1, 2)".
	 */
	private String buildRuleCodeForMethodCall(
			List<TreActionParameterValue> orderedValues) {
		// static methods are called on the class name, others on the variable
		String code = "";

		if (this.getIsStatic()) {
			code += this.workingObject.getClassName();
		} else {
			code += this.workingObject.getVariableName();
		}
		code += "." + this.MethodName + "(";

		for (int i = 0; i < orderedValues.size(); i++) {
			TreActionParameterValue pv = orderedValues.get(i);

			// The separator goes only before the second and later arguments, so there is no
			// trailing comma, and an empty list gives "target.method()".
			if (i > 0) {
				code += ", ";
			}
			// Each value is pasted in as it stands, with no quoting or escaping.
			code += pv.getValue();
		}
		code += ")";
		return code;
	}

	/**
	 * Output follows the parameter order, not the order of the values. For parameters (a, b) and
	 * values [b=2, a=1, a=3], the result is [a=1, b=2]. Values that match no parameter are
	 * dropped. A parameter with no matching value is skipped, which leaves the call with fewer
	 * arguments.
	 */
	private List<TreActionParameterValue> getOrderedValues(
			List<TreActionParameterValue> values) {

		// For each parameter, take the first value whose name matches it,
		// then skip to the next parameter
		List<TreActionParameterValue> orderedValues = new ArrayList<TreActionParameterValue>();
		for (WorkingObjectMethodParameter param : this.parameters) {
			boolean found = false;
			int count = 0;
			while (!found && count < values.size()) {
				TreActionParameterValue currValue = values.get(count);
				// Names are compared with equals on the value's name, so a value with a null name
				// throws NullPointerException.
				if (currValue.getName().equals(param.getName())) {
					orderedValues.add(currValue);
					found = true;
				}
				count++;
			}
		}
		return orderedValues;
	}

	public void setIsSimpleParse(Boolean isSimpleParse) {
		this.isSimpleParse = isSimpleParse;
	}

	public Boolean getIsSimpleParse() {
		return isSimpleParse;
	}

	public void setIsStatic(Boolean isStatic) {
		this.isStatic = isStatic;
	}

	public Boolean getIsStatic() {
		return isStatic;
	}

	public void setWOMethodId(Integer wOMethodId) {
		WOMethodId = wOMethodId;
	}

	public Integer getWOMethodId() {
		return WOMethodId;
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

}
