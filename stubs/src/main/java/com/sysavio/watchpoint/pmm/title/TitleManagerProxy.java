// Stand-in for the platform's title manager: keeps the titles in memory by id; reads and saves work on copies.
package com.sysavio.watchpoint.pmm.title;

import com.sysavio.metadatamanager.exception.SearchException;
import com.sysavio.watchpoint.pmm.core.TitlePersistenceException;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.entities.TitleActionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * The engine uses the view cms/TitleManagerProxy/local; the title search reads every title
 * through the no-interface view ({@link #getAll()}).
 */
@Singleton(name = "TitleManagerProxy")
@LocalBean
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class TitleManagerProxy implements ITitleManager {

	private final ConcurrentSkipListMap<Long, Title> titles = new ConcurrentSkipListMap<Long, Title>();
	private final AtomicLong lastId = new AtomicLong();

	@Resource
	private TransactionSynchronizationRegistry registry;

	public Title get(Long id) {
		Title title = id == null ? null : titles.get(id);
		if (title == null) {
			throw new TitlePersistenceException("Could not read title " + id,
					new SearchException("No title with id " + id));
		}
		return title.clone();
	}

	/**
	 * Titles in memory are not locked: the same as {@link #get(Long)}.
	 */
	public Title getForUpdate(Long id) {
		return get(id);
	}

	public void save(Title title, TitleActionSource source) {
		if (title.getId() == null) {
			title.setId(lastId.incrementAndGet());
		} else {
			lastId.accumulateAndGet(title.getId(), Math::max);
		}
		final Long id = title.getId();
		final Title previous = titles.put(id, title.clone());
		// on rollback the title goes back to what it was before the transaction's first save
		String savedKey = "TitleManagerProxy.saved." + id;
		if (registry.getTransactionKey() != null && registry.getResource(savedKey) == null) {
			registry.putResource(savedKey, Boolean.TRUE);
			registry.registerInterposedSynchronization(new Synchronization() {
				public void beforeCompletion() {
				}

				public void afterCompletion(int status) {
					if (status != Status.STATUS_COMMITTED) {
						if (previous == null) {
							titles.remove(id);
						} else {
							titles.put(id, previous);
						}
					}
				}
			});
		}
	}

	/**
	 * @return copies of every stored title, by ascending id
	 */
	public List<Title> getAll() {
		List<Title> result = new ArrayList<Title>();
		for (Title title : titles.values()) {
			result.add(title.clone());
		}
		return result;
	}
}
