// Stand-in for the platform's authorization permission contract: one permission of a module.
package com.sysavio.neptune.authorization.entity;

public interface IPermission {

    String getName();

    String getDisplayName();

    /**
     * @return the name of the module the permission belongs to
     */
    String getModuleName();
}
