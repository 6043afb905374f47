// Stand-in for the platform's authorization module contract: a named group of permissions that roles are made of.
package com.sysavio.neptune.authorization.entity;

import java.util.List;

public interface IModule {

    String getName();

    String getDisplayName();

    List<IPermission> getPermissions();
}
