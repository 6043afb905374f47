package com.sysavio.marvin.actions;

import com.sysavio.marvin.engine.EvaluatorResults;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.search.SearchSchemaHelper;
import com.sysavio.metadatamanager.search.XpathNodeCardinality;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

/**
 * This class corrects the field indices needed when using the "Remove Field" action on a field with a cardinality
 * greater than 1.
 */
public class FieldIndexCleaner {

    /**
     * Renumbers, after a field removal, the indices of the fields under the first repeatable node
     * below the section, so that indices of same-named siblings run 1, 2, 3 with no gap.
     */
    public static void fixIndexOnRemove(String sectionType, String xpath, Title title) {

        List<XpathNodeCardinality> cardinality = new SearchSchemaHelper().getXpathCardinality(sectionType, xpath);

        int startPos;

        //Skip the "NEW/" prefix when counting the section's path segments
        if (sectionType.startsWith("NEW/")) {
            // Example: "NEW/A/B" counts as two segments, the same as "A/B", so the walk starts at
            // cardinality entry 2.
            startPos = sectionType.substring(4).split("/").length;
        }
        else {
            startPos = sectionType.split("/").length;
        }

        StringBuilder currentPath = new StringBuilder();

        // Only the part of the path below the section is appended, and only up to the first node
        // that can repeat; deeper repeatable nodes are renumbered through the tree built in
        // fixIndexes.
        for (int i = startPos; i < cardinality.size(); i++) {
            currentPath.append("/");
            currentPath.append(cardinality.get(i).getNodeName());
            //The first node with a cardinality greater than 1 is the first one that will be affected by the fix.
            if (cardinality.get(i).getCardinality() > 1) {
                List<Field> leftOvers = AssetFieldHelper.findFields(sectionType, "", currentPath.toString(),
                        false, new EvaluatorResults(), title, true);
                // The break means only the first repeatable ancestor is used as the search root.
                // Each asset's fields are numbered on their own.
                for (List<Field> assetFields : leftOvers.stream().collect(Collectors.groupingBy(Field::getParentAsset,
                        LinkedHashMap::new, Collectors.toList())).values()) {
                    fixIndexes(assetFields, cardinality);
                }
                break;
            }
        }
    }

    /**
     * Renumbers the indices of the remaining fields so they are consecutive
     */
    private static void fixIndexes(List<Field> fields, List<XpathNodeCardinality> cardinality) {

        if (fields == null || fields.isEmpty()) {
            return;
        }

        //This is a tree structure built from the fields.
        List<FieldTreeNode> root = new LinkedList<>();

        //Used to fix index values
        List<FieldTreeNode> leafNodes = new ArrayList<>();

        for (Field field: fields) {

            //Each of these indices is the current index of the field and may need to be fixed.
            List<Integer> indices = field.getIndices();

            //This is used to find a matching parent node. Start at the root list.
            List<FieldTreeNode> curr = root;

            //The tokenized xpath will always start with an empty string
            List<String> path = Arrays.asList(field.getTtvXPath().split("/"));
            // Dropping the leading empty token aligns path position i with indices position i.
            path = path.subList(1, path.size());

            FieldTreeNode parentTracker = null;

            // The last token is left out here because it always becomes a new leaf node, even when
            // another field shares its name and index.
            for (int i = 0; i < path.size() -1; i++) {

                boolean nodeAlreadyExists = false;
                String name = path.get(i);
                // Nodes are told apart by name and current index together, so two siblings with
                // the same name but different indices get separate subtrees.
                int index = indices.get(i);

                for (FieldTreeNode ftn: curr) {
                    //If names and indexes match, a new node doesn't need to be added and tracker values need to
                    //be updated.
                    if (ftn.name.equals(name) && ftn.currentIndex.equals(index)) {
                        parentTracker = ftn;
                        curr = ftn.children;
                        nodeAlreadyExists = true;
                        break;
                    }
                }

                //If a new node needs to be created, add it to the tree and update the tracker values.
                if (!nodeAlreadyExists) {
                    parentTracker = new FieldTreeNode(name, index, parentTracker);
                    addNodeInOrder(curr, parentTracker);
                    curr = parentTracker.children;
                }
            }

            //Leaf nodes always need to be created. parentTracker is always set to the last created or matched node.
            FieldTreeNode leafNode = new FieldTreeNode(path.get(path.size() -1), indices.get(indices.size() -1),
                    field, parentTracker);

            leafNodes.add(leafNode);
            addNodeInOrder(curr, leafNode);
        }

        // Renumbering waits until every field is in the tree, because later insertions can still
        // shift the pos of earlier nodes.
        for (FieldTreeNode node: leafNodes) {
            if (!node.name.startsWith("@")) {
                fixIndex(node.field.getIndices(), node.field.getIndices().size() -1, node);
            }
            //Attributes start with an "@" sign and take the index of their parent element.
            if (node.name.startsWith("@")) {
                // An attribute's own last index is overwritten with its parent element's pos, and
                // the walk then continues upward from that parent.
                fixIndex(node.field.getIndices(), node.field.getIndices().size() -1, node.parent);
            }
        }
    }

