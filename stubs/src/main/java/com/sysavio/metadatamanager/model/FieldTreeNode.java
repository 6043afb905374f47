// Stand-in for the metadata manager's field tree node: one element or attribute occurrence of an asset's metadata.
package com.sysavio.metadatamanager.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A node is named by its element (attributes without the "@"), has the position of that element
 * among its same-named siblings, and holds the field whose value sits there, if any. Two nodes are
 * equal when they have the same name, position, kind and field object and equal children.
 */
public class FieldTreeNode {

	private String name;
	private Integer currentIndex = 1;
	private boolean attribute;
	private Field field;
	private List<FieldTreeNode> children = new ArrayList<FieldTreeNode>();

	public FieldTreeNode() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public boolean isAttribute() {
		return attribute;
	}

	public void setAttribute(boolean attribute) {
		this.attribute = attribute;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public List<FieldTreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<FieldTreeNode> children) {
		this.children = children;
	}

	public void addChild(FieldTreeNode child) {
		children.add(child);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FieldTreeNode)) {
			return false;
		}
		FieldTreeNode other = (FieldTreeNode) o;
		return attribute == other.attribute && Objects.equals(name, other.name)
				&& Objects.equals(currentIndex, other.currentIndex) && field == other.field
				&& Objects.equals(children, other.children);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, currentIndex, attribute, System.identityHashCode(field), children);
	}
}
