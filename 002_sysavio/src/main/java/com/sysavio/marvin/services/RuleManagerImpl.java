/*
 * Manages rule sets stored through the "rulesds" persistence unit: JPQL lookups by id, package,
 * event, uuid, name and site, plus save, delete, enable and site-unlinking operations that keep
 * scheduler jobs and the rule cache in step. Reads run in the container's transaction. The bulk
 * write methods are marked SUPPORTS and manage their own transaction: they look up the JTA
 * TransactionManager, suspend any active transaction, begin a new one, and finish through
 * commitAndResume or rollback, both of which resume the caller's transaction. Cache refreshes
 * follow a commit, either by reloading whole packages by name or through a commit callback.
 * Site-scoped queries widen the given site to itself plus all its ancestors before filtering.
 */
package com.sysavio.marvin.services;

import com.ericsson.cms.scheduler.IScheduler;
import com.ericsson.cms.scheduler.entities.Job;
import com.ericsson.cms.scheduler.entities.ScheduleRule;
import com.ericsson.cms.sites.core.entities.Site;
import com.sysavio.cms.portal.util.transaction.TransactionalRegister;
import com.sysavio.cms.rules.service.RuleDeleteException;
import com.sysavio.cms.rules.service.RuleServiceStatus;
import com.sysavio.cms.rules.service.category.EventRetrivalException;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.cms.rules.service.category.IRuleManagerCache;
import com.sysavio.cms.rules.service.category.RuleSetsAssocWJobExpception;
import com.sysavio.cms.rules.service.category.RuleSetsNotAssocWSiteExpception;
import com.sysavio.marvin.scheduler.RuleSetSchedulerCallback;
import com.sysavio.marvin.udt.ShallowRuleSet;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreMsoOverrrideRuleSet;
import com.sysavio.marvin.udt.TrePackage;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.neptune.authorization.service.IAuthorizationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

/**
 * Stateless session bean, so the container may pool instances; apart from static constants, the
 * only per-instance state is the injected entity manager, scheduler, authorization service and
 * cache.
 */
@Stateless
public class RuleManagerImpl implements IRuleManager {
	private final static Logger logger = Logger.getLogger(RuleManagerImpl.class);
	/**
	 * Associated-entity type under which rule set jobs are created in saveRuleSetExtended and
	 * looked up everywhere else in this class, so creation and lookup stay matched only while
	 * every call uses this one value.
	 */
	private static final String ASSOCIATED_ENTITY_TYPE_RULESET = "ruleset";
	private static final String ASSOCIATION_DESCRIPTION_PREFIX_RULESET = "Ruleset: ";
	/**
	 * A job's name is this prefix plus the rule set name, e.g. a rule set named Nightly gets the
	 * job name "Job for RuleSet Nightly".
	 */
	private static final String JOB_PREFIX_RULESET = "Job for RuleSet ";
	/**
	 * Permission names checked with the authorization service before a delete may remove scheduler
	 * jobs or a rule set tied to sites.
	 */
	private static final String PERMISSION_SCHEDULER_DELETE = "Scheduler_Delete";
	private static final String PERMISSION_SITES_MODIFY = "Sites_Modify";
	
	@PersistenceContext(unitName = "rulesds")
	private EntityManager entityManager;
	@EJB
	private IScheduler scheduler;
	@EJB
	private IAuthorizationService authorizationService;
	@EJB
	IRuleManagerCache ruleCache;

	public RuleManagerImpl() {
		super();
	}

	@Override
	@TransactionAttribute()
	public TreRuleSet getRuleSet(int ruleSetId) {
		Query query = entityManager.createQuery("SELECT rs FROM	TreRuleSet rs " + "WHERE	ruleSetId = :rsid");

		query.setParameter("rsid", Integer.valueOf(ruleSetId));

		// getSingleResult throws when no row matches, so a missing id surfaces as an exception
		// rather than null; saveRuleSet depends on that by catching it.
		TreRuleSet result = (TreRuleSet) query.getSingleResult();
		return result;
	}

	@TransactionAttribute()
	public void saveRuleSetOrder(TreRuleSet ruleSet) {
		// Bulk JPQL update that writes only order_ straight to the database, bypassing the
		// persistence context, so a TreRuleSet already loaded in this context keeps its old order_
		// until refreshed.
		String queryString = "UPDATE TreRuleSet rs set order_ = :order_ where ruleSetId = :ruleSetId";

		Query query = entityManager.createQuery(queryString);
		query.setParameter("ruleSetId", ruleSet.getRuleSetId());
		query.setParameter("order_", ruleSet.getOrder_());
		query.executeUpdate();
	}

	@Override
	@TransactionAttribute()
	public List<TreRuleSet> getRuleSets(Collection<Integer> ruleSetIds) {
		// A null or empty id collection returns a new empty list without querying, which also
		// avoids binding an empty collection to the IN parameter.
		if (ruleSetIds == null || ruleSetIds.size() == 0) {
			return new ArrayList<TreRuleSet>();
		}

		StringBuffer str = new StringBuffer();
		str.append("SELECT rs ");
		str.append("FROM	TreRuleSet rs ");
		str.append("WHERE	ruleSetId IN (:ruleSetIds)");

		Query query = entityManager.createQuery(str.toString());
		// The whole collection binds to the IN parameter; with no ORDER BY, results come back in
		// database order rather than in the order of the ids.
		query.setParameter("ruleSetIds", ruleSetIds);

		List<TreRuleSet> result = (List<TreRuleSet>) query.getResultList();
		return result;
	}

