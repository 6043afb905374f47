// Stand-in for the platform criteria library's change detector: tells whether pairs of values differ.
package com.ericsson.cms.criteria;

import java.util.Collection;
import java.util.Objects;

/**
 * Collects pairs of old/new values; build() answers whether any pair differs.
 */
public class ChangesBuilder {

	private boolean changed;

	/**
	 * Compares two values with equals; a null collection counts as an empty one.
	 */
	public ChangesBuilder appendFields(Object lhs, Object rhs) {
		if (!changed && !Objects.equals(emptyAsNull(lhs), emptyAsNull(rhs))) {
			changed = true;
		}
		return this;
	}

	/**
	 * @return true when at least one appended pair differs
	 */
	public boolean build() {
		return changed;
	}

	private static Object emptyAsNull(Object value) {
		if (value instanceof Collection && ((Collection<?>) value).isEmpty()) {
			return null;
		}
		return value;
	}
}
