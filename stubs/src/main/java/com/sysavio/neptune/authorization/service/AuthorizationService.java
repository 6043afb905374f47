// Stand-in for the platform's authorization bean: one configured user with a configured set of permissions.
package com.sysavio.neptune.authorization.service;

import com.sysavio.neptune.authorization.entity.IModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.ejb.Stateless;

/**
 * Reads the keys user and permissions (comma separated) of authorization.properties on the
 * classpath at each call; the system properties authorization.user and authorization.permissions
 * take precedence. An empty user means no user. The permission modules are those of the module
 * providers listed in META-INF/services.
 */
@Stateless(name = "AuthorizationService")
public class AuthorizationService implements IAuthorizationService {

    @Override
    public String getUserName() {
        String user = setting("user");
        return user.isEmpty() ? null : user;
    }

    @Override
    public boolean isAuthorized(String permission) {
        return Arrays.stream(setting("permissions").split(",")).map(String::trim).anyMatch(permission::equals);
    }

    @Override
    public Collection<IModule> getModules() {
        Collection<IModule> modules = new ArrayList<IModule>();
        for (IModuleProvider provider : ServiceLoader.load(IModuleProvider.class)) {
            modules.addAll(provider.getModules());
        }
        return modules;
    }

    private static String setting(String key) {
        Properties file = new Properties();
        try (InputStream in = AuthorizationService.class.getClassLoader().getResourceAsStream("authorization.properties")) {
            if (in != null) {
                file.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return System.getProperty("authorization." + key, file.getProperty(key, "")).trim();
    }
}