    /**
     * Writes pos values from the node up to the root into indices, going right to left; it assumes
     * the list has at least as many entries as the node has ancestors.
     */
    private static void fixIndex(List<Integer> indices, int index, FieldTreeNode nextNode) {

        indices.set(index, nextNode.pos);

        //Keep fixing parents until the root is reached.
        if (nextNode.parent != null) {
            fixIndex(indices, index -1, nextNode.parent);
        }
    }

    /**
     * Takes a node and adds it in the correct order. Existing nodes are moved and pos variables updated
     */
    private static void addNodeInOrder(List<FieldTreeNode> nodes, FieldTreeNode ftn) {

        // Keeps siblings sorted by name and then by current index, with pos holding the 1-based
        // position among siblings of the same name. Example: inserting b(index 1) before an
        // existing b(index 3) gives pos 1 and 2.
        ListIterator<FieldTreeNode> iterator =  nodes.listIterator();

        boolean added = false;
        FieldTreeNode node = null;
        FieldTreeNode previous = null;

        while(iterator.hasNext()) {
            previous = node;
            node = iterator.next();
            //If the current node name is lexicographically greater than the node to be added and a new node
            //hasn't been added yet, add the node and update the pos value. This works because if an
            //item hasn't been added yet, leaf nodes are also added at the same time so the lexicographically
            //ordering is preserved.
            if (!added && ftn.name.compareTo(node.name) < 0 ) {
                // Stepping back so add() inserts before the node just read, not after it.
                iterator.previous();
                iterator.add(ftn);
                //The node is placed before a greater name, after any nodes of its own name.
                ftn.pos = previous != null && ftn.name.equals(previous.name) ? previous.pos + 1 : 1;
                added = true;
                //If the names are the same and the node to add has a lower index, insert it before the current node
            } else if (!added && ftn.name.equals(node.name) && ftn.currentIndex < node.currentIndex) {
                iterator.previous();
                iterator.add(ftn);
                //The new node takes the pos of the node following it, whose pos is incremented
                ftn.pos = node.pos;
                node.pos++;
                //Move back to the node following the newly added node.
                iterator.next();
                added = true;
                //If a new node has been added but the names are the same, increment the value of pos
            } else if (ftn.name.equals(node.name) && added) {
                node.pos++;
            }
        }

        if (!added) {
            nodes.add(ftn);

            //If the newly added node has the same value for name, the pos value needs to be incremented.
            if (node != null && ftn.name.equals(node.name)) {
                // The last node seen has the same name, so the new node follows the end of its
                // run.
                ftn.pos = node.pos +1;
            }
            //Otherwise, it is the first occurrence, so pos is one.
            else {
                ftn.pos = 1;
            }
        }
    }

    private static class FieldTreeNode {
        String name;
        int pos = 1;
        Integer currentIndex;
        Field field;
        FieldTreeNode parent;
        LinkedList<FieldTreeNode> children;

        public FieldTreeNode(String name, Integer currentIndex, Field field, FieldTreeNode parent) {
            this.name = name;
            this.currentIndex = currentIndex;
            this.field = field;
            this.parent = parent;
            // Another field may lie below this one's element, such as the element's attribute.
            children = new LinkedList<>();
        }

        public FieldTreeNode(String name, Integer currentIndex, FieldTreeNode parent) {
            this.name = name;
            this.currentIndex = currentIndex;
            children = new LinkedList<>();
            this.parent = parent;
        }
    }
}