	@TransactionAttribute()
	public List<TreRuleSet> getRuleSetsByPackage(String packageName) {
		String queryString = "SELECT tr FROM	 TrePackage p " + "JOIN	 p.ruleSets tr "
				+ "WHERE  p.name = :pname order by tr.order_";

		Query query = entityManager.createQuery(queryString);
		// The package name is upper-cased before matching, so only stored names equal to the
		// upper-cased value match; results follow each rule set's order_.
		query.setParameter("pname", packageName.toUpperCase());
		List<TreRuleSet> result = (List<TreRuleSet>) query.getResultList();
		return result;
	}

	@TransactionAttribute()
	public List<TreRuleSet> getRulesByEvent(String eventName) throws EventRetrivalException {
		// The event name is matched exactly as given, with no case change and no ordering of the
		// results.
		String queryString = "SELECT tr FROM	 TreEventWrapper e "
				+ "JOIN	 e.rules tr WHERE	 e.name = :ename ";

		Query query = entityManager.createQuery(queryString);
		query.setParameter("ename", eventName);
		List<TreRuleSet> result = (List<TreRuleSet>) query.getResultList();

		return result;
	}

	@TransactionAttribute()
	public synchronized List<TreRuleSet> getRuleSetsByUuid(String uuid) {
		// Newest first by updateDate, so element 0 is the latest row when several rule sets share
		// the uuid; an unknown uuid gives an empty list.
		String queryString = "SELECT rs FROM	TreRuleSet rs WHERE uuid = :uuid ORDER BY rs.updateDate DESC ";

		Query query = entityManager.createQuery(queryString);
		query.setParameter("uuid", uuid);
		List<TreRuleSet> result = (List<TreRuleSet>) query.getResultList();
		return result;
	}

	/**
	 * A null rule set is a no-op, so a missing id is ignored without error. The cache entry is
	 * dropped after the delete commits, so a refused or rolled-back delete leaves it.
	 */
	private void deleteRuleSetHelper(TreRuleSet ruleSet) throws RuleDeleteException {
		if (ruleSet != null) {
			boolean allowRuleSetDelete = false;
			Integer ruleSetId = ruleSet.getRuleSetId();

			List<RuleServiceStatus> reasons = new ArrayList<RuleServiceStatus>();
			// Any scheduler job tied to this rule set blocks the delete unless the user holds the
			// scheduler delete permission; with it, each job is deleted right away.
			List<Job> jobs = scheduler.getJobsByAssociatedEntity(ASSOCIATED_ENTITY_TYPE_RULESET, ruleSetId);
			if (jobs != null && jobs.size() > 0) {
				if (authorizationService.isAuthorized(PERMISSION_SCHEDULER_DELETE)) {
					allowRuleSetDelete = true;
					for (Job ruleSetJob : jobs) {
						scheduler.delete(ruleSetJob.getId());
					}
				} else {
					// The error code carries the rule set id as its argument and is collected
					// rather than thrown, so the exception can report every refusal reason
					// together.
					String deleteDisallowedReasonErrorCode = "errScheduleDeleteNotPermitted";
					RuleServiceStatus deleteDisallowedReason = new RuleServiceStatus(false,
							deleteDisallowedReasonErrorCode, String.valueOf(ruleSetId));
					reasons.add(deleteDisallowedReason);
				}
			} else {
				allowRuleSetDelete = true;
			}

			Set<Site> sites = ruleSet.getSites();

			// Site-linked rule sets also need the sites modify permission, but the check is
			// skipped when there is no user name. Failing it overrides the job branch's approval,
			// e.g. jobs present and scheduler delete granted sets the flag true, then missing
			// Sites_Modify sets it back to false.
			if (sites != null && sites.size() > 0 &&
				authorizationService.getUserName()!=null &&
				!authorizationService.isAuthorized(PERMISSION_SITES_MODIFY)) {
				allowRuleSetDelete = false;
				String deleteDisallowedReasonErrorCode = "errSiteModifyNotAuthorized";
				RuleServiceStatus deleteDisallowedReason = new RuleServiceStatus(false,deleteDisallowedReasonErrorCode, String.valueOf(ruleSetId));
				reasons.add(deleteDisallowedReason);

			}
			// Both checks run before this throw, so reasons can hold two entries, e.g. no
			// scheduler delete permission together with no sites modify permission.
			if (!allowRuleSetDelete) {
				throw new RuleDeleteException(reasons);
			}

			TrePackage tpack = ruleSet.getTpackage();
			// The rule set is taken out of its package's collection before removal so the
			// in-memory package stops referring to it; flush then issues the delete inside the
			// current transaction.
			tpack.getRuleSets().remove(ruleSet);
			entityManager.remove(ruleSet);
			entityManager.flush();
			// The cache drops the rule set only once the delete has committed.
			TransactionalRegister.getInstance().registerCommitCallback(t -> ruleCache.updateCache(ruleSet, true));
		}
	}

