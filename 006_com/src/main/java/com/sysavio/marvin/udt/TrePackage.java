/*
 * Describes a package of rule sets and its id, description and create and update dates for XML and
 * JSON. The rule set list is left out of XML and ignored by Jackson, so writing a package does not
 * write its rule sets.
 */
package com.sysavio.marvin.udt;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A package groups the rule sets of one kind (VALIDATION, NORMALIZATION, ...); its name is kept in
 * upper case.
 */
@XmlRootElement(name = "package")
public class TrePackage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Written as an XML attribute; null until the package has an id.
     */
    private Integer packageId;
    private String name;
    private String description;
    private List<TreRuleSet> ruleSets;
    private Date createDate;
    private Date updateDate;

    public TrePackage() {
    }

    /**
     * Stores the name as given; RuleResults.addRuleTypeRun upper-cases it when recording that the
     * package ran.
     */
    public TrePackage(String name) {
        this.name = name;
    }

    @XmlAttribute
    public Integer getPackageId() {
        return packageId;
    }

    public void setPackageId(Integer packageId) {
        this.packageId = packageId;
    }

    /**
     * With nillable set, a null name is written as an element marked nil rather than left out.
     */
    @XmlElement(nillable = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(nillable = true)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The rule sets of this package, in their order. Left out of XML, since each rule set writes
     * its package.
     */
    @XmlTransient
    @JsonIgnore
    public List<TreRuleSet> getRuleSets() {
        return ruleSets;
    }

    /**
     * Stores the given list itself, so later changes to it show through getRuleSets.
     */
    public void setRuleSets(List<TreRuleSet> ruleSets) {
        this.ruleSets = ruleSets;
    }

    /**
     * Both dates are nillable, so a null date is written as a nil element.
     */
    @XmlElement(nillable = true)
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @XmlElement(nillable = true)
    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}
