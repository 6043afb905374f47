/*
 * Holds one rule set as a serializable bean that JAXB maps to a ruleSet XML element, carrying its
 * rules, events, sites, package, title filter, flags and dates. The propOrder list fixes the order
 * of child elements and names Java properties, not XML names, so filter and tpackage are written
 * as titleFilter and package. The UUID is created lazily on first read and can also be set from a
 * string through the hibernate accessor pair. Instances sort by their numeric id.
 */
package com.sysavio.marvin.udt;

import com.ericsson.cms.sites.core.entities.Site;
import com.sysavio.cms.titlefilter.TreTitleFilter;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * RuleSet is a collection of Rules that have an associated Title Filter. The Rule Set will also have an associated 
 * package and event.
 *
 */
@XmlRootElement(name="ruleSet")
@XmlType(propOrder={"ruleName","version","tpackage","uuid","runOnGlobal","events","filter","rules","sites","enabled","createDate","updateDate","order_"})
public class TreRuleSet implements Serializable, Comparable<TreRuleSet>{

    // Changing this value makes instances serialized under the old value fail to deserialize.
    private static final long serialVersionUID = 7197005489007721384L;
    private Integer ruleSetId;
    private UUID uuid;
    private List<TreRule> rules;
    private Set<TreEvent> events;
    private Set<Site> sites;
    private Integer version;
    private String ruleName;
    private TrePackage tpackage;
    private TreTitleFilter filter;
    private Boolean runOnGlobal;
    private Boolean enabled;
    private Date createDate;
    private Date updateDate;
    // Annotated on the field, so JAXB includes it under the order_ name that propOrder lists;
    // nillable writes a null order as an explicit nil element instead of dropping it.
    @XmlElement(nillable=true)
    private Integer order_;

    /**
	 * @return the order_
	 */
	public Integer getOrder_() {
		return order_;
	}

    public void setRules(List<TreRule> rules){
        this.rules = rules;
    }
    
    @XmlElementWrapper(name="rules", nillable=true)
    @XmlElement(name="rule", nillable=true)
    public List<TreRule> getRules(){
        return rules;
    }
    
    public void setCreateDate(Date date){
        this.createDate = date;
    }
    
    @XmlElement
    public Date getCreateDate(){
        return this.createDate;
    }
    
    public void setUpdateDate(Date date){
        this.updateDate = date;
    }
    @XmlElement
    public Date getUpdateDate(){
        return this.updateDate;
    }

    public void setEvents(Set<TreEvent> events) {
        this.events = events;
    }
    
    @XmlElementWrapper(name="events", nillable=true)
    @XmlElement(name="event", nillable=true)
    public Set<TreEvent> getEvents() {
        return events;
    }
    
    public void setVersion(Integer version){
        this.version = version;
    }
    
    @XmlElement
    public Integer getVersion(){
        return this.version;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    @XmlElement
    public String getRuleName() {
        return ruleName;
    }
    
    public void setRuleSetId(Integer ruleSetId){
        this.ruleSetId = ruleSetId;
    }
    
    // Written as an attribute of ruleSet, which is why it is absent from propOrder, since
    // propOrder only orders elements.
    @XmlAttribute
    public Integer getRuleSetId(){
        return ruleSetId;
    }

    public void setFilter(TreTitleFilter filter) {
        this.filter = filter;
    }

    @XmlElement(name="titleFilter", nillable=true, required = true)
    public TreTitleFilter getFilter() {
        return filter;
    }
    
    public void setTpackage(TrePackage tpackage){
        this.tpackage = tpackage;
    }
    
    @XmlElement(name="package", nillable=true, required=true)
    public TrePackage getTpackage(){
        return tpackage;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @XmlElement(nillable=true, required=true)
    public Boolean getEnabled() {
        return enabled;
    }

    @Override
    public int compareTo(TreRuleSet comp) {
        // Both ids must be non-null, because unboxing a null throws NullPointerException; ids 5
        // and 9 give -4, so lower ids sort first.
        return ruleSetId - comp.getRuleSetId();
    }

    // Takes a primitive, so after any call the field holds TRUE or FALSE and is never null again.
    public void setRunOnGlobal(boolean runOnGlobal) {
        this.runOnGlobal = runOnGlobal;
    }

    @XmlElement(nillable=true)
    public boolean isRunOnGlobal() {
        // A flag that was never set reads false.
        return Boolean.TRUE.equals(runOnGlobal);
    }
    
    // The first read stores a random UUID, so marshalling, getHibernateUuid or any other call to
    // this getter fixes the identity; later reads return the same value until setUuid replaces it.
    @XmlElement(nillable=true)
    public UUID getUuid() {
        if(uuid == null){
            uuid = UUID.randomUUID();
        }
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
    
    // Kept out of XML so the UUID is not written twice; like getUuid, it assigns a UUID if none is
    // set.
    @XmlTransient
    public String getHibernateUuid() {
        return getUuid().toString();
    }

    // A null string yields a fresh random UUID rather than null, and text that is not a valid UUID
    // makes UUID.fromString throw IllegalArgumentException.
    public void setHibernateUuid(String uuid) {
        if(uuid == null){
            setUuid(UUID.randomUUID());
        }else{
            setUuid(UUID.fromString(uuid));
        }
         
    }

    public void setSites(Set<Site> sites) {
        this.sites = sites;
    }
    
    @XmlElementWrapper(name="sites", nillable=true)
    @XmlElement(name="site", nillable=true)
    public Set<Site> getSites() {
        return sites;
    }
}
