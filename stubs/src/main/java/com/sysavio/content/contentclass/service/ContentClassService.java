// Stand-in for the platform's content-class bean (cms/ContentClassService/local): content classes are rows of table content_class.
package com.sysavio.content.contentclass.service;

import com.sysavio.content.contentclass.entities.ContentClass;
import com.sysavio.watchpoint.pmm.entities.Title;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Content classes here carry a name only, no metadata template.
 */
@Stateless(name = "ContentClassService")
public class ContentClassService implements IContentClassService {

    @PersistenceContext(unitName = "rulesds")
    private EntityManager entityManager;

    @Override
    public ContentClass getContentClassById(Long id) throws ContentClassPersistenceException {
        ContentClass contentClass = entityManager.find(ContentClass.class, id);
        if (contentClass == null) {
            throw new ContentClassPersistenceException("No content class " + id);
        }
        return contentClass;
    }

    /**
     * A content class here has no metadata to apply, so this only checks that the title's
     * content class exists.
     */
    @Override
    public void applyContentClassMetadataForIngest(Title title) throws ContentClassPersistenceException {
        if (title.getContentClassId() != null) {
            getContentClassById(title.getContentClassId());
        }
    }
}
