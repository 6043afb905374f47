/*
 * A serializable record of an event that JAXB writes as the root element "event", with the id as
 * an attribute and name, type, description and dates as nillable elements. Name and type are two
 * views of one stored string. The rule sets are held but left out of the XML.
 */
package com.sysavio.marvin.udt;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name="event")
public class TreEventWrapper implements Serializable{

    private static final long serialVersionUID = -5706704636595578642L;
    private Integer eventId;
    private String name;
    private String description;
    private Set<TreRuleSet> rules;
    private Date createDate;
    private Date updateDate;
    
    public TreEventWrapper(){}
    
    public TreEventWrapper(String name){
        this.name = name;
    }

    public TreEventWrapper(int eventId){
        this.eventId = eventId;
    }

    public void setEventId(Integer eventId) {
        this.eventId = eventId;
    }

    @XmlAttribute
    public Integer getEventId() {
        return eventId;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(nillable = true)
    public String getName() {
        return name;
    }
    
    /**
     * Type has no field of its own: this overwrites name with the type's string form, so a later
     * setName replaces it.
     */
    public void setType(TreEventType eventType){
        this.name = eventType.toString();
    }
    
    /**
     * Derived on each call by looking up the current name, so it follows every setName or setType.
     */
    @XmlElement(nillable = true)
    public TreEventType getType(){
        return TreEventType.lookup(name);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlElement(nillable = true)
    public String getDescription() {
        return description;
    }

    public void setRules(Set<TreRuleSet> rules) {
        this.rules = rules;
    }

    /**
     * Kept out of the XML, so the event's rule sets are not written into its element.
     */
    @XmlTransient
    public Set<TreRuleSet> getRules() {
        return rules;
    }   
    
    public void setCreateDate(Date date){
        this.createDate = date;
    }
    
    @XmlElement(nillable = true)
    public Date getCreateDate(){
        return this.createDate;
    }
    
    public void setUpdateDate(Date date){
        this.updateDate = date;
    }
    @XmlElement(nillable = true)
    public Date getUpdateDate(){
        return this.updateDate;
    }

    @Override
    public boolean equals(Object o) {
        // Classes are matched by canonical name; only eventId decides equality after that, and two
        // null ids count as equal.
        if(!o.getClass().getCanonicalName().equals(this.getClass().getCanonicalName())) return false;
        
        TreEventWrapper e = (TreEventWrapper)o;
        if(!Objects.equals(e.eventId, this.eventId)) return false;
        
        return true;
    }
    
    @Override
    public int hashCode(){
        // Returns the id itself, so wrappers that are equal also hash alike.
        return this.eventId;
    }
}
