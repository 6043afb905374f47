package com.sysavio.cms.rules.customrules;

/**
 * Thrown if an unsupported locale is passed.
 *
 */
public class UnSupportedLocaleException extends Exception {

    /**
     * Fixed serialization version; changing it breaks deserializing instances written earlier.
     */
    private static final long serialVersionUID = 1L;

}
