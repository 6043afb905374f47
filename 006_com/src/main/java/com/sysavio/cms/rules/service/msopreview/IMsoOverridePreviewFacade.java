package com.sysavio.cms.rules.service.msopreview;

import com.ericsson.cms.sites.core.entities.mediapath.MSO;
import com.sysavio.marvin.udt.NormalizationActionChange;
import com.sysavio.marvin.udt.ShallowRuleSet;

import java.util.List;

import javax.ejb.Local;

/**
 * Local EJB view, so callers must run in the same application; results are returned as plain
 * lists.
 */
@Local
public interface IMsoOverridePreviewFacade {

    /**
     * Get list of MSO TRE rule sets
     */
    List<ShallowRuleSet> getMsoOverrideRuleSets();

    /**
     * Run single MSO TRE Rule Set Override Preview
     */
    List<NormalizationActionChange> runSingleMsoRuleSet(long id, int ruleSetId, int revision);

    /**
     * Run Global and all MSO-specific TRE Rule Set Overrides.
     */
    List<NormalizationActionChange> runAllMsoRuleSets(long id, int revision);

    /**
     * Get all MSO's that have a specified override
     */
    List<MSO> getMsos(Long ruleSetId, Integer revision);
}
