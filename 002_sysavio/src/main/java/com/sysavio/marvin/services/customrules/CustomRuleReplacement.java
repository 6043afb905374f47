package com.sysavio.marvin.services.customrules;

import com.sysavio.marvin.udt.TreStandardRule;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Container for holding  information parsed from ruleReplacement files in plugins/rules/ruleReplacements
 */
@XmlRootElement(name="customRuleReplacement")
public class CustomRuleReplacement {
	private String customRuleSignature;
	private List<TreStandardRule> rules;
	
	/**
	 * Returns the signature (class name) of the custom rule being replaced.
	 */
	@XmlAttribute
	public String getCustomRuleSignature() {
		return customRuleSignature;
	}

	public void setCustomRuleSignature(String customRuleSignature) {
		this.customRuleSignature = customRuleSignature;
	}

	public void setRules(List<TreStandardRule> rules) {
		this.rules = rules;
	}

	@XmlElementWrapper(name="rules", nillable=true)
	@XmlElement(name="rule", nillable=true)
	public List<TreStandardRule> getRules() {
		return rules;
	}
}
