/*
 * Holds one node of a schema tree: a name, the DOM element it came from with a copy of its
 * attributes, a parent link, children, a mapped Java class and a simple-type flag. addChild links
 * nodes and sets the child's parent, and getQName follows those parent links to build a dotted
 * path.
 */
package com.sysavio.marvin.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class SchemaNode {

    private String nodeName;
    private SchemaNode parent;
    private Element elem;
    private HashMap<String,String> attrs = new HashMap<String,String>();
    private List<SchemaNode> children = new ArrayList<SchemaNode>();
    private Class<Object> mappedClass;
    private boolean simpleType;

    
    public Class<Object> getMappedClass() {
        return mappedClass;
    }
    
    public SchemaNode(String nodeName)  {
        this.nodeName = nodeName;
    }
    
    public void setMappedClass(Class<Object> mappedClass) {
        this.mappedClass = mappedClass;
    }

    public String getNodeName() {
        return nodeName;
    }

    public Element getElem() {
        return elem;
    }

    public void setElem(Element elem) {
        this.elem = elem;
    }
    
    /**
     * The name comes from the element's name attribute, which is empty when that attribute is
     * missing.
     */
    public SchemaNode(Element elem) {
        this.nodeName = elem.getAttribute("name");
        this.elem = elem;
        this.populateAttr(elem);
    }
    
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public SchemaNode getParent() {
        return parent;
    }

    public void setParent(SchemaNode parent) {
        this.parent = parent;
    }
    

    public void addAttr(String name, String value) {
        this.attrs.put(name, value);
    }
    
    /**
     * Null is ignored. Adding a node to a second parent replaces its parent link, so its qualified
     * name then follows the newest parent.
     */
    public void addChild(SchemaNode child) {
        if (child != null) {
            child.parent = this;
            this.children.add(child);
        }
    }
    
    public boolean isSimpleType() {
        return simpleType;
    }

    public void setSimpleType(boolean simpleType) {
        this.simpleType = simpleType;
    }


    /**
     * Parent names are collected nearest first and then reversed. For root A, parent B and this
     * node C, the loop gives B.A., reversing gives A.B. and appending gives A.B.C. A node with no
     * parent returns only its own name.
     */
    public String getQName() {
        String s= "";
        String token = ".";
        SchemaNode p = parent;
        while (p != null) {
            s += p.getNodeName() + token;
            p = p.getParent();
        }
        s= SchemaThingHelper.reverseStringByToken(s, token);
        s += this.nodeName;
        return s;
    }
    
    private void populateAttr(Element elem) {
        NamedNodeMap eAttrs = elem.getAttributes();
        for ( int i = 0; i < eAttrs.getLength(); i++) {
            Attr attr = (Attr) eAttrs.item(i);
            this.attrs.put(attr.getName(), attr.getValue());
        }
    }

}
