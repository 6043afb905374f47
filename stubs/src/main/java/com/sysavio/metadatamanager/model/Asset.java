// Stand-in for the metadata manager's asset: a node of a title's asset tree holding metadata fields.
package com.sysavio.metadatamanager.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An asset of a title (PACKAGE, TITLE, MOVIE, POSTER, SERIES, SEASON, ...). Child assets are held
 * through relations; the asset's path is the chain of asset types from the root of its tree, for
 * example "PACKAGE/TITLE/MOVIE". Fields are addressed by xpath ("/Fields/Actor/Name") plus one index
 * per element of the xpath. Lookups by a lineage of asset types start at this asset, whose type
 * must be the first of the lineage.
 */
public abstract class Asset implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Name of the element every field xpath starts with; it is the root of an asset's field tree. */
	static final String FIELDS_ROOT = "Fields";

	private static final AtomicLong NEXT_ID = new AtomicLong();

	private Long id = NEXT_ID.incrementAndGet();
	private String assetType;
	private String path;
	private List<Field> fields = new ArrayList<Field>();
	private List<Relation> relations = new ArrayList<Relation>();

	/** Parent asset; not serialized, restored from the parent's relations when read back. */
	private transient Asset parent;
	private transient List<ChangeListener> listeners;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAssetType() {
		return assetType;
	}

	protected void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	/**
	 * @return the asset path, e.g. "PACKAGE/TITLE"; derived from the lineage when not set
	 */
	public String getPath() {
		if (path != null) {
			return path;
		}
		return parent == null ? assetType : parent.getPath() + "/" + assetType;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the live list of this asset's own fields
	 */
	public List<Field> getFields() {
		return fields;
	}

	/**
	 * @return the live list of relations to the child assets
	 */
	public List<Relation> getRelations() {
		return relations;
	}

	/**
	 * Adds a child asset. The child's path (and those of its descendants) becomes this asset's path
	 * followed by the child's type.
	 */
	public void addChild(Asset child) {
		relations.add(new Relation(child));
		child.parent = this;
		child.resetPath();
	}

	private void resetPath() {
		path = null;
		path = getPath();
		for (Asset child : getChildren()) {
			child.resetPath();
		}
	}

	private List<Asset> getChildren() {
		List<Asset> children = new ArrayList<Asset>(relations.size());
		for (Relation relation : relations) {
			children.add(relation.getTargetAsset());
		}
		return children;
	}

	/**
	 * @return the root asset of the tree this asset belongs to, or null if this asset is a root
	 */
	public Asset getRoot() {
		if (parent == null) {
			return null;
		}
		Asset root = parent;
		while (root.parent != null) {
			root = root.parent;
		}
		return root;
	}

	/**
	 * @return the asset below this one (or this one) that holds a relation to the given asset, or
	 * null if the asset is not in this subtree
	 */
	public Asset getAssetsParent(Asset asset) {
		for (Relation relation : relations) {
			if (relation.getTargetAsset() == asset) {
				return this;
			}
		}
		for (Asset child : getChildren()) {
			Asset found = child.getAssetsParent(asset);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * @return the asset with this id in this subtree (this asset included), or null
	 */
	public Asset getAsset(Long assetId) {
		if (id != null && id.equals(assetId)) {
			return this;
		}
		for (Asset child : getChildren()) {
			Asset found = child.getAsset(assetId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * @return every asset of the given type (case ignored) in this subtree, this asset included
	 */
	public List<Asset> getAllAssetsOfType(String type) {
		List<Asset> result = new ArrayList<Asset>();
		if (type != null && type.equalsIgnoreCase(assetType)) {
			result.add(this);
		}
		for (Asset child : getChildren()) {
			result.addAll(child.getAllAssetsOfType(type));
		}
		return result;
	}

	/**
	 * Follows a chain of asset types down from this asset. ["PACKAGE", "TITLE", "POSTER"] on a
	 * PACKAGE gives every POSTER under each TITLE of the package. Types are compared ignoring case.
	 * 
	 * @return matching assets in tree order; empty if this asset's type is not the first of the chain
	 */
	public List<Asset> getAllAssetsWithLineage(List<String> assetTypes) {
		List<Asset> result = new ArrayList<Asset>();
		if (assetTypes.isEmpty() || !assetTypes.get(0).equalsIgnoreCase(assetType)) {
			return result;
		}
		if (assetTypes.size() == 1) {
			result.add(this);
			return result;
		}
		List<String> rest = assetTypes.subList(1, assetTypes.size());
		for (Asset child : getChildren()) {
			result.addAll(child.getAllAssetsWithLineage(rest));
		}
		return result;
	}

	/**
	 * @return the fields at this xpath, or below it when it names an element holding others
	 * ("/Fields/Actor" gives the Name and @role fields of every actor), on every asset of the
	 * lineage, in asset order and, within an asset, in index order
	 */
	public List<Field> getAllFieldsForXpath(List<String> assetTypes, String xpath) {
		List<Field> result = new ArrayList<Field>();
		for (Asset asset : getAllAssetsWithLineage(assetTypes)) {
			for (Field field : asset.sortedFields()) {
				if (xpath.equals(field.getTtvXPath()) || field.getTtvXPath().startsWith(xpath + "/")) {
					result.add(field);
				}
			}
		}
		return result;
	}

	private List<Field> getOwnFieldsForXpath(String xpath) {
		List<Field> result = new ArrayList<Field>();
		for (Field field : sortedFields()) {
			if (xpath.equals(field.getTtvXPath())) {
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * @return asset id to the value of the first field at xpath, for each asset of the lineage that
	 * has that field
	 */
	public Map<Long, String> getAssetIdMapWithFieldValueForXpath(List<String> assetTypes, String xpath) {
		Map<Long, String> result = new LinkedHashMap<Long, String>();
		for (Asset asset : getAllAssetsWithLineage(assetTypes)) {
			List<Field> found = asset.getOwnFieldsForXpath(xpath);
			if (!found.isEmpty()) {
				result.put(asset.getId(), found.get(0).getValue());
			}
		}
		return result;
	}

	/**
	 * @return the fields of every asset below this one (not this asset's own fields)
	 */
	public List<Field> getAllDescendantAssetFields() {
		List<Field> result = new ArrayList<Field>();
		for (Asset child : getChildren()) {
			result.addAll(child.getFields());
			result.addAll(child.getAllDescendantAssetFields());
		}
		return result;
	}

	/**
	 * Attaches a field to this asset and reports it to the change listeners as a new value.
	 */
	public void addField(Field field) {
		field.setParentAsset(this);
		fields.add(field);
		fireChange(field, null, field.getValue());
	}

	/**
	 * Sets the value of the field at xpath, creating the field when the asset has none there. The
	 * xpath may carry positions ("/Fields/Actor[2]/Name"); without them the first field at the
	 * xpath is changed, or a new one is created at position 1 of every element.
	 * 
	 * @return the changed or created field
	 */
	public Field updateFieldValue(String xpath, String value) {
		String plainXpath = FieldBase.stripIndices(xpath);
		List<Integer> indices = FieldBase.parseIndices(xpath);
		for (Field field : getOwnFieldsForXpath(plainXpath)) {
			if (indices == null || indices.equals(field.getIndices())) {
				field.setValue(value);
				return field;
			}
		}
		Field field = new Field(plainXpath, value);
		if (indices != null) {
			field.setIndices(indices);
		}
		addField(field);
		return field;
	}

	/**
	 * @return all fields of this asset as a tree rooted at the "Fields" element
	 */
	public FieldTree getFieldTree() {
		FieldTreeNode root = new FieldTreeNode();
		root.setName(FIELDS_ROOT);
		for (Field field : sortedFields()) {
			List<String> tokens = FieldBase.tokenize(field.getTtvXPath());
			if (tokens.size() < 2 || !FIELDS_ROOT.equals(tokens.get(0))) {
				continue;
			}
			List<Integer> indices = field.getIndices();
			FieldTreeNode current = root;
			for (int i = 1; i < tokens.size(); i++) {
				String token = tokens.get(i);
				boolean attribute = token.startsWith("@");
				String name = attribute ? token.substring(1) : token;
				int index = i < indices.size() ? indices.get(i) : (attribute && !indices.isEmpty() ? indices.get(indices.size() - 1) : 1);
				boolean leaf = i == tokens.size() - 1;
				FieldTreeNode node = null;
				for (FieldTreeNode child : current.getChildren()) {
					if (child.getName().equals(name) && child.isAttribute() == attribute
							&& child.getCurrentIndex() == index && !(leaf && child.getField() != null)) {
						node = child;
						break;
					}
				}
				if (node == null) {
					node = new FieldTreeNode();
					node.setName(name);
					node.setAttribute(attribute);
					node.setCurrentIndex(index);
					current.addChild(node);
				}
				if (leaf) {
					node.setField(field);
				}
				current = node;
			}
		}
		FieldTree tree = new FieldTree();
		tree.setRootElement(root);
		return tree;
	}

	/**
	 * For every asset of the lineage that has fields at or below xpath, a tree whose root is named
	 * by the xpath and stands for the "Fields" element, holding only the branches that lead to the
	 * xpath, with everything below the xpath.
	 */
	public List<FieldTree> getFieldTreeForXpath(List<String> assetTypes, String xpath) {
		return getFieldTrees(assetTypes, xpath, false);
	}

	/**
	 * As {@link #getFieldTreeForXpath(List, String)}, but a branch whose elements exist down to
	 * the parent of the xpath's last node is kept even when that last node is missing: an empty
	 * field is then added to the asset at that place, so the tree leads to a real field.
	 */
	public List<FieldTree> getFieldTreeForXpathWithEmptyValue(List<String> assetTypes, String xpath) {
		return getFieldTrees(assetTypes, xpath, true);
	}

	private List<FieldTree> getFieldTrees(List<String> assetTypes, String xpath, boolean withEmptyValue) {
		List<FieldTree> result = new ArrayList<FieldTree>();
		List<String> tokens = FieldBase.tokenize(xpath);
		if (tokens.isEmpty() || !FIELDS_ROOT.equals(tokens.get(0))) {
			return result;
		}
		for (Asset asset : getAllAssetsWithLineage(assetTypes)) {
			FieldTreeNode full = asset.getFieldTree().getRootElement();
			List<FieldTreeNode> branches;
			if (tokens.size() == 1) {
				branches = full.getChildren();
			} else {
				List<Integer> indices = new ArrayList<Integer>();
				indices.add(full.getCurrentIndex());
				branches = asset.prune(full.getChildren(), tokens, 1, withEmptyValue, indices, xpath);
				if (branches.isEmpty() && withEmptyValue && tokens.size() == 2) {
					branches.add(asset.emptyLeaf(tokens.get(1), indices, xpath));
				}
			}
			if (!branches.isEmpty()) {
				FieldTreeNode root = new FieldTreeNode();
				root.setName(xpath);
				root.setChildren(branches);
				FieldTree tree = new FieldTree();
				tree.setRootElement(root);
				result.add(tree);
			}
		}
		return result;
	}

	private List<FieldTreeNode> prune(List<FieldTreeNode> nodes, List<String> tokens, int pos, boolean withEmptyValue,
			List<Integer> indices, String xpath) {
		List<FieldTreeNode> result = new ArrayList<FieldTreeNode>();
		String token = tokens.get(pos);
		boolean last = pos == tokens.size() - 1;
		for (FieldTreeNode node : nodes) {
			String name = node.isAttribute() ? "@" + node.getName() : node.getName();
			if (!name.equals(token)) {
				continue;
			}
			if (last) {
				result.add(node);
				continue;
			}
			indices.add(node.getCurrentIndex());
			List<FieldTreeNode> below = prune(node.getChildren(), tokens, pos + 1, withEmptyValue, indices, xpath);
			if (below.isEmpty() && withEmptyValue && pos == tokens.size() - 2) {
				below.add(emptyLeaf(tokens.get(pos + 1), indices, xpath));
			}
			indices.remove(indices.size() - 1);
			if (!below.isEmpty()) {
				FieldTreeNode copy = new FieldTreeNode();
				copy.setName(node.getName());
				copy.setAttribute(node.isAttribute());
				copy.setCurrentIndex(node.getCurrentIndex());
				copy.setField(node.getField());
				copy.setChildren(below);
				result.add(copy);
			}
		}
		return result;
	}

	private FieldTreeNode emptyLeaf(String token, List<Integer> parentIndices, String xpath) {
		boolean attribute = token.startsWith("@");
		List<Integer> indices = new ArrayList<Integer>(parentIndices);
		if (!attribute) {
			indices.add(1);
		}
		Field field = new Field(xpath, "");
		field.setIndices(indices);
		addField(field);
		FieldTreeNode leaf = new FieldTreeNode();
		leaf.setName(attribute ? token.substring(1) : token);
		leaf.setAttribute(attribute);
		leaf.setCurrentIndex(indices.get(indices.size() - 1));
		leaf.setField(field);
		return leaf;
	}

	/** Fields in index order, so repeated elements come in position order; equal indices keep list order. */
	private List<Field> sortedFields() {
		List<Field> sorted = new ArrayList<Field>(fields);
		sorted.sort(new Comparator<Field>() {
			@Override
			public int compare(Field a, Field b) {
				List<Integer> ia = a.getIndices();
				List<Integer> ib = b.getIndices();
				for (int i = 0; i < ia.size() && i < ib.size(); i++) {
					int c = Integer.compare(ia.get(i), ib.get(i));
					if (c != 0) {
						return c;
					}
				}
				return Integer.compare(ia.size(), ib.size());
			}
		});
		return sorted;
	}

	public void registerListener(ChangeListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<ChangeListener>();
		}
		listeners.add(listener);
	}

	public void unregisterListener(ChangeListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Tells the listeners of this asset and of every asset above it that a field of this asset
	 * changed value.
	 */
	void fireChange(Field field, String previousValue, String newValue) {
		for (Asset asset = this; asset != null; asset = asset.parent) {
			if (asset.listeners != null) {
				for (ChangeListener listener : new ArrayList<ChangeListener>(asset.listeners)) {
					listener.handleChange(field.getTtvXPath(), getPath(), previousValue, newValue);
				}
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		for (Relation relation : relations) {
			relation.getTargetAsset().parent = this;
		}
	}
}
