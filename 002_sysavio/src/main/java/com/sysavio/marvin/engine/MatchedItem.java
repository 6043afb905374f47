/*
 * Pairs a matched field tree with its asset path and the asset found inside that tree.
 */
package com.sysavio.marvin.engine;

import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.FieldTree;
import com.sysavio.metadatamanager.model.FieldTreeNode;

public class MatchedItem {
	private Asset asset;	
	private FieldTree fieldTree;
	private String assetPath;
	
	public MatchedItem(FieldTree fieldTree, String assetPath){
		setAssetPath(assetPath);
		// The tree must be non-null because its root is read during construction.
		asset = getFieldTreeAsset(fieldTree.getRootElement());
		this.fieldTree = fieldTree;
	}
	/**
	 * Searches depth first and returns the parent asset of the first node that has a field. When a
	 * child yields null, later children are tried. A field on the root wins outright, and a tree
	 * with no field gives null.
	 */
	private Asset getFieldTreeAsset(FieldTreeNode ftree){
		if (ftree.getField() != null)
			return ftree.getField().getParentAsset();
		else
			if (ftree.getChildren() != null){
				for (FieldTreeNode ftn : ftree.getChildren()){
					Asset result = getFieldTreeAsset(ftn);
					if (result != null)
						return result;
				}
			}
		return null;
	}
	public Asset getAsset() {
		return asset;
	}
	public FieldTree getFieldTree() {
		return fieldTree;
	}
	public void setFieldTree(FieldTree fieldTree) {
		this.fieldTree = fieldTree;
	}
	public void setAssetPath(String assetPath) {
		this.assetPath = assetPath;
	}
	public String getAssetPath() {
		return assetPath;
	}
}
