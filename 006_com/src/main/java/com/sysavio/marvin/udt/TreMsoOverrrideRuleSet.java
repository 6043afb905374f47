/*
 * Extends the generic rule set with the set of MSOs that an override applies to, and marshals it
 * as a "ruleSet" XML root with the MSOs wrapped under "msos". Both copying and change detection
 * run the parent's logic first and then handle the MSO set.
 */
package com.sysavio.marvin.udt;

import com.ericsson.cms.criteria.ChangesBuilder;
import com.ericsson.cms.sites.core.entities.mediapath.MSO;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "ruleSet")
@XmlType(propOrder = { "msos" })
public class TreMsoOverrrideRuleSet extends TreRuleSet {

    private static final long serialVersionUID = 1L;

    /**
     * The MSOs that this rule set is assigned to.
     */
    private Set<MSO> msos;

    public TreMsoOverrrideRuleSet() {
        super();
    }

    /**
     * Copy constructor used by {@link TreMsoOverrrideRuleSet#getNewInstance()} and
     * {@link TreMsoOverrrideRuleSet#copyRuleSet()}; also copies the MSOs of this class.
     *
     * @param ruleSet
     */
    public TreMsoOverrrideRuleSet(TreMsoOverrrideRuleSet ruleSet) {
        super(ruleSet);
        // The set reference is assigned, not duplicated, so a copy and its source share one MSO
        // set until either one is given a new set.
        setMsos(ruleSet.getMsos());
    }

    public void setMsos(Set<MSO> msos) {
        this.msos = msos;
    }

    @XmlElementWrapper(name = "msos", nillable = true)
    @XmlElement(name = "mso", nillable = true)
    public Set<MSO> getMsos() {
        return msos;
    }

    @Override
    public TreRuleSet getNewInstance() {
        return new TreMsoOverrrideRuleSet(this);
    }

    @Override
    public boolean hasChanges(TreRuleSet ruleSet) {
        if (super.hasChanges(ruleSet)) {
            return true;
        }

        // - Include the implementing class' extra attributes
        if (!(ruleSet instanceof TreMsoOverrrideRuleSet)) {
            return true;
        }
        TreMsoOverrrideRuleSet msoRule = (TreMsoOverrrideRuleSet) ruleSet;
        // Only the MSO sets are left to compare at this point, and ChangesBuilder reports whether
        // they differ.
        return new ChangesBuilder().appendFields(getMsos(), msoRule.getMsos()).build();
    }

    @Override
    public TreRuleSet copyRuleSet() {
        return new TreMsoOverrrideRuleSet(this);
    }
}
