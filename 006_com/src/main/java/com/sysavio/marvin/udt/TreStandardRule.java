package com.sysavio.marvin.udt;

import com.ericsson.cms.criteria.ExpNode;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ericsson.cms.criteria.ret.RetTree;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A rule whose conditions are defined by a graph of expression nodes.
 */
@XmlRootElement(name = "standardRule")
public class TreStandardRule extends TreRule {
	private static final long serialVersionUID = 1L;
	
	private ExpNode conditions;
	
	public TreStandardRule() {
		super();
		
		// Fixes the type for instances built with the no-argument constructor, which XML
		// unmarshalling uses.
		setRuleType(RuleType.STANDARD_RULE);
	}
			
	/**
	 * @param actions
	 * @param ruleType
	 * @param conditions
	 */
	public TreStandardRule(List<TreAction> actions, RuleType ruleType, ExpNode conditions) {
		// Takes the rule type from the caller, so unlike the no-argument constructor this one does
		// not force STANDARD_RULE.
		super(actions, ruleType);
	
		setConditions(conditions);
	}
	
	/**
	 * @param conditions the conditions to set
	 */
	public void setConditions(ExpNode conditions) {
		this.conditions = conditions;
	}

	/**
	 * @return the conditions
	 */
	@XmlElement(nillable = true)
	public ExpNode getConditions() {
		return conditions;
	}

	/**
	 * @return the conditions as an optimized expression tree, for evaluation
	 */
	@JsonIgnore
	public RetTree getConditionAsTree() {
		return conditions.getAsOptimizedTree();
	}

	@Override
	public TreStandardRule clone() {
		ExpNode cloneConditions = null;
		
		if (this.conditions != null) {
			// Deep-copies the condition graph so edits to the clone's conditions do not reach this
			// rule; a null graph stays null.
			cloneConditions = this.conditions.clone();
		}
		
		// Actions are copied through cloneActions and the rule type and id carried over, so the
		// clone matches this rule without sharing its condition nodes.
		TreStandardRule copy = new TreStandardRule(cloneActions(), getRuleType(), cloneConditions);
		copy.setRuleId(getRuleId());
		return copy;
	}

}
