package com.sysavio.marvin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Starts the rules engine in an embedded EJB container: every bean of the build is deployed under
 * its cms/&lt;ejbName&gt;/local name and the message-driven bean listens, until the process is
 * stopped. The settings are read from rules-engine.properties; a system property of the same name
 * overrides each of them.
 */
public final class Launcher {

    private static final String SETTINGS = "/rules-engine.properties";

    private Launcher() {
    }

    /**
     * @return the container's naming context; closing it stops the container
     */
    public static Context boot() throws IOException, NamingException {
        Properties settings = new Properties();
        try (InputStream in = Launcher.class.getResourceAsStream(SETTINGS)) {
            settings.load(in);
        }
        for (String key : settings.stringPropertyNames()) {
            settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
        }
        return new InitialContext(settings);
    }

    public static void main(String[] args) throws Exception {
        final Context context = boot();
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                context.close();
            } catch (NamingException e) {
                e.printStackTrace();
            }
            stopped.countDown();
        }));
        System.out.println("Rules engine started; stop it with Ctrl-C.");
        stopped.await();
    }
}
