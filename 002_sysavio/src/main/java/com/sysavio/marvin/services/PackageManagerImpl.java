/*
 * Reads and merges TrePackage entities in the "rulesds" persistence unit. Name lookups go through
 * the private getPackageByName, which upper-cases its argument. The two update-time methods use
 * native SQL on the tre_package table instead of JPQL. updatePackage is limited to callers holding
 * the RulesManagement_Modify role.
 */
package com.sysavio.marvin.services;

import com.sysavio.cms.rules.service.category.IPackageManager;
import com.sysavio.cms.rules.service.category.IPackageManagerRemote;
import com.sysavio.cms.rules.service.category.PackageRetrievalException;
import com.sysavio.marvin.udt.TrePackage;

import java.util.Date;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * This class will provide fns to access TrePackages
 *   - getPackages
 *   - getPackageById
 *
 */
@Stateless
public class PackageManagerImpl implements IPackageManager, IPackageManagerRemote {
	
	@PersistenceContext(unitName="rulesds")
	private EntityManager entityManager;
	
	@Override
	@SuppressWarnings("unchecked")
	@TransactionAttribute
	public List<TrePackage> getPackages()
	{
		List<TrePackage> result = entityManager.createQuery("select p FROM TrePackage p ").getResultList();
		return result;
	}
	
	@SuppressWarnings("unchecked")
    @TransactionAttribute
	private List<TrePackage> getPackageByName(String packageName)
	{
		Query query = entityManager.createQuery("select p FROM TrePackage p where name = :packName ");
		// Upper-casing means "licensing" finds a package stored as "LICENSING", but a name stored
		// in mixed case can never match; a null name throws NullPointerException.
		query.setParameter("packName", packageName.toUpperCase());
		return query.getResultList();
	}
	
	@TransactionAttribute
	public TrePackage getPackageById(int packageId)
	{
		Query query = entityManager.createQuery("select p FROM TrePackage p where packageId = :packId ");
		query.setParameter("packId", packageId);
		// getSingleResult throws NoResultException when no package has this id, rather than
		// returning null.
		TrePackage result = (TrePackage) query.getSingleResult();
		return result;
	}
	
	@RolesAllowed("RulesManagement_Modify")
	@TransactionAttribute
	public void updatePackage(TrePackage pack){
		// merge copies the state of a possibly detached package onto the managed instance; callers
		// that keep using pack afterwards are holding the unmanaged object.
		entityManager.merge(pack);
	}
	
	@Override
	@TransactionAttribute
	public TrePackage getPackageByNameFirstMatching(String packageName) throws PackageRetrievalException{
		List<TrePackage> results = getPackageByName(packageName);
		// The query has no ORDER BY, so when several packages share the name, which one is "first"
		// is up to the database.
		if (results.size() > 0){
			return results.get(0);
		}
		else {
			throw new PackageRetrievalException("There are no packages with the name: " + packageName);
		}
	}

	@TransactionAttribute
	public Date getLastUpdateTime(String packageName) {
		// Native query with a positional parameter (JPA numbers them from 1); unlike
		// getPackageByName the name is not upper-cased.
		Query query = entityManager.createNativeQuery("select updatedate from tre_package where name = ?");
		query.setParameter(1, packageName);
		// A missing name throws NoResultException, and duplicate names throw
		// NonUniqueResultException.
		return (Date) query.getSingleResult();
	}

	@TransactionAttribute
	public Date getMaxUpdateTimeOfAll() {
		Query query = entityManager.createNativeQuery("select max(updatedate) from tre_package");
		// An aggregate over an empty table still yields one row holding SQL NULL, so this returns
		// null instead of throwing.
		return (Date) query.getSingleResult();
	}
	
}