	/**
	 * Deletes the rule set in a new transaction, suspending any existing one
	 * and resuming it afterwards.
	 */
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public void deleteRuleSet(int ruleSetId) throws RuleDeleteException {
		// The manual transaction handling below depends on the SUPPORTS attribute; the JTA manager
		// is looked up from JNDI on every call.
		TransactionManager tm = getCurrentTransaction();
		Transaction oldTransaction = suspendAndBeginNew(tm); // suspends any existing transaction and starts a new one
		
		try {
			// find returns null for an unknown id, and the helper treats null as a no-op, so a
			// missing rule set just commits an empty transaction.
			TreRuleSet ruleSet = entityManager.find(TreRuleSet.class, ruleSetId);

			deleteRuleSetHelper(ruleSet);

		} catch (RuntimeException e) {
			rollback(tm,oldTransaction);
			throw e;
		} catch (RuleDeleteException e) {
			rollback(tm,oldTransaction);
			throw e;
		}
		commitAndResume(tm,oldTransaction);
	}

	
	@TransactionAttribute()
	public List<TreRuleSet> getRuleSetsByPackAndEvnt(String packageName, String eventName) {
		String queryString = "SELECT tr FROM	TreEventWrapper e "
				+ "JOIN	e.rules tr JOIN	tr.tpackage p WHERE p.name = :pname " + "AND	e.name = :ename order by tr.order_ ";

		Query query = entityManager.createQuery(queryString);
		query.setParameter("pname", packageName.toUpperCase());
		query.setParameter("ename", eventName);

		List<TreRuleSet> result = (List<TreRuleSet>) query.getResultList();

		return result;
	}

	/**
	 * Method that forces a new transaction to execute the deletion of the rules.
	 * 
	 * @param ruleSetIds
	 * @throws RuleDeleteException
	 */
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public void deleteRuleSets(List<Integer> ruleSetIds) throws RuleDeleteException {
		Set<String> tpacks = new HashSet<String>();
		TransactionManager tm = getCurrentTransaction();
		Transaction oldTransaction = suspendAndBeginNew(tm); // suspends any existing transaction and starts a new one

		try {
			// All ids are deleted in one transaction, so a refusal or failure on any id rolls back
			// the deletes already flushed for earlier ids; ids with no row are skipped, and a null
			// list throws NullPointerException, which is rolled back like any runtime failure.
			for (Integer id : ruleSetIds) {
				TreRuleSet ruleSet = entityManager.find(TreRuleSet.class, id);

				if (ruleSet != null) {
					tpacks.add(ruleSet.getTpackage().getName());
					deleteRuleSetHelper(ruleSet);
				}

			}

		} catch (RuntimeException e) {
			rollback(tm,oldTransaction);
			throw e;
		} catch (RuleDeleteException e) {
			rollback(tm,oldTransaction);
			throw e;
		}
		commitAndResume(tm,oldTransaction);
	}

	private Transaction suspendAndBeginNew(TransactionManager tm) {
		Transaction oldTransaction = null;
		try {
			// Only an ACTIVE transaction is suspended; otherwise null is returned, which tells
			// rollback and commitAndResume there is nothing to resume.
			if (tm.getStatus() == Status.STATUS_ACTIVE) {
				oldTransaction = tm.suspend();
			}
			tm.begin();
		} catch (Exception e) {
			logger.error(e);
			throw new RuntimeException(e);
		}
		return oldTransaction;
	}

	private void rollback(TransactionManager tm, Transaction oldTransaction) {
		try {
			// Rolls back the inner transaction, then resumes the caller's; any exception from
			// either step is caught and dropped, so callers rethrow the exception that led to the
			// rollback.
			tm.rollback();
			if (oldTransaction != null) {
				tm.resume(oldTransaction);
			}
		} catch (Exception e) {
		}
	}

	private void commitAndResume(TransactionManager tm, Transaction oldTransaction) {
		try {
			try {
				// Any failure of the commit or of the resume is logged and rethrown as
				// RuntimeException, so callers' cache reloads placed after this call do not run.
				tm.commit();
			} finally {
				// The caller's transaction is resumed also when the commit fails.
				if (oldTransaction != null){
					tm.resume(oldTransaction);
				}
			}
		} catch (Exception e) {
			logger.error(e);
			throw new RuntimeException(e);
		}
	}

