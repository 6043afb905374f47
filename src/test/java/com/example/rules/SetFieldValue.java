/*
 * A normalization custom rule with two string parameters, "xpath" and "value". runRule writes the
 * value into the field at that xpath on the title's first TITLE asset. It returns results for that
 * same title, marked as modified.
 */
package com.example.rules;

import com.sysavio.cms.rules.customrules.CustomNormalizationRule;
import com.sysavio.cms.rules.customrules.CustomRuleParameter;
import com.sysavio.cms.rules.customrules.CustomRuleParameter.ParameterDataType;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A custom rule of the tests' plug-in jar: sets a field of the title's TITLE asset.
 */
public class SetFieldValue implements CustomNormalizationRule {

    @Override
    public String getName(Locale locale) {
        return "Set field value";
    }

    @Override
    public List<CustomRuleParameter> getParameters(Locale locale) {
        return Arrays.asList(new CustomRuleParameter("xpath", "Field", ParameterDataType.STRING),
                new CustomRuleParameter("value", "Value", ParameterDataType.STRING));
    }

    @Override
    public RuleResults runRule(Map<String, Object> parameters, Title title) {
        // Only the first TITLE asset is written. A title without one fails on get(0).
        title.getAssets("TITLE").get(0).updateFieldValue((String) parameters.get("xpath"), (String) parameters.get("value"));
        RuleResults results = new RuleResults(title);
        // The title is reported as modified on every run, even when the field already held the
        // value.
        results.setModified(true);
        return results;
    }
}
