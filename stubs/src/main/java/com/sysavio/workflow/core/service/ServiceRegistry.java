// Stand-in for the platform's service registry: services registered by name, else found as beans cms/<Name>/local.
package com.sysavio.workflow.core.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;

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
        try {
            return type.cast(new InitialContext().lookup("cms/" + name + "/local"));
        } catch (NamingException e) {
            throw new IllegalStateException("No service " + type.getName(), e);
        }
    }
}
