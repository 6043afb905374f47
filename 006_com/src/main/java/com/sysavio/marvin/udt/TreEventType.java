/*
 * Lists event kinds, each tied to a display key that toString returns; lookup maps a key back to
 * its constant ignoring case, e.g. "ingested" gives INGEST, and gives null for an unknown or null
 * key.
 */
package com.sysavio.marvin.udt;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum TreEventType {
    INGEST("Ingested"),
    TITLEUICREATE("TitleUICreated"),
    TITLEUIUPDATE("TitleUIUpdated"),
    TITLENATIONALIZED("TitleNationalized"),
    SCHEDULE("Schedule"),
    TARGETED("Targeted"),
    PURGE("Purge");

    private String key;

    private TreEventType(String key)
    {
        this.key = key;
    }

    public String toString() {
        return getKey();
    }

    public String getKey() {
        return key;
    }

    public static TreEventType lookup(String key)
    {
        for (TreEventType etype : values()) {
            if (etype.getKey().equalsIgnoreCase(key)) {
                return etype;
            }
        }
        return null;
    }
}
