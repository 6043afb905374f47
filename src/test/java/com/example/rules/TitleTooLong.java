/*
 * A validation custom rule with one integer parameter, "max". It holds when the title's name has
 * more characters than max.
 */
package com.example.rules;

import com.sysavio.cms.rules.customrules.CustomRuleParameter;
import com.sysavio.cms.rules.customrules.CustomRuleParameter.ParameterDataType;
import com.sysavio.cms.rules.customrules.CustomValidationRule;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A custom validation rule of a plug-in (the tests' plug-in jar): a title's name is longer than max.
 */
public class TitleTooLong implements CustomValidationRule {

    @Override
    public String getName(Locale locale) {
        return "Title too long";
    }

    @Override
    public List<CustomRuleParameter> getParameters(Locale locale) {
        return Arrays.asList(new CustomRuleParameter("max", "Longest name", ParameterDataType.INTEGER));
    }

    @Override
    public boolean evalulteCriteria(Map<String, Object> parameters, Title title) {
        // A null name yields false instead of failing. The comparison is strict, so with max 10 a
        // 10-character name does not match and an 11-character name does.
        return title.getName() != null && title.getName().length() > (Integer) parameters.get("max");
    }
}
