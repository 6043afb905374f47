package com.sysavio.cms.rules.customrules;

import java.util.List;
import java.util.Locale;

/**
 * A rule written outside the product and loaded from a plug-in jar: it has a display name and the
 * parameters a rule set gives it values for.
 */
public interface CustomRule {

    /**
     * @return the name of the rule in the given locale
     */
    String getName(Locale locale);

    /**
     * @return the parameters of the rule, in the order their values are given
     */
    List<CustomRuleParameter> getParameters(Locale locale);
}
