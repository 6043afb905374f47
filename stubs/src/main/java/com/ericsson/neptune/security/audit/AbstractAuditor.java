// Stand-in for the platform's security auditor: subclasses describe a change of an entity, the entries are kept in memory.
package com.ericsson.neptune.security.audit;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAuditor<T> {
    private final List<String> entries = new ArrayList<String>();

    protected AbstractAuditor() {
    }

    /**
     * @return the audited details of the change from oldEntity to newEntity
     */
    protected abstract String auditEntity(T oldEntity, T newEntity);

    /**
     * @return the name the entry gives the entity
     */
    protected abstract String getEntityName(T newEntity);

    /**
     * @return the kind of entity this auditor audits
     */
    protected abstract String getEntityType();

    /**
     * Keeps the entry "type name details" for this change.
     */
    public synchronized void audit(T oldEntity, T newEntity) {
        entries.add(getEntityType() + " " + getEntityName(newEntity) + " " + auditEntity(oldEntity, newEntity));
    }

    /**
     * @return the entries kept so far, oldest first
     */
    public synchronized List<String> getEntries() {
        return new ArrayList<String>(entries);
    }
}
