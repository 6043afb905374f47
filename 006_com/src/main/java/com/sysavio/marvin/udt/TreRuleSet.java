package com.sysavio.marvin.udt;

import com.ericsson.cms.scheduler.entities.ScheduleRule;
import com.ericsson.cms.sites.core.entities.Site;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.cms.titlefilter.TitleFilter;

import java.io.Serializable;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Encapsulates an ordered collection of rules and their site affinities.
 */
@XmlRootElement(name = "ruleSet")
@XmlType(propOrder = { "ruleName", "version", "tpackage", "uuid", "runOnGlobal", "eventsHibernate", "scheduleRule", "filter", "rules", "sites", "enabled", "createDate", "updateDate", "order_", "isEmailNotify", "ignoreInvalidSchedule", "jobLimit" })
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class TreRuleSet implements Serializable, Comparable<TreRuleSet> {
    private static final long serialVersionUID = 7197005489007721384L;
    private static final ObjectMapper JSON = new ObjectMapper();

    private Integer ruleSetId;
    private String uuid;
    private List<TreRule> rules;
    private Set<TreEventWrapper> events;
    private Set<Site> sites;
    private Integer version;
    private String ruleName;
    private TrePackage tpackage;
    private TitleFilter filter;
    private Boolean runOnGlobal;
    private Boolean enabled;
    private Date createDate;
    private Date updateDate;
    private ScheduleRule scheduleRule;
    private Boolean isEmailNotify = Boolean.FALSE;
    private boolean ignoreInvalidSchedule;
    private Integer jobLimit = 0;
    private boolean uiUpdate;
    
    @XmlElement(nillable = true)
    private Integer order_;

    public TreRuleSet() {
    }

    /**
     * Copy constructor: the copy has its own collections, holding the same elements.
     */
    public TreRuleSet(TreRuleSet ruleSet) {
	ruleSetId = ruleSet.ruleSetId;
	uuid = ruleSet.uuid;
	rules = ruleSet.rules == null ? null : new ArrayList<TreRule>(ruleSet.rules);
	events = ruleSet.events == null ? null : new HashSet<TreEventWrapper>(ruleSet.events);
	sites = ruleSet.sites == null ? null : new HashSet<Site>(ruleSet.sites);
	version = ruleSet.version;
	ruleName = ruleSet.ruleName;
	tpackage = ruleSet.tpackage;
	filter = ruleSet.filter;
	runOnGlobal = ruleSet.runOnGlobal;
	enabled = ruleSet.enabled;
	createDate = ruleSet.createDate;
	updateDate = ruleSet.updateDate;
	scheduleRule = ruleSet.scheduleRule;
	isEmailNotify = ruleSet.isEmailNotify;
	ignoreInvalidSchedule = ruleSet.ignoreInvalidSchedule;
	jobLimit = ruleSet.jobLimit;
	uiUpdate = ruleSet.uiUpdate;
	order_ = ruleSet.order_;
    }

    /**
     * @return a new rule set of this class holding the values of this one
     */
    @JsonIgnore
    public TreRuleSet getNewInstance() {
	return new TreRuleSet(this);
    }

    /**
     * @return a copy of this rule set whose collections are not shared with it
     */
    public TreRuleSet copyRuleSet() {
	return new TreRuleSet(this);
    }

    /**
     * @return the copy of a deleted rule set that the cache and the other members are told of
     */
    public TreRuleSet copyRuleSetForDelete() {
	return getNewInstance();
    }

    /**
     * @return a detached copy to send to the cache and the cluster: the rules are cloned, the
     *         collections and the package are plain objects
     */
    public TreRuleSet cloneForClusterSync() {
	TreRuleSet copy = getNewInstance();
	if (rules != null) {
	    copy.rules = new ArrayList<TreRule>();
	    for (TreRule rule : rules) {
		copy.rules.add(rule.clone());
	    }
	}
	if (tpackage != null) {
	    copy.tpackage = new TrePackage(tpackage.getName());
	    copy.tpackage.setPackageId(tpackage.getPackageId());
	}
	return copy;
    }

    /**
     * @param ruleSet
     *            the rule set to compare with, null for a new rule set
     * @return true when the values a user edits differ from those of the given rule set
     */
    public boolean hasChanges(TreRuleSet ruleSet) {
	if (ruleSet == null) {
	    return true;
	}
	return !(Objects.equals(ruleName, ruleSet.ruleName) && Objects.equals(enabled, ruleSet.enabled)
		&& Objects.equals(isEmailNotify, ruleSet.isEmailNotify) && Objects.equals(runOnGlobal, ruleSet.runOnGlobal)
		&& Objects.equals(jobLimit, ruleSet.jobLimit) && ignoreInvalidSchedule == ruleSet.ignoreInvalidSchedule
		&& Objects.equals(getEvents(), ruleSet.getEvents()) && sameJson(rules, ruleSet.rules)
		&& Objects.equals(sites, ruleSet.sites) && sameJson(filter, ruleSet.filter)
		&& sameJson(scheduleRule, ruleSet.scheduleRule));
    }

    /**
     * Rules, filters and schedules have no equals: they are compared by their JSON, the form a
     * revision stores.
     */
    private static boolean sameJson(Object value, Object other) {
	try {
	    return JSON.writeValueAsString(value).equals(JSON.writeValueAsString(other));
	} catch (JsonProcessingException e) {
	    return false;
	}
    }

    /**
     * True if a violation of this rule set is sent by e-mail.
     */
    @XmlElement(nillable = true)
    public Boolean getIsEmailNotify() {
	return isEmailNotify;
    }

    public void setIsEmailNotify(Boolean isEmailNotify) {
	this.isEmailNotify = isEmailNotify;
    }

    /**
     * True if the rule set is saved even when its schedule cannot be.
     */
    @XmlElement
    public boolean isIgnoreInvalidSchedule() {
	return ignoreInvalidSchedule;
    }

    public void setIgnoreInvalidSchedule(boolean ignoreInvalidSchedule) {
	this.ignoreInvalidSchedule = ignoreInvalidSchedule;
    }

    /**
     * The most titles a run of this rule set works on, 0 for no limit.
     */
    @XmlElement(nillable = true)
    public Integer getJobLimit() {
	return jobLimit;
    }

    public void setJobLimit(Integer jobLimit) {
	this.jobLimit = jobLimit;
    }

    /**
     * True if this rule set comes from the rules editor.
     */
    @XmlTransient
    public boolean isUiUpdate() {
	return uiUpdate;
    }

    public void setUiUpdate(boolean uiUpdate) {
	this.uiUpdate = uiUpdate;
    }

    /**
     * @return the order
     */
    public Integer getOrder_() {
	return order_;
    }

    /**
     * Ordered list of rules.
     * 
     * @param rules
     *            the rules to set
     */
    public void setRules(List<TreRule> rules) {
	this.rules = rules;
    }

    @XmlElementWrapper(name = "rules", nillable = true)
    @XmlElement(name = "rule", nillable = true)
    public List<TreRule> getRules() {
	return this.rules;
    }

    /**
     * Date this rule set was created.
     * 
     * @param createDate
     *            the createDate to set
     */
    public void setCreateDate(Date createDate) {
	this.createDate = createDate;
    }

    @XmlElement
    public Date getCreateDate() {
	return createDate;
    }

    /**
     * Last date this rule set was modified.
     * 
     * @param updateDate
     *            the updateDate to set
     */
    public void setUpdateDate(Date updateDate) {
	this.updateDate = updateDate;
    }

    @XmlElement
    public Date getUpdateDate() {
	return updateDate;
    }

    /**
     * Set of events of this rule set, stored as wrappers holding each event's ordinal.
     * 
     * @param events
     *            the events to set
     */
    public void setEvents(Set<TreEvent> events) {
	// Clears the existing set in place rather than replacing it, so the same collection instance
	// the persistence mapping holds stays attached; a null argument therefore leaves the set
	// empty, not null.
	if (this.events != null) {
	    this.events.clear();
	}

	if (events == null) {
	    return;
	}

	if (this.events == null) {
	    this.events = new HashSet<TreEventWrapper>();
	}

	for (TreEvent event : events) {
	    // Only each event's ordinal is stored, so reordering or inserting TreEvent constants
	    // changes which event a stored wrapper maps back to.
	    this.events.add(new TreEventWrapper(event.ordinal()));
	}
    }

    @XmlTransient
    public Set<TreEvent> getEvents() {
	// Always returns a fresh set, so adding to or removing from the result never changes this rule
	// set's events.
	HashSet<TreEvent> result = new HashSet<TreEvent>();

	if (this.events == null) {
	    return result;
	}

	for (TreEventWrapper event : this.events) {
	    // Maps each stored ordinal back through TreEvent.values(); an ordinal outside the enum's
	    // range throws ArrayIndexOutOfBoundsException.
	    result.add(TreEvent.values()[event.getEventId()]);
	}

	return result;
    }

    // Replaces the wrapper set wholesale with no copying; this and getEventsHibernate are the
    // persistence and XML view of the same field that setEvents and getEvents translate.
    public void setEventsHibernate(Set<TreEventWrapper> events) {
	this.events = events;
    }

    @XmlElementWrapper(name = "events", nillable = true)
    @XmlElement(name = "event", nillable = true)
    @JsonIgnore
    public Set<TreEventWrapper> getEventsHibernate() {
	return this.events;
    }

    /**
     * Version of this rule set.
     * 
     * @param version
     *            the version to set
     */
    public void setVersion(Integer version) {
	this.version = version;
    }

    @XmlElement
    public Integer getVersion() {
	return version;
    }

    /**
     * The name of the rule set.
     * 
     * @param ruleName
     *            the ruleName to set
     */
    public void setRuleName(String ruleName) {
	this.ruleName = ruleName;
    }

    @XmlElement
    public String getRuleName() {
	return ruleName;
    }

    /**
     * @param ruleSetId
     *            the ruleSetId to set
     */
    public void setRuleSetId(Integer ruleSetId) {
	this.ruleSetId = ruleSetId;
    }

    @XmlAttribute
    public Integer getRuleSetId() {
	return ruleSetId;
    }

    /**
     * Title filter of this rule set.
     * 
     * @param filter
     *            the filter to set
     */
    public void setFilter(TitleFilter filter) {
	this.filter = filter;
    }

    @XmlElement(name = "titleFilter", nillable = true, required = true)
    public TitleFilter getFilter() {
	return filter;
    }

    /**
     * Package of this rule set.
     * 
     * @param tpackage
     *            the tpackage to set
     */
    public void setTpackage(TrePackage tpackage) {
	this.tpackage = tpackage;
    }

    @XmlElement(name = "package", nillable = true, required = true)
    public TrePackage getTpackage() {
	return tpackage;
    }

    /**
     * True if this rule set is enabled.
     * 
     * @param enabled
     *            the enabled to set
     */
    public void setEnabled(Boolean enabled) {
	this.enabled = enabled;
    }

    @XmlElement(nillable = true, required = true)
    public Boolean getEnabled() {
	return enabled;
    }

    @Override
    public int compareTo(TreRuleSet comp) {
	// Orders by ruleSetId via subtraction; throws NullPointerException if either id is unset, and
	// very distant ids can overflow and give the wrong sign.
	return ruleSetId - comp.getRuleSetId();
    }

    /**
     * True if this rule set runs globally rather than only locally.
     * 
     * @param runOnGlobal
     *            the runOnGlobal to set
     */
    public void setRunOnGlobal(boolean runOnGlobal) {
	// The field is a Boolean but this setter takes a primitive, so it can never be set back to
	// null here.
	this.runOnGlobal = runOnGlobal;
    }

    @XmlElement(nillable = true)
    public boolean isRunOnGlobal() {
	// A flag that was never set reads false.
	return Boolean.TRUE.equals(runOnGlobal);
    }

    /**
     * Generates a random uuid on first access if none is set.
     * 
     * @return the uuid
     */
    @XmlElement(nillable = true)
    public UUID getUuid() {
	// Assigns a random uuid on first read so a rule set gets a stable identity that later reads,
	// serialization and persistence all agree on.
	if (uuid == null) {
	    this.uuid = UUID.randomUUID().toString();
	}

	return UUID.fromString(this.uuid);
    }

    /**
     * @param uuid
     *            the uuid to set
     */
    public void setUuid(UUID uuid) {
	// Throws NullPointerException on a null argument; use setHibernateUuid to clear the value.
	this.uuid = uuid.toString();
    }

    /**
     * @return the uuid
     */
    @XmlTransient
    public String getHibernateUuid() {
	// Same lazy assignment as getUuid, so whichever getter runs first fixes the uuid for both.
	if (this.uuid == null) {
	    this.uuid = UUID.randomUUID().toString();
	}

	return uuid;
    }

    /**
     * @param uuid
     *            the uuid to set
     */
    public void setHibernateUuid(String uuid) {
	// Stored unchecked; a string that is not a valid UUID makes getUuid throw
	// IllegalArgumentException.
	this.uuid = uuid;
    }

    /**
     * The {@link Set} of {@link Site}s affiliated with this rule set
     * 
     * @param sites
     *            the sites to set
     */
    public void setSites(Set<Site> sites) {
	this.sites = sites;
    }

    @XmlElementWrapper(name = "sites", nillable = true)
    @XmlElement(name = "site", nillable = true)
    public Set<Site> getSites() {
	return this.sites;
    }

    
    /**
     * Optional scheduling rule.
     * 
     * @return the scheduleRule
     */
    @XmlElement(nillable = true)
    public ScheduleRule getScheduleRule() {
        return scheduleRule;
    }

    /**
     * @param scheduleRule the scheduleRule to set
     */
    public void setScheduleRule(ScheduleRule scheduleRule) {
        this.scheduleRule = scheduleRule;
    }

}
