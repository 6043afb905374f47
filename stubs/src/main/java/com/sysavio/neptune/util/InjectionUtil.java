// Stand-in for the platform's injection helper: looks a session bean up by its JNDI name in a new InitialContext.
package com.sysavio.neptune.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class InjectionUtil {

	private InjectionUtil() {
	}

	/**
	 * Looks the name up and returns the bean as the given type. The context is not closed: in the
	 * embedded container closing a context may stop the container.
	 */
	public static <T> T injectInstance(String jndiName, Class<T> type) {
		return type.cast(injectInstance(jndiName));
	}

	public static Object injectInstance(String jndiName) {
		try {
			return new InitialContext().lookup(jndiName);
		} catch (NamingException e) {
			throw new IllegalStateException("Could not look up " + jndiName, e);
		}
	}
}
