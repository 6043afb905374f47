/*
 * Parses an XSD classpath resource with DOM and turns it into SchemaNode trees. getMap runs three
 * steps in order: it parses the document, builds one base node per complexType element and
 * descends through their element tags, then maps each base node to a class in the given package.
 * An element type that starts with the prefix reuses the shared base node of that complex type,
 * and any other type becomes a new leaf node mapped to a Java wrapper class. The nodes reached
 * this way are collected in map.
 */
package com.sysavio.marvin.metadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SchemaThingHelper {

    /**
     * Holds one node per complexType, keyed by its name attribute. Every element that refers to
     * the type shares that node.
     */
    HashMap<String, SchemaNode> basemap = new HashMap<String, SchemaNode>();
    /**
     * Holds the nodes reached as children, keyed by their qualified name when added. A top-level
     * type enters this map only if some element refers to it.
     */
    HashMap<String, SchemaNode> map = new HashMap<String, SchemaNode>();

    Document doc;
    
    String prefix = "tns:";

    /**
     * Given type="tns:PointComplexType" this returns false, and given type="string" it returns
     * true. A missing type attribute reads as an empty string, so it also counts as simple.
     */
    private boolean isSimpleType(Element node) {
        return !node.getAttribute("type").startsWith(this.prefix);
    }
        
    private void populate(String filepath) throws Exception {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        // A leading slash resolves from the classpath root. A missing resource gives a null
        // stream, the parse fails and getMap throws.
        this.doc = docBuilder.parse(this.getClass().getResourceAsStream(filepath));
    }
    
    private SchemaNode getBaseSchemaNode(Element elem) {
        // Stripping the prefix makes tns:PointComplexType look up PointComplexType. The method
        // returns null when no complexType has that name.
        String s = elem.getAttribute("type").startsWith(this.prefix) ? elem.getAttribute("type").substring(this.prefix.length()) : elem.getAttribute("type");
        return this.basemap.get(s);
    }
    
    /**
     * Returns true when node or any of its ancestors has child's name. This stops resolveChild
     * from attaching a type below itself and recursing without end.
     */
    private boolean checkParent(SchemaNode node, SchemaNode child) {
        if (node != null) {
            if (node.getNodeName().equals(child.getNodeName())) {
                return true;
            } else {
                return checkParent(node.getParent(),child);
            }
        }
        return false;
    }
    
    private void resolveChildren() {
        NodeList nodes = this.doc.getElementsByTagName("complexType");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            SchemaNode schemaNode = new SchemaNode(e);
            this.resolveAttributes(e);
            this.basemap.put(schemaNode.getQName(), schemaNode);
        }
        
        //
        // Now that we have a base map , check all the children and attributes.
        //
        
        Iterator<SchemaNode> itr = this.basemap.values().iterator();
        while (itr.hasNext()) {
            SchemaNode parent = itr.next();
            resolveChild(parent);
        }
    }
    
    private void resolveChild(SchemaNode parent) {
        
        if (parent == null) return; 
        
        // This returns every descendant element tag, not only the direct ones.
        NodeList children = parent.getElem().getElementsByTagName("element");
        for (int j = 0; j < children.getLength(); j++) {
            Element element = (Element) children.item(j);
            //
            // BEWARE OF CIRCULAR REFERENCES 
            // Stop the recursion if we find a reference to the base when we are going down.
            //
            if (!this.isSimpleType(element)) {
                SchemaNode child = this.getBaseSchemaNode(element);
                if (child != null && !checkParent(parent,child)) {
                    parent.addChild(child);
                    child.setSimpleType(false);
                    this.map.put(child.getQName(), child);
                    resolveChild(child);
                }
            } else {
                SchemaNode child = new SchemaNode(element.getAttribute("name"));
                parent.addChild(child);    
                child.setMappedClass(this.resolveSimpleType(element.getAttribute("type")));
                child.setSimpleType(true);
                this.map.put(child.getQName(), child);

            }
        }
    }

    private void resolveAttributes(Element e) {
    }

   
    private void resolveComplexType(String pkgname) {
       
       Iterator<SchemaNode> itr = this.basemap.values().iterator();
       while (itr.hasNext()) {
           SchemaNode node = itr.next();
           // For example, pkgname com.x and node PointComplexType give com.x.Point. A class that
           // cannot be loaded leaves the node unmapped.
           String s = pkgname + "." + node.getNodeName();
           if (node.getMappedClass() == null) {
               try {
                   // Need to remove the ComplexType from the string
                   final String suffix="ComplexType";
                   if (s.endsWith(suffix)) {
                       int strEndIndex = s.length() - suffix.length();
                       s = s.substring(0,strEndIndex);
                   }
                   Class c = Class.forName(s);
                   node.setMappedClass(c);
               } catch(Exception e) {
                   e.printStackTrace();
               }
           }
       }
   }

    /**
     * Names must match exactly: integer and nonNegativeInteger both map to Integer, and any other
     * name, including a prefixed one such as xs:string, returns null.
     */
    private Class resolveSimpleType(String type) {
        
        try {
            if (type.equals("boolean")) {
                return Class.forName("java.lang.Boolean");
            } else if (type.equals("float")) {
                return Class.forName("java.lang.Float");
            } else if (type.equals("integer")) {
                return Class.forName("java.lang.Integer");
            } else if (type.equals("nonNegativeInteger")) {
                return Class.forName("java.lang.Integer");
            } else if (type.equals("string")) {
                return Class.forName("java.lang.String");
            }
        }catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }
    
    /**
     * Each character of token is a delimiter and empty pieces are dropped. The pieces come out in
     * reverse order, each followed by token, so B.A. gives A.B.
     */
    public static String reverseStringByToken(String test, String token) {
        
        Stack<String> stack = new Stack<String>();
        StringTokenizer strTok = new StringTokenizer(test, token);
        while (strTok.hasMoreTokens()) {
            stack.push((String) strTok.nextElement());
        }
        
        StringBuffer revStr = new StringBuffer();
        
        while (!stack.empty()) {
            revStr.append(stack.pop());
            revStr.append(token);
        }
        
        return revStr.toString();
    }
    
    /**
     * 
     * getMap - gets hash of object hierachy
     * 
     *  Throws exception if there isn't a clean parse of the schema.
     * 
     * @param filepath resource path of the schema
     * @param pkgname package holding the mapped classes
     * @return map of qualified names to schema nodes
     * @throws Exception 
     */
    
    protected HashMap<String, SchemaNode> getMap(String filepath, String pkgname) throws Exception
    {
        // The steps run in this order because resolveChildren needs doc and resolveComplexType
        // needs the base nodes. The returned map is the field itself.
        this.populate(filepath);
        this.resolveChildren();
        this.resolveComplexType(pkgname);
        return this.map;
    }
    
    protected void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
