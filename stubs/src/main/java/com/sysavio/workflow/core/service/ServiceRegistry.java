// Stand-in for the platform's service registry: services registered by name, else found as beans cms/<Name>/local.
package com.sysavio.workflow.core.service;

import com.sysavio.neptune.util.InjectionUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


public class ServiceRegistry {
    private static final ServiceRegistry DEFAULT = new ServiceRegistry();

    private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

    public static ServiceRegistry getDefault() {
        return DEFAULT;
    }

    public void register(String name, Object service) {
        services.put(name, service);
    }

    /**
     * @return a registered service of this type, else the bean deployed for the interface
     *         I&lt;Name&gt; as cms/&lt;Name&gt;/local
     */
    public <T> T lookup(Class<T> type) {
        for (Object service : services.values()) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        String name = type.getSimpleName().replaceFirst("^I(?=[A-Z])", "");
        return InjectionUtil.injectInstance("cms/" + name + "/local", type);
    }
}
