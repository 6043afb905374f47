// Stand-in for the platform's authorization contract: who the caller is and what the caller may do.
package com.sysavio.neptune.authorization.service;

import com.sysavio.neptune.authorization.entity.IModule;

import java.util.Collection;

import javax.ejb.Local;

@Local
public interface IAuthorizationService {

    /**
     * @return the caller's user name, or null when there is no user
     */
    String getUserName();

    /**
     * @return true when the caller holds this permission
     */
    boolean isAuthorized(String permission);

    /**
     * @return the permission modules the parts of the product supply
     */
    Collection<IModule> getModules();
}
