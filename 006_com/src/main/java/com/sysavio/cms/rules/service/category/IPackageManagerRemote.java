/*
 * Remote EJB contract for reading and updating rule packages by id or name, and for querying the
 * last update time of one package or the latest across all.
 */
package com.sysavio.cms.rules.service.category;

import com.sysavio.marvin.udt.TrePackage;

import java.util.Date;
import java.util.List;

import javax.ejb.Remote;

@Remote
public interface IPackageManagerRemote {
    
    public abstract List<TrePackage> getPackages();
    
    public abstract void updatePackage(TrePackage trePackage);
    
    public abstract TrePackage getPackageById(int packageId);
    
    public abstract TrePackage getPackageByNameFirstMatching(String packageName) throws PackageRetrievalException;
    
    public abstract Date getLastUpdateTime(String packageName);
    
    public abstract Date getMaxUpdateTimeOfAll();
}
