// Stand-in for the platform's MSO entity (an operator that sites deliver to): a row of table mso.
package com.ericsson.cms.sites.core.entities.mediapath;

import java.io.Serializable;

/**
 * Mapped in META-INF/sites.hbm.xml. MSOs are equal when they have the same id.
 */
public class MSO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String msoName;

    public MSO() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getMsoName() {
        return msoName;
    }

    public void setMsoName(String msoName) {
        this.msoName = msoName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return id != null && o instanceof MSO && id.equals(((MSO) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
