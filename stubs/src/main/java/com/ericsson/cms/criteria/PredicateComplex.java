// Stand-in for the platform criteria library's complex predicate: child predicates ANDed on one field tree.
package com.ericsson.cms.criteria;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Its left side names a repeating field tree (section type + xpath); every child predicate must
 * hold within the same instance of that tree.
 */
public class PredicateComplex extends Predicate {
	private static final long serialVersionUID = 1L;

	private List<Predicate> children = new ArrayList<Predicate>();

	public PredicateComplex() {
	}

	@XmlElement(name = "child")
	public List<Predicate> getChildren() {
		return children;
	}

	public void setChildren(List<Predicate> children) {
		this.children = children;
	}

	@Override
	public PredicateComplex clone() {
		PredicateComplex copy = copyInto(new PredicateComplex());
		for (Predicate child : children) {
			copy.getChildren().add(child.clone());
		}
		return copy;
	}
}
