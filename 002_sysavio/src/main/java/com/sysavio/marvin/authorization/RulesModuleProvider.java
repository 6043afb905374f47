/*
 * Decides which rule-management authorization modules the application exposes, each carrying View,
 * Create, Modify and Delete permissions. getModules first asks isRCSOnlyDeployment, which reads a
 * license property through the license manager resolved in the constructor. When that property
 * parses as true the result is empty; otherwise it holds the single module from buildRulesModule.
 * Every builder pairs a module key with a localized display name and the permission list from
 * getPermissions, which stamps that key on each permission.
 */
package com.sysavio.marvin.authorization;

import com.sysavio.neptune.authorization.entity.BasicModule;
import com.sysavio.neptune.authorization.entity.BasicPermission;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.IModuleProvider;
import com.sysavio.neptune.licensing.ILicenseManager;
import com.sysavio.neptune.util.InjectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RulesModuleProvider implements IModuleProvider {

	private static final String RCS_ONLY_LICENSE = "IsRCSOnly";
	private ILicenseManager neptuneLicenseManager;

	/**
	 * The license manager is resolved once here through InjectionUtil and reused by each later
	 * license check.
	 */
	public RulesModuleProvider() {
		this.neptuneLicenseManager = (ILicenseManager) InjectionUtil.injectInstance(
				"cms/LicenseManager/local", ILicenseManager.class);
	}

	public Collection<IModule> getModules() {
		Collection<IModule> modules = new ArrayList<IModule>();
		// An RCS-only license yields an empty, non-null collection, so callers see no rules module
		// at all.
		if (isRCSOnlyDeployment()) {
			return modules;
		}
		modules.add(buildRulesModule());
		return modules;
	}

	private IModule buildRulesModule() {
		String moduleName = "RulesManagement";
		String displayName = Messages.getString("Rules.DisplayName");
		BasicModule module = new BasicModule(moduleName, displayName, getPermissions(moduleName));
		return module;
	}

	private IModule buildValidationModule() {
		String moduleName = "ValidationRulesManagement";
		String displayName = Messages.getString("Validation.Rules.DisplayName");
		BasicModule module = new BasicModule(moduleName, displayName, getPermissions(moduleName));
		return module;
	}

	private IModule buildNormalizationModule() {
		String moduleName = "NormalizationRulesManagement";
		String displayName = Messages.getString("Normalization.Rules.DisplayName");
		BasicModule module = new BasicModule(moduleName, displayName, getPermissions(moduleName));
		return module;
	}

	private IModule buildProcessingModule() {
		String moduleName = "RulesManagement";
		String displayName = Messages.getString("Processing.Rules.DisplayName");
		BasicModule module = new BasicModule(moduleName, displayName , getPermissions(moduleName));
		return module;
	}

	private IModule buildTargetingModule() {
		String moduleName = "TargetingRulesManagement";
		String displayName = Messages.getString("Targeting.Rules.DisplayName");
		BasicModule module = new BasicModule(moduleName, displayName, getPermissions(moduleName));
		return module;
	}
	
	
	/**
	 * Permissions come out in the order View, Create, Modify, Delete; their labels use shared
	 * message keys, so every module shows the same four labels and they differ only in the module
	 * name passed in.
	 */
	private List<IPermission> getPermissions(String moduleName) {
		List<IPermission> permissions = new ArrayList<IPermission>();
		String displayName = Messages.getString("Rules.Permissions.View");
		permissions.add(new BasicPermission("View", displayName, moduleName));
		displayName = Messages.getString("Rules.Permissions.Create");
		permissions.add(new BasicPermission("Create", displayName, moduleName));
		displayName = Messages.getString("Rules.Permissions.Modify");
		permissions.add(new BasicPermission("Modify", displayName, moduleName));
		displayName = Messages.getString("Rules.Permissions.Delete");
		permissions.add(new BasicPermission("Delete", displayName, moduleName));		
		return permissions;
	}

	private boolean isRCSOnlyDeployment() {
		String value = "false";
		try {
			value = neptuneLicenseManager.getProperty(RCS_ONLY_LICENSE);
		} catch (Exception e) {
			// return false if license cannot be read.
		}
		// A null or blank property also means false. The trim serves only the blank check:
		// parseBoolean gets the raw text, so "TRUE" gives true but " true" with a leading space
		// gives false.
		if (value != null && !value.trim().isEmpty()) {
			return Boolean.parseBoolean(value);
		}
		return false;
	}
}
