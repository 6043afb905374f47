// Stand-in for the platform's plain authorization permission.
package com.sysavio.neptune.authorization.entity;

public class BasicPermission implements IPermission {

    private final String name;
    private final String displayName;
    private final String moduleName;

    public BasicPermission(String name, String displayName, String moduleName) {
        this.name = name;
        this.displayName = displayName;
        this.moduleName = moduleName;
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
    public String getModuleName() {
        return moduleName;
    }
}
