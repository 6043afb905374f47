// Stand-in for the metadata manager's field tree: fields of an asset arranged by their xpath elements.
package com.sysavio.metadatamanager.model;

import java.util.ArrayList;
import java.util.List;

public class FieldTree {

	private FieldTreeNode rootElement;

	public FieldTree() {
	}

	public FieldTreeNode getRootElement() {
		return rootElement;
	}

	public void setRootElement(FieldTreeNode rootElement) {
		this.rootElement = rootElement;
	}

	/**
	 * @return every node, root first, depth first
	 */
	public List<FieldTreeNode> toList() {
		List<FieldTreeNode> nodes = new ArrayList<FieldTreeNode>();
		collect(rootElement, nodes);
		return nodes;
	}

	/**
	 * @return the fields held by the nodes, depth first
	 */
	public List<Field> depthFirstTraversal() {
		List<Field> fields = new ArrayList<Field>();
		for (FieldTreeNode node : toList()) {
			if (node.getField() != null) {
				fields.add(node.getField());
			}
		}
		return fields;
	}

	private static void collect(FieldTreeNode node, List<FieldTreeNode> nodes) {
		if (node == null) {
			return;
		}
		nodes.add(node);
		for (FieldTreeNode child : node.getChildren()) {
			collect(child, nodes);
		}
	}
}
