// Stand-in for the platform's title manager contract.
package com.sysavio.watchpoint.pmm.title;

import com.sysavio.watchpoint.pmm.core.TitlePersistenceException;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.entities.TitleActionSource;

import javax.ejb.Local;

@Local
public interface ITitleManager {

	/**
	 * @return a copy of the stored title; changes to it are kept only when it is saved
	 * @throws TitlePersistenceException when there is no title with this id (its cause is a
	 *             SearchException)
	 */
	Title get(Long id) throws TitlePersistenceException;

	/**
	 * Like {@link #get(Long)}, for a title that is to be changed and saved.
	 */
	Title getForUpdate(Long id) throws TitlePersistenceException;

	/**
	 * Stores a copy of the title, replacing the stored one with the same id. A title without id
	 * gets a new one (set on the given title). The save is undone if the transaction rolls back.
	 */
	void save(Title title, TitleActionSource source) throws TitlePersistenceException;
}
