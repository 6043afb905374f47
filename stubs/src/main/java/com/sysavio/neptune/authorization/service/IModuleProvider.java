// Stand-in for the platform's authorization plug-in contract: a part of the product supplies its permission modules.
package com.sysavio.neptune.authorization.service;

import com.sysavio.neptune.authorization.entity.IModule;

import java.util.Collection;

/**
 * Implementations are found by the authorization service as java.util.ServiceLoader providers
 * (META-INF/services).
 */
public interface IModuleProvider {

    Collection<IModule> getModules();
}
