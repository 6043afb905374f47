package com.sysavio.marvin.engine;

import com.sysavio.metadatamanager.model.FieldTree;
import com.sysavio.metadatamanager.model.FieldTreeNode;
import com.sysavio.metadatamanager.model.IField;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility for MARVIN eval engine
 *
 */
public class EvalUtil {

    /**
     * Find all the fields from the field tree for a XPath
     * @param fieldTrees The list of field trees
     * @param xpath An Asset's metadata XPath
     * @param includeChildren true searches for the xpath exact match along with the
     * children of the node; false searches for only the xpath.
     * @return a List of IField (Empty List if nothing found)
     */
    public static List<IField> getFields(List<FieldTree> fieldTrees, String xpath, boolean includeChildren) {

        // A null input gives an empty list. Every call returns a new list that the caller may
        // modify.
        if(fieldTrees == null) {
        	return new ArrayList<IField>();
        }
        List<IField> fields = new ArrayList<IField>();

        // Matches are collected across all trees in list order, with each tree walked depth-first
        // from its root.
        for(FieldTree fieldTree: fieldTrees) {
            FieldTreeNode root = fieldTree.getRootElement();
            getFieldsRec(root, xpath, fields, includeChildren);
        }

        return fields;
    }

    /**
     * Find a field from the field tree for a XPath
     * @param fieldTree The field tree
     * @param xpath An Asset's metadata XPath
     * @param includeChildren true searches for the xpath exact match along with the
     * children of the node; false searches for only the xpath.
     * @return a List of IField (Empty List if nothing found)
     */
    public static List<IField> getFields(FieldTree fieldTree, String xpath, boolean includeChildren) {
    	if(fieldTree == null) {
    		return new ArrayList<IField>();
    	}
    	FieldTreeNode root = fieldTree.getRootElement();
    	List<IField> fields = new ArrayList<IField>();
    	getFieldsRec(root, xpath, fields, includeChildren);

    	return fields;
    }

    /**
     * Find a field from the field tree for a XPath
     * @param fieldTreeNode The field tree node
     * @param xpath An Asset's metadata XPath
     * @param fields The list of IField(s) to be returned to the caller
     * @param includeChildren : true searches for the xpath exact match along with the
     * children of the node; false searches for only the xpath.
     */
    private static void getFieldsRec(FieldTreeNode fieldTreeNode, String xpath, List<IField> fields, boolean includeChildren) {
        List<FieldTreeNode> children = fieldTreeNode.getChildren();

        // Nodes without a field are skipped, but their children are still searched.
        if(fieldTreeNode.getField() != null) {
            IField field = fieldTreeNode.getField();
            String fieldXpath = field.getTtvXPath();

            if(fieldXpath.equals(xpath)) {
                fields.add(field);
            } else if (includeChildren) {
            	// Appending "/" to both sides restricts child matches to whole path segments. For
            	// example, "/a/b" matches "/a/b/c" but not "/a/bc".
            	if ((fieldXpath + "/").startsWith(xpath + "/")) {
            		fields.add(field);
            	}
            }
        }

        // The walk continues below a matched node, so a field and its descendants can all be
        // added. Recursion depth equals the tree depth.
        if(children != null) {
            for(FieldTreeNode childNode : children) {
                    getFieldsRec(childNode, xpath, fields, includeChildren);
            }
        }
    }
}
