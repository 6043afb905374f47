package com.sysavio.cms.rules.service.category;

import com.sysavio.marvin.udt.TrePackage;

import java.util.Date;
import java.util.List;

import javax.ejb.Local;

/**
 * Local EJB view for reading and updating rule packages and their update times; the local twin of
 * {@link IPackageManagerRemote}.
 */
@Local
public interface IPackageManager {

    public abstract List<TrePackage> getPackages();

    public abstract void updatePackage(TrePackage trePackage);

    public abstract TrePackage getPackageById(int packageId);

    public abstract TrePackage getPackageByNameFirstMatching(String packageName) throws PackageRetrievalException;

    public abstract Date getLastUpdateTime(String packageName);

    public abstract Date getMaxUpdateTimeOfAll();
}
