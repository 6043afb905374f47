/*
 * Gathers what one or more rule runs did to a single title. Actions fill the collections and flags
 * through the getters and adders, and merge folds the results of another run into these. Lists
 * keep every entry in order, sets drop duplicates, and the package names that ran are stored
 * upper-cased so they can be looked up regardless of case.
 */
package com.sysavio.marvin.udt;

import com.sysavio.watchpoint.pmm.entities.Title;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a rule run gives back for a title: the messages, licences, priority, work-order templates,
 * targeted sites and metadata changes of the rules that passed, and which packages ran.
 */
public class RuleResults implements Serializable {

    private static final long serialVersionUID = 1L;

    private Title title;
    /**
     * Every collection starts empty and is never replaced, so the getters never return null and
     * merge can add to them directly.
     */
    private List<ActionMessage> messages = new ArrayList<ActionMessage>();
    private List<String> templateNames = new ArrayList<String>();
    private List<Long> licenseIds = new ArrayList<Long>();
    private Set<Integer> siteIds = new HashSet<Integer>();
    /**
     * Holds package names upper-cased by addRuleTypeRun.
     */
    private Set<String> ruleTypesRun = new HashSet<String>();
    /**
     * Keyed by rule set id.
     */
    private Map<Integer, Boolean> ruleSetEmailNotifyMap = new HashMap<Integer, Boolean>();
    private List<NormalizationActionChange> changes = new ArrayList<NormalizationActionChange>();
    /**
     * Stays null until a run sets a priority.
     */
    private Priority priority;
    private boolean modified;
    private boolean addedAssets;

    /**
     * Only the title is given; everything else starts empty or false.
     */
    public RuleResults(Title title) {
        this.title = title;
    }

    public Title getTitle() {
        return title;
    }

    /**
     * Returns the live list, so callers add messages to it directly.
     */
    public List<ActionMessage> getMessages() {
        return messages;
    }

    public List<String> getTemplateNames() {
        return templateNames;
    }

    public List<Long> getLicenseIds() {
        return licenseIds;
    }

    public void addLicenseId(Long licenseId) {
        licenseIds.add(licenseId);
    }

    public Set<Integer> getSiteIds() {
        return siteIds;
    }

    public void addRuleTypeRun(TrePackage trePackage) {
        // Upper-casing makes the set case-insensitive: "Validation" and "VALIDATION" are recorded
        // as one entry.
        ruleTypesRun.add(trePackage.getName().toUpperCase());
    }

    /**
     * @return true when rule sets of the named package ran, whatever the case of the name
     */
    public boolean ranRuleType(String packageName) {
        // Example: after a run of package "NORMALIZATION", ranRuleType("normalization") is true.
        return ruleTypesRun.contains(packageName.toUpperCase());
    }

    public Map<Integer, Boolean> getRuleSetEmailNotifyMap() {
        return ruleSetEmailNotifyMap;
    }

    public List<NormalizationActionChange> getChanges() {
        return changes;
    }

    public void addChange(NormalizationActionChange change) {
        changes.add(change);
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isAddedAssets() {
        return addedAssets;
    }

    public void setAddedAssets(boolean addedAssets) {
        this.addedAssets = addedAssets;
    }

    /**
     * Adds the results of another run on the same title to these.
     */
    public void merge(RuleResults other) {
        // A null result from another run leaves these results unchanged.
        if (other == null) {
            return;
        }
        messages.addAll(other.messages);
        templateNames.addAll(other.templateNames);
        licenseIds.addAll(other.licenseIds);
        // Site ids are a set, so a site targeted by both runs is kept once; the lists keep
        // duplicates.
        siteIds.addAll(other.siteIds);
        ruleTypesRun.addAll(other.ruleTypesRun);
        // For a rule set id present in both maps, the other run's flag replaces this one.
        ruleSetEmailNotifyMap.putAll(other.ruleSetEmailNotifyMap);
        changes.addAll(other.changes);
        // The last non-null priority wins; a run that set none keeps the earlier priority.
        if (other.priority != null) {
            priority = other.priority;
        }
        // Both flags are ORed, so once either run set one to true it stays true.
        modified |= other.modified;
        addedAssets |= other.addedAssets;
    }
}
