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
 * A custom rule of the tests' plug-in jar: holds when the title's name, spaces left out or not,
 * is longer than the given length.
 */
public class NameLongerThan implements CustomValidationRule {

    @Override
    public String getName(Locale locale) {
        return "Name longer than";
    }

    @Override
    public List<CustomRuleParameter> getParameters(Locale locale) {
        return Arrays.asList(new CustomRuleParameter("length", "Length", ParameterDataType.INTEGER),
                new CustomRuleParameter("ignoreSpaces", "Ignore spaces", ParameterDataType.BOOLEAN));
    }

    @Override
    public boolean evalulteCriteria(Map<String, Object> parameters, Title title) {
        String name = (Boolean) parameters.get("ignoreSpaces") ? title.getName().replace(" ", "") : title.getName();
        return name.length() > (Integer) parameters.get("length");
    }
}
