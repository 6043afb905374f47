// Stand-in for the platform's content class entity: a row of table content_class.
package com.sysavio.content.contentclass.entities;

import java.io.Serializable;

/**
 * Mapped in META-INF/content.hbm.xml.
 */
public class ContentClass implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;

    public ContentClass() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
