package com.sysavio.marvin.services.customrules;

import javax.ejb.Local;

/**
 * The Local interface for accessing the business functions of the {@link CustomRuleTerminator}.
 */
@Local
public interface ICustomRuleTerminator {
	
    /**
     * The name uses JMX ObjectName form, with a domain and a service key.
     */
    public static final String OBJECT_NAME = "Rules:service=com.sysavio.marvin.services.customrules.ICustomRuleTerminator";

    //--------------------------------------------------------------------------
    //--  public interface
    //--------------------------------------------------------------------------

    /**
    * Carries out any necessary startup actions for this service.
    */
    void start() throws Exception;
    
    /**
     * Replaces custom rules in the rule sets with the configured standard rules.
     */
    public void replaceCustomRules();
}