	public List<ShallowRuleSet> getShallowRuleSets(String eventName) {
		// A constructor expression builds lightweight ShallowRuleSet rows holding only id, rule
		// name and package name, ordered by order_, instead of loading full entities.
		String queryString = "SELECT new com.sysavio.marvin.udt.ShallowRuleSet(tr.ruleSetId, "
				+ "tr.ruleName, p.name) " + "FROM	TreEventWrapper e " + "JOIN	e.rules tr JOIN	tr.tpackage "
				+ "p WHERE e.name = :ename order by tr.order_ ";

		Query query = entityManager.createQuery(queryString);
		query.setParameter("ename", eventName);

		@SuppressWarnings("unchecked")
		List<ShallowRuleSet> result = (List<ShallowRuleSet>) query.getResultList();

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<TreRuleSet> getRuleSetBySitePackage(Integer siteId, String packageName) {
		// The site filter covers the site and every ancestor, so rule sets attached to a parent
		// site also apply to a child. siteId is unboxed here, so null throws NullPointerException,
		// and with no DISTINCT a rule set linked to several of these sites appears once per match.
		List<Integer> sites = getSitePaternity(siteId);
		String queryString = "SELECT tr FROM	 TrePackage p " + "JOIN	 p.ruleSets tr "
				+ "JOIN	 tr.sites s WHERE p.name = :pname " + "AND	 s.id in (:sites) order by tr.order_ ";

		Query query = entityManager.createQuery(queryString);
		query.setParameter("pname", packageName.toUpperCase());
		query.setParameter("sites", sites);

		List<TreRuleSet> result = (List<TreRuleSet>) query.getResultList();

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<TreRuleSet> getRuleSetBySitePackageEvent(Integer siteId, String packageName, TreEvent event) {
		List<Integer> sites = getSitePaternity(siteId);

		String queryString = "SELECT tr FROM	TreEventWrapper e "
				+ "JOIN	e.rules tr JOIN	 tr.sites s JOIN	tr.tpackage p "
				+ "WHERE s.id in (:sites) AND	 p.name = :pname "
				+ "AND	e.name = :ename order by tr.order_ ";

		Query query = entityManager.createQuery(queryString);
		query.setParameter("sites", sites);
		query.setParameter("pname", packageName.toUpperCase());
		// event.name() is the enum constant's name, compared with the stored event name.
		query.setParameter("ename", event.name());

		List<TreRuleSet> result = (List<TreRuleSet>) query.getResultList();
		return result;

	}

	/**
	 * Public method that forces a new transaction to execute the
	 * disassociation with the site.
	 * 
	 * @param ruleSetIds
	 * @param siteId
	 * @throws RuleSetsNotAssocWSiteExpception
	 * @throws RuleSetsAssocWJobExpception
	 */
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public void disassociateRuleSetsSite(List<Integer> ruleSetIds, Integer siteId) throws RuleSetsNotAssocWSiteExpception, RuleSetsAssocWJobExpception {
		TransactionManager tm = getCurrentTransaction();
		Transaction oldTransaction = suspendAndBeginNew(tm); // suspends any existing transaction and starts a new one
		Set<String> tpacks = new HashSet<String>();
		try {
			List<Integer> ruleSetsMissingSite = new ArrayList<Integer>();
			// All requested rule sets load in one IN query; ids with no row are simply absent from
			// the result and are not reported as missing.
			String queryString = "SELECT tr FROM	 TreRuleSet tr WHERE tr.ruleSetId in (:ruleSetIds)";

			Query query = entityManager.createQuery(queryString);
			query.setParameter("ruleSetIds", ruleSetIds);
			List<TreRuleSet> ruleSets = query.getResultList();
			for (TreRuleSet ruleSet : ruleSets) {
				tpacks.add(ruleSet.getTpackage().getName());
				// Only the first site with a matching id is removed; removing through the iterator
				// changes the rule set's own site collection.
				Iterator<Site> siteIterator = ruleSet.getSites().iterator();
				boolean foundSite = false;
				for (; siteIterator.hasNext();) {
					Site s = siteIterator.next();
					if (s.getId().equals(siteId)) {
						siteIterator.remove();
						foundSite = true;
						break;
					}
				}
				// Example: ids [1, 2] where only 1 has the site: 1 loses it, 2 is collected, and
				// the exception below rolls back 1's change too, so the call is all-or-nothing.
				if (!foundSite) {
					ruleSetsMissingSite.add(ruleSet.getRuleSetId());
				}
			}
			// RuleSetsNotAssocWSiteExpception is a RuntimeException, so the catch below rolls back
			// and resumes.
			if (ruleSetsMissingSite.size() > 0){
				throw new RuleSetsNotAssocWSiteExpception(ruleSetsMissingSite);
			}
		} catch (RuntimeException e) {
			rollback(tm,oldTransaction);
			throw e;
		}
		commitAndResume(tm,oldTransaction);
		// Packages are reloaded only after a successful commit, once per distinct package name in
		// the set.
		for(String pack : tpacks){
			ruleCache.loadCache(pack);
		}
	}
	
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public void dissociateFromSite(Integer siteId) {
		Set<String> tpacks = new HashSet<String>();
		TransactionManager tm = getCurrentTransaction();
		Transaction oldTransaction = suspendAndBeginNew(tm); // suspends any existing transaction and starts a new one
		try {
			// Every rule set linked to the site is unlinked from it, and after commit each touched
			// package's cache is reloaded; a site linked to nothing commits an empty transaction
			// and reloads nothing.
			String queryString = "SELECT tr FROM	 TreRuleSet tr JOIN	 tr.sites s WHERE s.id = :siteId";

			Query query = entityManager.createQuery(queryString);
			query.setParameter("siteId", siteId);
			List<TreRuleSet> result = query.getResultList();
			for(TreRuleSet tr:result){
				tpacks.add(tr.getTpackage().getName());
				// Unlike disassociateRuleSetsSite, every entry with a matching id is removed, not
				// only the first.
				for (Iterator<Site> sites = tr.getSites().iterator(); sites.hasNext();) {
					if (sites.next().getId().equals(siteId)) {
						sites.remove();
					}
				}
			}
		} catch (RuntimeException e) {
			rollback(tm,oldTransaction);
			throw e;
		}
		commitAndResume(tm,oldTransaction);
		for(String pack : tpacks){
			ruleCache.loadCache(pack);
		}
	}

	public List<ShallowRuleSet> getSchedulableRuleSets(){		
		// Global variant: rule sets bound to the SCHEDULE event that have runOnGlobal set, with no
		// site filter.
		String queryString = "SELECT new com.sysavio.marvin.udt.ShallowRuleSet(tr.ruleSetId, "
				+ "tr.ruleName, p.name) " + "FROM	TreEventWrapper e " + "JOIN	e.rules tr JOIN	tr.tpackage "
				+ "p WHERE e.name = :ename AND tr.runOnGlobal = :runOnGlobal order by tr.order_ ";

		Query query = entityManager.createQuery(queryString);
		query.setParameter("ename", TreEvent.SCHEDULE.name());
		query.setParameter("runOnGlobal", Boolean.valueOf(true));
		@SuppressWarnings("unchecked")
		List<ShallowRuleSet> result = (List<ShallowRuleSet>) query.getResultList();

		return result;
	}
	
	/**
	 * Site variant: SCHEDULE-event rule sets linked to the site or any ancestor, whatever their
	 * runOnGlobal flag.
	 */
	public List<ShallowRuleSet> getSchedulableRuleSets(Integer siteId) {
		List<Integer> sites = getSitePaternity(siteId);
		String queryString = "SELECT new com.sysavio.marvin.udt.ShallowRuleSet(tr.ruleSetId, "
				+ "tr.ruleName, p.name) " + "FROM	TreEventWrapper e " + "JOIN	e.rules tr "
				+ "JOIN	 tr.sites s " + "JOIN	tr.tpackage p WHERE e.name = :ename"
				+ " and  s.id in (:sites) order by tr.order_ ";

		Query query = entityManager.createQuery(queryString);
		query.setParameter("ename", TreEvent.SCHEDULE.name());
		query.setParameter("sites", sites);

		@SuppressWarnings("unchecked")
		List<ShallowRuleSet> result = (List<ShallowRuleSet>) query.getResultList();
		return result;
	}
	
	
	@SuppressWarnings("unchecked")
	public List<TreRuleSet> getGlobalRuleSetsByPackage(String packageName) {
		// Same as getRuleSetsByPackage but limited to rule sets flagged runOnGlobal.
		String queryString = "SELECT tr FROM	 TrePackage p " + "JOIN	 p.ruleSets tr "
				+ "WHERE  p.name = :pname AND tr.runOnGlobal = :runOnGlobal order by tr.order_";
		Query query = entityManager.createQuery(queryString);
		query.setParameter("pname", packageName.toUpperCase());
		query.setParameter("runOnGlobal", Boolean.valueOf(true));
		List<TreRuleSet> result = (List<TreRuleSet>) query.getResultList();
		return result;

	}

	@SuppressWarnings("unchecked")
	public List<TreRuleSet> getGlobalRSByPackAndEvnt(String packageName, String eventName) {
		// Same as getRuleSetsByPackAndEvnt but limited to rule sets flagged runOnGlobal.
		String queryString = "SELECT tr FROM	TreEventWrapper e "
				+ "JOIN	e.rules tr JOIN	tr.tpackage p WHERE p.name = :pname " +
				"AND tr.runOnGlobal = :runOnGlobal " +
				"AND	e.name = :ename order by tr.order_ ";

		Query query = entityManager.createQuery(queryString);
		query.setParameter("pname", packageName.toUpperCase());
		query.setParameter("ename", eventName);
		query.setParameter("runOnGlobal", Boolean.valueOf(true));
		List<TreRuleSet> result = (List<TreRuleSet>) query.getResultList();
		return result;

	}

	/**
	 * Returns the site's id followed by every ancestor id from a depth-first walk, e.g. site 7
	 * with parent 4, whose parent is 1, gives [7, 4, 1]. An ancestor reachable through two parent
	 * paths is added once per path.
	 */
	private List<Integer> getSitePaternity(int siteId) {
		List<Integer> result = new ArrayList<Integer>();
		result.add(Integer.valueOf(siteId));

		String queryString = "SELECT s FROM Site s WHERE id = :siteId";
		Query query = entityManager.createQuery(queryString);
		query.setParameter("siteId", Integer.valueOf(siteId));
		// getSingleResult throws when the site does not exist, so callers get an exception rather
		// than an empty list.
		Site site = (Site) query.getSingleResult();
		if (site.getSiteParents() != null) {
			recurseParents(site.getSiteParents(), result);
		}

		return result;
	}

	/**
	 * Appends each parent's id before descending into that parent's own parents, giving
	 * depth-first pre-order, and stops at any site whose parent collection is null.
	 */
	private void recurseParents(Collection<Site> sites, List<Integer> siteIds) {
		for (Site site : sites) {
			siteIds.add(site.getId());
			if (site.getSiteParents() != null) {
				recurseParents(site.getSiteParents(), siteIds);
			}
		}

	}

	@TransactionAttribute()
	public List<ShallowRuleSet> getAllRuleSetsBySite(Integer siteId) {
		// Unlike the site-scoped queries above, only rule sets linked directly to this site are
		// returned, with no ancestor expansion and no ordering.
		String queryString = "SELECT new com.sysavio.marvin.udt.ShallowRuleSet(rs.ruleSetId, "
				+ "rs.ruleName, rs.tpackage.name) " + "FROM	TreRuleSet rs " + "JOIN	 rs.sites s "
				+ "where  s.id = :siteId ";

		Query query = entityManager.createQuery(queryString);
		query.setParameter("siteId", siteId);


		@SuppressWarnings("unchecked")
		List<ShallowRuleSet> result = (List<ShallowRuleSet>) query.getResultList();

		return result;
	}

	/**
	 * For internal use by a call to saveRuleSet.
	 * Schedules the rule set's Job if a Schedule Rule exists, otherwise deletes
	 * an existing Job, then updates the cache.
	 */
	public void saveRuleSetExtended(TreRuleSet ruleSet, boolean isUpdate) {
		// Brings the scheduler in line with the rule set's schedule rule: with a rule, the first
		// existing job's id is copied onto a new Job that is then scheduled; without one, the
		// first existing job is deleted.
		ScheduleRule scheduleRule = ruleSet.getScheduleRule();

		Integer ruleSetId = ruleSet.getRuleSetId();

		List<Job> jobs = scheduler.getJobsByAssociatedEntity(ASSOCIATED_ENTITY_TYPE_RULESET, ruleSetId);
		
		Job ruleSetJob = new Job();

		
		
		if (scheduleRule != null) {

			if (jobs.size() > 0) {
				ruleSetJob.setId(jobs.get(0).getId());
			}

			String associatedEntityType = ASSOCIATED_ENTITY_TYPE_RULESET;
			Set<Long> associatedEntities = new HashSet<Long>();
			// The rule set id becomes a Long through its string form for the associated-entities
			// set, e.g. 42 becomes 42L.
			associatedEntities.add(Long.valueOf(String.valueOf(ruleSetId)));

			ruleSetJob.setRule(scheduleRule);
			ruleSetJob.setAssociatedEntityType(associatedEntityType);
			ruleSetJob.setAssociatedEntities(associatedEntities);
			ruleSetJob.setCallbackClass(RuleSetSchedulerCallback.class);
			String ruleSetName = ruleSet.getRuleName();
			String jobName = JOB_PREFIX_RULESET + ruleSetName;
			String associationDescription = ASSOCIATION_DESCRIPTION_PREFIX_RULESET + ruleSetName;

			ruleSetJob.setName(jobName);
			ruleSetJob.setAssociationDescription(associationDescription);
			
			logger.debug("RuleSet ignoreSchedule: "+ruleSet.isIgnoreInvalidSchedule()+ " - "+scheduleRule.getEndDate());
			ruleSetJob.setIgnoreInvalidSchedule(ruleSet.isIgnoreInvalidSchedule());
			
			// When invalid schedules are to be ignored, any scheduling failure is logged as a
			// warning and the save goes on without a job; otherwise the scheduler's exception
			// propagates out of the save.
			if(ruleSet.isIgnoreInvalidSchedule()){
				try{
					Job job = scheduler.schedule(ruleSetJob);

					// The job's active flag is matched to the rule set's enabled flag after
					// scheduling, e.g. a disabled rule set switches an active job off.
					if (job.isActive() != ruleSet.getEnabled()) {

						scheduler.setActive(job.getId(), ruleSet.getEnabled());
					}
				}catch(Exception e){
					logger.warn("Cannot save schedule since it's invalid, but still importing events");
				}
			}else{

				Job job = scheduler.schedule(ruleSetJob);

				if (job.isActive() != ruleSet.getEnabled()) {

					scheduler.setActive(job.getId(), ruleSet.getEnabled());
				}

			}
		} else {
				// Without a schedule rule only the first associated job is deleted.
				if (jobs.size() > 0) {
					ruleSetJob = jobs.get(0);
					Long ruleSetJobId = ruleSetJob.getId();
					scheduler.delete(ruleSetJobId);
			}
		}

		//Reload the cache
		
		ruleCache.updateCache(ruleSet, false);
	}

	@TransactionAttribute()
	public TreRuleSet saveRuleSet(TreRuleSet ruleSet) {
		boolean isUpdate = false;
		// A UI update persists only a brand-new rule set (null or zero id); with any other id it
		// does no persist or merge here, only the flush and scheduling below. Other callers take
		// the clear-and-copy path.
		if (ruleSet.isUiUpdate()) {
			if (ruleSet.getRuleSetId() == null || ruleSet.getRuleSetId() == 0) {

				entityManager.persist(ruleSet);
			}
		} else {
			// Clearing detaches every entity in the persistence context, so changes not yet
			// flushed earlier in this transaction are discarded.
			entityManager.clear();
			if (ruleSet.getRuleSetId() != null && ruleSet.getRuleSetId().intValue() > 0) {
				isUpdate = true;
				TreRuleSet existingRuleSet = null;
				try {
					// getRuleSet throws when the id has no row; the exception is swallowed so that
					// case falls through to the merge branch.
					existingRuleSet = getRuleSet(ruleSet.getRuleSetId());
				} catch (Exception ignore) {
				}
				// An id with no row is treated as new: the id is nulled and merge returns a
				// managed copy, e.g. a rule set carrying id 57 that is absent here is inserted as
				// a new row instead of updating 57.
				if (existingRuleSet == null) {
					isUpdate = false;
					ruleSet.setRuleSetId(null);
					ruleSet = entityManager.merge(ruleSet);
				} else {

					// Copies the editable fields onto the managed row, so its id, uuid, package
					// and order_ are kept; fields not listed here stay as stored.
					existingRuleSet.setEvents(ruleSet.getEvents());
					existingRuleSet.setEventsHibernate(ruleSet.getEventsHibernate());
					existingRuleSet.setRules(ruleSet.getRules());					
					existingRuleSet.setEnabled(ruleSet.getEnabled());
					existingRuleSet.setIsEmailNotify(ruleSet.getIsEmailNotify());
					existingRuleSet.setFilter(ruleSet.getFilter());
					existingRuleSet.setRuleName(ruleSet.getRuleName());
					existingRuleSet.setScheduleRule(ruleSet.getScheduleRule());
					existingRuleSet.setSites(ruleSet.getSites());
					existingRuleSet.setIgnoreInvalidSchedule(ruleSet.isIgnoreInvalidSchedule());					
					updateExtendedFields(ruleSet, existingRuleSet);
					ruleSet = existingRuleSet;
				}

			}

			// For a rule set with no positive id this inserts it; for the managed instances
			// produced above JPA ignores persist apart from cascading.
			entityManager.persist(ruleSet);
			
			logger.debug("Persisted RuleSet: Id=" + ruleSet.getRuleSetId() + "  uuid=" + ruleSet.getUuid().toString());
		}

		// Flushing writes the rows before scheduling, so the id is available when
		// saveRuleSetExtended builds the job's associated entity.
		entityManager.flush();
		
		
		saveRuleSetExtended(ruleSet, isUpdate);
		return ruleSet;
	}

	/**
	 * Copies the fields of extended rule set types onto the existing rule set
	 * @param ruleSet
	 * @param existingRuleSet
	 */
	private void updateExtendedFields(TreRuleSet ruleSet,TreRuleSet existingRuleSet){
		// Precondition: when the incoming rule set is a TreMsoOverrrideRuleSet, the existing one
		// must be too, or the cast throws ClassCastException.
		if(ruleSet instanceof TreMsoOverrrideRuleSet){
			((TreMsoOverrrideRuleSet)existingRuleSet).setMsos(((TreMsoOverrrideRuleSet) ruleSet).getMsos());
		}
	}

	@TransactionAttribute()
	public TreRuleSet getRuleSetWithSchedule(int ruleSetId) {
		Query query = entityManager.createQuery("SELECT rs FROM	TreRuleSet rs " + "WHERE	ruleSetId = :rsid");
		query.setParameter("rsid", Integer.valueOf(ruleSetId));
		// The schedule rule is not read from the rule set row; it comes from the first scheduler
		// job tied to the id and is set on the returned entity, while a missing id throws from
		// getRuleSet.
		TreRuleSet result = getRuleSet(ruleSetId);
		ScheduleRule scheduleRule = getRuleSetScheduleRule(ruleSetId);
		result.setScheduleRule(scheduleRule);
		return result;
	}

	@TransactionAttribute()
	public List<TreRuleSet> getRuleSetsWithSchedule(List<Integer> ruleSetIds) {
		List<TreRuleSet> ruleSets = getRuleSets(ruleSetIds);

		for (TreRuleSet ruleSet : ruleSets) {
			// One scheduler lookup per rule set; a rule set with no job gets a null schedule rule.
			int ruleSetId = ruleSet.getRuleSetId();
			ScheduleRule scheduleRule = getRuleSetScheduleRule(ruleSetId);
			ruleSet.setScheduleRule(scheduleRule);
		}

		return ruleSets;
	}

	@TransactionAttribute()
	public List<TreRuleSet> getRuleSetsByPackageWithSchedule(String packageName) {
		List<TreRuleSet> ruleSets = getRuleSetsByPackage(packageName);

		for (TreRuleSet ruleSet : ruleSets) {
			int ruleSetId = ruleSet.getRuleSetId();
			ScheduleRule scheduleRule = getRuleSetScheduleRule(ruleSetId);
			ruleSet.setScheduleRule(scheduleRule);
		}

		return ruleSets;
	}

	private ScheduleRule getRuleSetScheduleRule(int ruleSetId) {
		ScheduleRule scheduleRule = null;
		Job ruleSetJob = getRuleSetScheduleJob(ruleSetId);
		if (ruleSetJob != null) {
			scheduleRule = ruleSetJob.getRule();
		}
		return scheduleRule;
	}

	private Job getRuleSetScheduleJob(int ruleSetId) {
		Job job = null;
		List<Job> jobs = scheduler.getJobsByAssociatedEntity(ASSOCIATED_ENTITY_TYPE_RULESET, ruleSetId);
		// Only the first job is used when several share the rule set id; an empty list gives null.
		if (jobs.size() > 0) {
			job = jobs.get(0);
		}
		return job;
	}

	/**
	 * Set the enable state for a list of ruleSetIds and their scheduled jobs.
	 * @param ruleSetIds
	 * @param enabled
	 */
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public  void setRuleSetsEnabled(List<Integer> ruleSetIds, boolean enabled) {
		TransactionManager tm = getCurrentTransaction();
		Transaction oldTransaction = suspendAndBeginNew(tm); // suspends any existing transaction and starts a new one
		Set<String> tpacks = new HashSet<String>();
		try {
			// getRuleSets returns an empty list for a null or empty id list, so such a call
			// commits an empty transaction and reloads nothing.
			List<TreRuleSet> ruleSets = getRuleSets(ruleSetIds);
			for (TreRuleSet rs : ruleSets) {
				// Package names are collected so each affected package's cache is reloaded once
				// after commit.
				tpacks.add(new String(rs.getTpackage().getName()));
				rs.setEnabled(enabled);

				List<Job> jobs = scheduler.getJobsByAssociatedEntity(ASSOCIATED_ENTITY_TYPE_RULESET, rs.getRuleSetId());
				if (jobs != null) {
					for (Job job : jobs) {
						// Every associated job is switched, not only the first, and only when its
						// state differs from the requested one.
						if (enabled != job.isActive()) {
							scheduler.setActive(job.getId(), enabled);
						}
					}
				}
			}
		} catch (RuntimeException e) {
			rollback(tm,oldTransaction);
			throw e;
		} 

		commitAndResume(tm,oldTransaction);

		for (String tpack : tpacks) {
			ruleCache.loadCache(tpack);
		}
	}
	
	@TransactionAttribute()
	public Collection<ShallowRuleSet> getRuleSetsAssociatedMsos(Integer msoId){
		// Only TreMsoOverrrideRuleSet rows are searched; each one whose msos collection holds the
		// given id comes back as a ShallowRuleSet.
		Query query = entityManager.createQuery("SELECT new com.sysavio.marvin.udt.ShallowRuleSet(rs.ruleSetId, "
				+ "rs.ruleName, p.name) "+ " FROM TreMsoOverrrideRuleSet rs "+ "  JOIN rs.msos m "
				+ " JOIN rs.tpackage p "+ " WHERE m.id = :msoId");
		
		query.setParameter("msoId", msoId);
		
		List<ShallowRuleSet> result = (List<ShallowRuleSet>)query.getResultList();
		
		if (result != null){
			return result;
		}else{
			return new ArrayList<ShallowRuleSet>(0);
		}
	}
	
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public void deleteMsoReference(Integer msoId) {
		
		TransactionManager tm = getCurrentTransaction();
		Transaction oldTransaction = suspendAndBeginNew(tm); // suspends any existing transaction and starts a new one
		
		try {
			// A native delete on the link table removes rows directly, bypassing entities, so rule
			// sets already loaded in the context are not updated; the MSOOVERRIDE package cache is
			// reloaded after commit.
			Query query = entityManager.createNativeQuery("delete from TRE_RULESET_MSO where msoId = ?");
			query.setParameter(1, msoId);
			query.executeUpdate();

		} catch (RuntimeException e) {
			rollback(tm, oldTransaction);
			throw e;
		}

		commitAndResume(tm, oldTransaction);
		ruleCache.loadCache("MSOOVERRIDE"); // reload MSO cache
	}
	
	@Override
	@TransactionAttribute()
	public List<ShallowRuleSet> getShallowRuleSetsByPackage(String packageName) {
		String queryString = "SELECT new com.sysavio.marvin.udt.ShallowRuleSet(tr.ruleSetId, "
				+ "tr.ruleName, p.name) " + "FROM	TrePackage p " + "JOIN	p.ruleSets tr "
				+ "WHERE p.name = :pname order by tr.order_ ";

		Query query = entityManager.createQuery(queryString);
		// Unlike the other package queries, the name is not upper-cased here, so it must match the
		// stored case exactly.
		query.setParameter("pname", packageName);
		List<ShallowRuleSet> result = (List<ShallowRuleSet>) query.getResultList();
		return result;
	}
	
	public List<Integer> getRuleSetsByName(String ruleSetName) {
		// Returns ids only; the query does not treat rule names as unique, so several ids may come
		// back, or none.
		Query query = entityManager.createQuery("SELECT rs.ruleSetId FROM	TreRuleSet rs WHERE ruleName = :rsName");
		query.setParameter("rsName", ruleSetName);
		return (List<Integer>)query.getResultList();
	}
	
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public boolean isFieldUsedInRules(String fieldXPath){
		// A field path counts as used if it appears as an action parameter value or on either side
		// of a predicate; the first query returns early, so the predicate query runs only when it
		// finds nothing.
		Query query = entityManager.createNativeQuery("select value from tre_actionparametervalue where value=? ");
		query.setParameter(1, fieldXPath);
		List result = query.getResultList();
		if(result != null && !result.isEmpty()){
			return true;
		}
		
		Query queryPredicate = entityManager.createNativeQuery("select fieldleft, fieldright from tre_predicate where " +
				"fieldleft = :fieldPath or fieldright = :fieldPath");
		queryPredicate.setParameter("fieldPath", fieldXPath);
		List predicateResult = queryPredicate.getResultList();
		if(predicateResult != null && !predicateResult.isEmpty()){
			return true;
		}
		return false;
	}
	
	private TransactionManager getCurrentTransaction() {
		TransactionManager transactionManager = null;
		try {
			// Looks up the JTA TransactionManager under the JNDI name java:/TransactionManager; on
			// failure it logs the error and returns null.
			transactionManager = (TransactionManager) new InitialContext().lookup("java:/TransactionManager");
		} catch (Exception e) {
			logger.error("Failed to get current transaction manager", e);
		}
		return transactionManager;
	}
	
}
