// Stand-in for the platform's content-class service contract.
package com.sysavio.content.contentclass.service;

import com.sysavio.content.contentclass.entities.ContentClass;
import com.sysavio.watchpoint.pmm.entities.Title;

import javax.ejb.Local;

@Local
public interface IContentClassService {

    /**
     * @throws ContentClassPersistenceException when there is no content class with this id
     */
    ContentClass getContentClassById(Long id) throws ContentClassPersistenceException;

    /**
     * Applies the metadata of the title's content class to the title after assets were added.
     * 
     * @throws ContentClassPersistenceException when the title names an unknown content class
     */
    void applyContentClassMetadataForIngest(Title title) throws ContentClassPersistenceException;
}
