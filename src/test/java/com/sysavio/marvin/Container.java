package com.sysavio.marvin;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The container the tests run in: booted once per test run by the launcher, with the settings the
 * start uses, and closed when the run ends.
 */
public final class Container {

    private static Context context;

    private Container() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T lookup(String name) throws Exception {
        if (context == null) {
            context = Launcher.boot();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    context.close();
                } catch (NamingException e) {
                    e.printStackTrace();
                }
            }));
        }
        return (T) context.lookup(name);
    }
}
