// Stand-in for the platform criteria library's expression list: an AND or OR of child expression nodes.
package com.ericsson.cms.criteria;

import com.ericsson.cms.criteria.ret.RetNode;
import com.ericsson.cms.criteria.ret.RetOperator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Ordered list of expression nodes joined by one operator ("AND" or "OR").
 */
public class ExpList extends ExpNode {
	private static final long serialVersionUID = 1L;

	public static final String AND = "AND";
	public static final String OR = "OR";

	private String operator = AND;
	private List<ExpNode> nodes = new ArrayList<ExpNode>();

	/**
	 * An empty AND list.
	 */
	public ExpList() {
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	@XmlElement(name = "node")
	public List<ExpNode> getNodes() {
		return nodes;
	}

	public void setNodes(List<ExpNode> nodes) {
		this.nodes = nodes;
	}

	public void addItem(ExpNode node) {
		nodes.add(node);
	}

	/**
	 * Children that give no tree node are left out; the rest form a right-leaning chain, e.g.
	 * [a, b, c] with AND gives AND(a, AND(b, c)).
	 */
	@Override
	RetNode toRetNode() {
		List<RetNode> children = new ArrayList<RetNode>();
		for (ExpNode node : nodes) {
			RetNode child = node.toRetNode();
			if (child != null) {
				children.add(child);
			}
		}
		if (children.isEmpty()) {
			return null;
		}
		RetNode result = children.get(children.size() - 1);
		for (int i = children.size() - 2; i >= 0; i--) {
			result = new RetOperator(operator, children.get(i), result);
		}
		return result;
	}

	@Override
	public ExpList clone() {
		ExpList copy = new ExpList();
		copy.setOperator(operator);
		for (ExpNode node : nodes) {
			copy.addItem(node.clone());
		}
		return copy;
	}
}
