// Stand-in for the platform's plain authorization module.
package com.sysavio.neptune.authorization.entity;

import java.util.List;

public class BasicModule implements IModule {

    private final String name;
    private final String displayName;
    private final List<IPermission> permissions;

    public BasicModule(String name, String displayName, List<IPermission> permissions) {
        this.name = name;
        this.displayName = displayName;
        this.permissions = permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public List<IPermission> getPermissions() {
        return permissions;
    }
}
