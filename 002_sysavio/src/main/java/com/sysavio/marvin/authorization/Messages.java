package com.sysavio.marvin.authorization;

import java.util.ResourceBundle;

/**
 * The display texts of the rules authorization modules, from the bundle messages.properties of
 * this package.
 */
public class Messages {

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.sysavio.marvin.authorization.messages");

    private Messages() {
    }

    public static String getString(String key) {
        return RESOURCE_BUNDLE.getString(key);
    }
}
