// Stand-in for the platform's site entity: a row of table site, linked to parent and child sites.
package com.ericsson.cms.sites.core.entities;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A site of the distribution hierarchy. Mapped in META-INF/sites.hbm.xml; the subclass is told
 * by the column site_type. Sites are equal when they have the same id.
 */
public class Site implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private Set<Site> siteParents = new HashSet<Site>();
    private Set<Site> siteChildren = new HashSet<Site>();

    public Site() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The sites this site belongs to (table site_parent). Not in the XML of a rule set: the
     * hierarchy is cyclic.
     */
    @XmlTransient
    @JsonIgnore
    public Set<Site> getSiteParents() {
        return siteParents;
    }

    public void setSiteParents(Set<Site> siteParents) {
        this.siteParents = siteParents;
    }

    /**
     * The sites that belong to this site (the other side of site_parent).
     */
    @XmlTransient
    @JsonIgnore
    public Set<Site> getSiteChildren() {
        return siteChildren;
    }

    public void setSiteChildren(Set<Site> siteChildren) {
        this.siteChildren = siteChildren;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return id != null && o instanceof Site && id.equals(((Site) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
