/*
 * Builds a sorted map from dotted qualified names to SchemaNode objects for an XSD resource and a
 * package of mapped classes, then answers lookups on it. Construction passes the resource path and
 * package to SchemaThingHelper, re-keys every returned node by its current qualified name and adds
 * a root node for the package's TTVSpec class. The query methods list keys by simple or complex
 * kind, find a node by name or by an object's exact class, and find the key of a given node, all
 * in key order.
 */
package com.sysavio.marvin.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * SchemaThing -
 * 
 * Graph of the xml used to describe the schema configuration
 * 
 *
 */
public class SchemaThing {
    
    
    /**
     * The map is sorted by key, so every list and search below runs in alphabetical order of
     * qualified names. It stays empty if the helper throws.
     */
    Map<String, SchemaNode> map;

    
    public SchemaThing() {
        String path = "/";
        // Classpath resource names take "/" on every platform.
        String filepath = path + "schema/TTVSpec.xsd";
        String pkgname = "com.sysavio.ttvschema";
        this.populate(filepath, pkgname);
    }
    
    public SchemaThing(String filepath, String pkgname) {
        this.populate(filepath, pkgname);
    }
    
    private void populate(String filepath, String pkgname) {
        try {
            SchemaThingHelper helper = new SchemaThingHelper();
            this.map = new TreeMap<String,SchemaNode>();
            // Nodes are keyed by their qualified name at this point, not by the helper's key,
            // because the helper can re-parent a shared node after storing it. Nodes whose
            // qualified names match overwrite each other.
            for (SchemaNode n : helper.getMap(filepath,pkgname).values()) this.map.put(n.getQName(), n);
            // The root type is added by hand and maps to the class TTVSpec of pkgname.
            SchemaNode node = new SchemaNode("TTVSpecComplexType");
            // If this class cannot be loaded, the exception is caught below and the map keeps the
            // helper's nodes but has no root node.
            Class c = Class.forName(pkgname + ".TTVSpec");
            node.setMappedClass(c);
            node.setSimpleType(false);
            map.put("TTVSpecComplexType", node);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
        
    /**
     * Returns each node's qualified name, which is its map key.
     */
    public List<String> getClassMapList() {
        List<String> list = new ArrayList<String>();
        Iterator<SchemaNode> itr = this.map.values().iterator();
        while (itr.hasNext()) {
            SchemaNode node = itr.next();
            list.add(node.getQName());
        }
        return list;
    }

    public List<String> getComplexSchemaMapList() {
        List<String> list = new ArrayList<String>();
        Iterator<String> itr = map.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            SchemaNode node = map.get(key);
            if (!node.isSimpleType()) {
                list.add(key);
            }
        }
        return list;
    }

    public List<String> getSimpleSchemaMapList() {
        List<String> list = new ArrayList<String>();
        Iterator<String> itr = map.keySet().iterator();
        while (itr.hasNext()) {
            SchemaNode node = map.get(itr.next());
            if (node.isSimpleType()) {
                list.add(node.getQName());
            }
        }
        return list;
    }

    public List<String> getSchemaMapList() {
        List<String> list = new ArrayList<String>();
        Iterator<String> itr = this.map.keySet().iterator();
        while (itr.hasNext()) {
            list.add(itr.next());
        }
        return list;
    }

    public SchemaNode getSchemaNodeByName(String qname) {
        return map.get(qname);
    }
    
    /**
     * Only the exact runtime class of obj matches, not a subclass. The method returns the first
     * match in key order, or null. obj must be non-null once a node with a mapped class is
     * reached.
     */
    public SchemaNode getSchemaNodeByObject(Object obj) {
        Iterator itr = map.keySet().iterator();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            SchemaNode node = map.get(key);
            Class <Object> mappedClass = node.getMappedClass();
            if (mappedClass != null && mappedClass.equals(obj.getClass())) {
                return node;
            }
        }
        return null;
    }
    
    /**
     * This is a linear reverse lookup. SchemaNode does not override equals, so only the same
     * object matches, and the method returns null when that object is absent.
     */
    public String getStringBySchemaNode(SchemaNode node) {
        Iterator itr = map.keySet().iterator();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            if (map.get(key).equals(node)) {
                return key;
            }
        }
        return null;
    }

    public static void main(String[] args) {
       
    }
    
    
}
