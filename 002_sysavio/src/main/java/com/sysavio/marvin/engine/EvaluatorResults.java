/*
 * Collects what one rule evaluation matched: field-tree items, fields and assets, the assets it
 * created, and a passed flag. Every list starts null and is created on its first add. The
 * filtering getters always return a new list, which is empty when nothing was stored. Each matched
 * item has a string key at the same position in a parallel list: the asset's hash code followed by
 * the item's indexed base xpath. updateMatchedItems compares a field's own key against these keys
 * to graft the field into the matching item's tree. mergeResults folds another result into this
 * one; a side with no list yet simply takes the other's list.
 */
package com.sysavio.marvin.engine;

import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.FieldBase;
import com.sysavio.metadatamanager.model.FieldTree;
import com.sysavio.metadatamanager.model.FieldTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class EvaluatorResults {
    private static final Logger logger = Logger.getLogger(EvaluatorResults.class);
    /**
     * Holds one key per entry of matchedItems at the same position; addMatchedItem and
     * mergeResults are the only places that change either list, and both change them together.
     */
    private List<String> matchedItemKeys;
    private List<MatchedItem> matchedItems;
    private List<Field> matchedFields;
    private List<Asset> matchedAssets;
    /**
     * Assets created during evaluation; they are searched only through the NEW/ prefix of
     * getMatchedAssets and are not carried over by mergeResults.
     */
    private List<Asset> newAssets;
    private boolean passed;

    public EvaluatorResults() {
        this(false);
    }

    public EvaluatorResults(boolean passed) {
        this.passed = passed;
    }

    /**
     * @return the MatchedItems
     */
    public List<MatchedItem> getMatchedItems() {
        return matchedItems;
    }

    /**
     * Returns a list of MatchedItem for the provided params
     * 
     * @param assetType
     * @param rootxpath
     * @return
     */
    public List<MatchedItem> getMatchedItems(String assetType, String rootxpath) {
        if (matchedItems == null)
            return new ArrayList<MatchedItem>(0);

        List<MatchedItem> result = new ArrayList<MatchedItem>();
        for (MatchedItem mi : matchedItems) {
            // Keeps an item only when its asset path equals assetType and its root node's name
            // equals rootxpath, both exact string comparisons.
            if (mi.getAssetPath().equals(assetType) && mi.getFieldTree().getRootElement().getName().equals(rootxpath))
                result.add(mi);
        }
        return result;
    }

    /**
     * @param matchedItem the matchedItem to add
     */
    public void addMatchedItem(MatchedItem matchedItem) {
        // Both lists are created together, so the key list exists whenever the item list does.
        if (matchedItems == null) {
            matchedItems = new ArrayList<MatchedItem>(5);
            matchedItemKeys = new ArrayList<>(5);
        }

        // A null item is ignored, and an item that matchedItemsContainsValue finds already stored
        // is dropped, so neither list grows for it.
        if (matchedItem != null && !matchedItemsContainsValue(matchedItem)) {
            int hashCode = matchedItem.getAsset().hashCode();
            String name = matchedItem.getFieldTree().getRootElement().getName();
            List<Integer> indices = getBaseIndices(matchedItem.getFieldTree());
            matchedItems.add(matchedItem);
            // The key is the asset's hash code written directly before the root name rebuilt with
            // the base indices; updateMatchedItems builds a field's key the same way to compare
            // against it.
            matchedItemKeys.add(hashCode + FieldBase.buildTtvXPathWithIndices(name, indices));
        }

    }

    /**
     * @param matchedItem
     * @return true if MatchedItems list contains a match to the provided item.
     */
    private boolean matchedItemsContainsValue(MatchedItem matchedItem) {
        for (MatchedItem mi : matchedItems) {
            FieldTreeNode rootElement = mi.getFieldTree().getRootElement();
            // Two items count as the same when their root nodes are equal by equals and the first
            // asset found in each tree is the very same instance; identical trees over different
            // Asset objects are both kept.
            if (rootElement.equals(matchedItem.getFieldTree().getRootElement())) {
                Asset rootElementAsset = findAsset(rootElement);
                Asset matchedAsset = findAsset(matchedItem.getFieldTree().getRootElement());
                if (matchedAsset == rootElementAsset)
                    return true;
            }
        }
        return false;
    }

    /**
     * @param node
     * @return The first Asset found in the FieldTree
     */
    private Asset findAsset(FieldTreeNode node) {
        // Depth-first, parent before children: a node carrying a field ends the search with that
        // field's parent asset, otherwise children are tried in order and the first non-null
        // answer wins; a tree with no field yields null.
        if (node.getField() != null)
            return node.getField().getParentAsset();

        for (FieldTreeNode child : node.getChildren()) {
            Asset childResult = findAsset(child);
            if (childResult != null)
                return childResult;
        }
        return null;
    }

    /**
     * @param passed the passed flag to set
     */
    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    /**
     * @return the passed flag
     */
    public boolean passed() {
        return passed;
    }

    /**
     * @return list of assets that match the asset path
     */
    public List<Asset> getMatchedAssets(String assetPath) {
        boolean onlyNew = false;
        // A "NEW/" prefix selects newAssets and is cut off before comparing, so "NEW/Clip"
        // searches for "Clip"; when newAssets was never filled, the stripped path is looked up
        // among matchedAssets instead.
        if (assetPath.startsWith("NEW/")) {
            onlyNew = true;
            assetPath = assetPath.substring(4);
        }
        if (onlyNew && newAssets != null) {
            return getMatchedAssets(newAssets, assetPath);
        }
        if (matchedAssets != null) {
            return getMatchedAssets(matchedAssets, assetPath);
        }
        return new ArrayList<Asset>(0);
    }

    private List<Asset> getMatchedAssets(List<Asset> assets, String assetPath) {
        List<Asset> results = new ArrayList<Asset>();
        for (Asset a : assets) {
            // Null assets and assets without a path are logged as warnings and skipped, so they
            // never reach the result.
            if (a == null) {
                logger.warn("Asset is null. Looking for asset path: " + assetPath);
            } else if (a.getPath() == null) {
                logger.warn("Asset path is null. AssetType = " + a.getAssetType() + ". Looking for asset path: " + assetPath);
            } else if (a.getPath().equals(assetPath)) {
                results.add(a);
            }
        }
        return results;
    }

    /**
     * @param newAsset the new asset to add
     */
    public void addNewAsset(Asset newAsset) {
        // Unlike addMatchedAsset, this appends without a null or duplicate check.
        if (newAssets == null)
            newAssets = new ArrayList<Asset>();
        newAssets.add(newAsset);
    }

    /**
     * add a matched asset
     * 
     * @param matchedAsset
     */
    public void addMatchedAsset(Asset matchedAsset) {

        // Null is ignored, and duplicates are found by identity (==), so an equal but distinct
        // Asset object is still added.
        if (matchedAsset == null)
            return;
        if (matchedAssets == null)
            matchedAssets = new ArrayList<Asset>(3);

        // make sure we dont add it a second time
        for (Asset asset : matchedAssets) {
            if (asset == matchedAsset)
                return;
        }
        matchedAssets.add(matchedAsset);
    }

    /**
     * add a matched field
     * 
     * @param field
     */
    public void addMatchedField(Field field) {
        // Same identity-based duplicate check as addMatchedAsset, but a null field is stored
        // rather than ignored.
        if (matchedFields == null)
            matchedFields = new ArrayList<Field>(5);

        // make sure we dont add it a second time
        for (Field f : matchedFields) {
            if (f == field)
                return;
        }
        matchedFields.add(field);
    }

    /**
     * @return list of matched fields
     */
    public List<Field> getMatchedFields(String assetType, String xpath) {
        List<Field> results = new ArrayList<Field>(5);
        if (matchedFields == null)
            return results;

        for (Field field : matchedFields) {
            // A field matches when its ttv xpath equals xpath and its parent asset's path equals
            // assetType, both exact string equality.
            if (field.getTtvXPath().equals(xpath) && field.getParentAsset().getPath().equals(assetType))
                results.add(field);
        }
        return results;
    }

    public List<Field> getMatchedFields() {
        return matchedFields;
    }

    public void updateMatchedItems(Field field, List<String> fieldTokenizededPath) {
        if (matchedItemKeys == null)
            return;
        // Built in the same hash-plus-indexed-xpath form as the keys from addMatchedItem, so a
        // prefix test tells whether the field lies inside an item's base path.
        String key = field.getParentAsset().hashCode() + field.getTtvXPathWithIndices();
        for (int i = 0; i < matchedItemKeys.size(); i++) {
            key += "/";
            // The "/" after the stored key makes the match end on a path-step boundary, so an
            // element's key does not match a field under a sibling whose name merely starts the
            // same way; a field key equal to the item key also matches.
            if (key.startsWith(matchedItemKeys.get(i) + "/")) {
                // Grafting starts at the root's first child with token position 1, so that child
                // must match the path token and field index at position 1.
                FieldTreeNode node = matchedItems.get(i).getFieldTree().getRootElement().getChildren().get(0);
                addFieldToFieldTree(node, field, fieldTokenizededPath, 1);
            }

        }

    }

    /**
     * @param node
     * @param field
     * @param fieldTokenizededPath
     * @param fieldIndicePos
     * @return whether or not field was able to be added yet
     */
    private boolean addFieldToFieldTree(FieldTreeNode node, Field field, List<String> fieldTokenizededPath, int fieldIndicePos) {
        boolean added = false;
        // This is the only way to return false: the node's name differs from the token at
        // fieldIndicePos, or its index differs from the field's index there. Once a node matches,
        // the field is always placed somewhere beneath it.
        if (!node.getName().equals(fieldTokenizededPath.get(fieldIndicePos)) || !node.getCurrentIndex().equals(field.getIndices().get(fieldIndicePos))) {
            return added;
        }

        int i = 0;
        List<FieldTreeNode> children = node.getChildren();
        // Children are tried in order and the first that accepts the field stops the loop, so the
        // field lands under at most one branch.
        while (added == false && i < children.size()) {
            added = addFieldToFieldTree(children.get(i), field, fieldTokenizededPath, fieldIndicePos + 1);
            i++;
        }
        // When no child accepted (or there are none), the rest of the path from the next position
        // is built as a new chain under this node; e.g. tokens [R, A, B, C] matching down to B add
        // a new leaf C under B.
        if (!added) {
            added = true;
            FieldTreeNode newNode = buildFieldTreeNode(field, fieldTokenizededPath, fieldIndicePos + 1);
            node.addChild(newNode);
        }
        return added;
    }

    private FieldTreeNode buildFieldTreeNode(Field field, List<String> tokenizedXpath, int currPos) {
        FieldTreeNode root = null, curr = null;
        // Each token from currPos up to the one before last becomes an intermediate node, named by
        // the token and given the field's index at that position, each nested under the previous
        // one.
        for (int i = currPos; i < tokenizedXpath.size() - 1; i++) {
            FieldTreeNode fieldTreeNode = new FieldTreeNode();
            fieldTreeNode.setName(tokenizedXpath.get(i));
            fieldTreeNode.setCurrentIndex(field.getIndices().get(i));
            if (curr == null) {
                root = fieldTreeNode;
                curr = fieldTreeNode;
            } else {
                curr.addChild(fieldTreeNode);
                curr = fieldTreeNode;
            }
        }
        int finalPos = tokenizedXpath.size() - 1;
        FieldTreeNode fieldTreeNode = new FieldTreeNode();
        fieldTreeNode.setField(field);
        String name = tokenizedXpath.get(finalPos);
        // An "@" prefix marks the leaf as an attribute, named without the "@" like the other
        // attribute nodes of a field tree.
        if (name.startsWith("@")) {
            name = name.substring(1);
            fieldTreeNode.setAttribute(true);
        }
        fieldTreeNode.setName(name);
        // The leaf index falls back to 1 when the field has no index for the last position.
        if (finalPos < field.getIndices().size())
            fieldTreeNode.setCurrentIndex(field.getIndices().get(finalPos));
        else
            fieldTreeNode.setCurrentIndex(1);
        // If currPos was already the last token, no intermediate node exists and the leaf itself
        // is returned; otherwise the top of the chain is returned. E.g. tokens [R, A, B, @id] with
        // currPos 2 give B with an attribute leaf named id beneath it.
        if (curr == null) {
            return fieldTreeNode;
        } else {
            curr.addChild(fieldTreeNode);
            return root;
        }
    }

    /**
     * @param tree
     * @return List for of integer for indices for base xpath
     */
    private List<Integer> getBaseIndices(FieldTree tree) {
        List<Integer> indices = new ArrayList<>();
        String name = tree.getRootElement().getName();
        StringTokenizer tokenizer = new StringTokenizer(name, "/");

        FieldTreeNode startingNode = tree.getRootElement().getChildren().get(0);
        // Depth is the number of non-empty "/"-separated steps in the root's name; StringTokenizer
        // skips empty tokens, so "/A/B" counts 2.
        int depth = tokenizer.countTokens();
        // When the first child is not named Fields (in any case), one step gets index 1 without a
        // node and the walk goes one level less deep. E.g. root "A/B/C" with first child "X"
        // yields 1 followed by at most two walked indices.
        if (!startingNode.getName().equalsIgnoreCase("Fields")) {
            depth--;
            indices.add(1);
        }
        getBaseIndices(startingNode, indices, depth);

        return indices;
    }

    /**
     * @param node
     * @param indices
     * @param depth
     */
    private void getBaseIndices(FieldTreeNode node, List<Integer> indices, int depth) {
        List<FieldTreeNode> children = node.getChildren();
        // Each call records one index while depth remains, so the walk adds at most depth indices.
        if (depth > 0) {
            indices.add(node.getCurrentIndex());
            // The walk follows the single child down one level per index; a node with more
            // children ends it.
            if (children.size() == 1) {
                depth--;
                getBaseIndices(children.get(0), indices, depth);
            }

        }

    }

    public void mergeResults(EvaluatorResults evalResult) {
        // A side with no list yet takes the other result's list object itself, so later additions
        // through either result change that shared list. Otherwise entries are re-added one by one
        // through the add methods and their duplicate checks. The other result's newAssets and
        // passed flag are not carried over.
        if (matchedFields == null && evalResult.matchedFields != null)
            matchedFields = evalResult.matchedFields;
        else if (evalResult.matchedFields != null) {
            for (Field mf : evalResult.matchedFields)
                addMatchedField(mf);
        }

        if (matchedItems == null && evalResult.matchedItems != null) {
            matchedItems = evalResult.matchedItems;
            // keys are kept parallel to matchedItems
            matchedItemKeys = evalResult.matchedItemKeys;
        } else if (evalResult.matchedItems != null) {
            // Items re-added here get fresh keys computed by addMatchedItem rather than the other
            // result's keys.
            for (MatchedItem mi : evalResult.matchedItems)
                addMatchedItem(mi);
        }

        if (matchedAssets == null && evalResult.matchedAssets != null)
            matchedAssets = evalResult.matchedAssets;
        else if (evalResult.matchedAssets != null) {
            for (Asset asset : evalResult.matchedAssets)
                addMatchedAsset(asset);
        }

    }

}
