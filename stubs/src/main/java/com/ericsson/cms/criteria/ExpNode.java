// Stand-in for the platform criteria library's expression node: base of condition/filter trees (lists and values).
package com.ericsson.cms.criteria;

import com.ericsson.cms.criteria.ret.RetNode;
import com.ericsson.cms.criteria.ret.RetTree;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A node of an expression tree: an AND/OR list of nodes (ExpList) or a single comparison
 * (ExpValue). Persisted in table tre_expnode.
 */
@XmlSeeAlso({ ExpList.class, ExpValue.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class ExpNode implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer nodeId;

	@XmlAttribute
	public Integer getNodeId() {
		return nodeId;
	}

	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Returns this node as a binary expression tree: lists with one usable child collapse to that
	 * child, empty lists vanish, longer lists become a chain of operators.
	 * 
	 * @return the tree; its root is null when there is nothing to evaluate
	 */
	@JsonIgnore
	public RetTree getAsOptimizedTree() {
		return new RetTree(toRetNode());
	}

	/**
	 * @return the tree node for this expression node, or null when it holds no predicate
	 */
	abstract RetNode toRetNode();

	/**
	 * Deep copy: new nodes and predicates without ids, sharing nothing with this tree.
	 */
	@Override
	public abstract ExpNode clone();
}
