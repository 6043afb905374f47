package com.sysavio.marvin.actions;

import com.sysavio.marvin.engine.EvaluatorResults;
import com.sysavio.marvin.engine.MatchedItem;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.FieldTreeNode;
import com.sysavio.metadatamanager.search.XpathNodeCardinality;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Handles functionality of normalization engine's add field action
 */
public class NormalizationAddFieldAction {

  private String sectionType;
  private String rootxpath;
  private String xpath;
  private Boolean forMatched;
  private String value;
  private EvaluatorResults evalResults;
  private Title title;

  public NormalizationAddFieldAction(String sectionType, String rootxpath, String xpath,
      Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
    this.sectionType = sectionType;
    this.rootxpath = rootxpath;
    this.xpath = xpath;
    this.forMatched = forMatched;
    this.value = value;
    this.evalResults = evalResults;
    this.title = title;
  }

  /*
   * Method to get cardinality for xpath. Does so by calling getXpathCardinality on sectionType +
   * xpath, then removing elements from the list that come before the first element of the
   * tokenized xpath
   */
  private List<XpathNodeCardinality> getNodeCardinality() {
    List<XpathNodeCardinality> nodes = NormalizationActions.getXpathCardinality(sectionType, xpath);
    // xpath starts with /, so the first node name is at index 1
    String firstNode = xpath.split("/")[1];
    int i = 0;
    while (i < nodes.size() && !firstNode.equals(nodes.get(i).getNodeName())) {
      i++;
    }
    // Entries before the xpath's first node are removed, so that entry n lines up with token n of
    // tokenizeXpath.
    nodes.subList(0, i).clear();
    return nodes;
  }

  /*
   * Adds field to either each matched item or each affected asset, depending on whether forMatched
   * is set and a rootxpath is supplied
   */
  public void add() {
    List<String> tokenizededPath = tokenizeXpath(xpath);
    List<XpathNodeCardinality> nodeCardinalities = getNodeCardinality();

    // if add field is supplied with rootxpath, and forMatched is true, add to each matched item
    // that contains the starting section
    if (forMatched && !rootxpath.isEmpty()) {
      List<String> tokenizedRootXpath = tokenizeXpath(rootxpath);
      List<MatchedItem> matchedFieldTrees = evalResults.getMatchedItems();
      if (matchedFieldTrees != null) {
        for (MatchedItem matchedItem : matchedFieldTrees) {
          String assetType = matchedItem.getAssetPath();
          FieldTreeNode root = matchedItem.getFieldTree().getRootElement();
          // if the root xpaths match
          if (root.getName().equals(rootxpath) && assetType.equals(sectionType)) {
            Asset asset = getMatchedItemAsset(root);
            // get first child of root, which will always exist
            FieldTreeNode startingNode = root.getChildren().get(0);

            // to start, add 1 to index list
            List<Integer> indices = new ArrayList<Integer>();
            indices.add(1);

            /*
             * index variable used to keep track of where the xpaths diverge - this is the starting
             * node for walkTree to start adding fields to
             */
            int i;
            // Follows only the first child at each level of the root xpath and records its index;
            // the place where the walk stops is where the xpath branches off.
            for (i = 1; i < tokenizedRootXpath.size() - 1; i++) {
              indices.add(startingNode.getCurrentIndex());
              startingNode = startingNode.getChildren().get(0);
            }
            walkTree(i, tokenizededPath, nodeCardinalities, startingNode, xpath, value, indices,
                asset, false);
          }
        }
      }
    }

    // otherwise, add field to every affected asset whose root matches the xpath
    else {
      List<Asset> affectedAssets;
      // if forMatched is true, add to each matched asset

      if (forMatched && !sectionType.endsWith("/FILE")) {
        affectedAssets = new ArrayList<Asset>();
        for (Asset matchedAsset : evalResults.getMatchedAssets(sectionType)) {
          affectedAssets.add(matchedAsset);
        }
      }
      // otherwise use all assets with the section's lineage
      else {
        affectedAssets = title.getAsset()
            .getAllAssetsWithLineage(Arrays.asList(sectionType.split("/")));
      }
      for (Asset affectedAsset : affectedAssets) {
        FieldTreeNode root = affectedAsset.getFieldTree().getRootElement();
        if (root.getName().equals(tokenizededPath.get(0))) {
          // onlyAddOne stops the walk after the first field added for each asset; the matched-item
          // branch may add a field at every branch that has room.
          walkTree(0, tokenizededPath, nodeCardinalities, root, xpath, value, new ArrayList<>(),
              affectedAsset, true);
        }
      }
    }
  }

  /*
   * Helper method to get asset of indexed field tree node
   */
  private Asset getMatchedItemAsset(FieldTreeNode node) {
    if (node.getField() != null) {
      return node.getField().getParentAsset();
    }
    if (node.getChildren() != null) {
      for (FieldTreeNode child : node.getChildren()) {
        Asset childResult = getMatchedItemAsset(child);
        if (childResult != null) {
          return childResult;
        }
      }
    }
    return null;
  }

  /*
   * Method that walks down a fieldtree node, adding new section by calling asset's addField method
   * when a field needed to be added. Returns true if the field was added; false if it was not
   * added.
   */
  private boolean walkTree(int listPos, List<String> tokenizedXpath,
      List<XpathNodeCardinality> nodeCardinalities,
      FieldTreeNode node, String xpath, String value, List<Integer> indices, Asset asset,
      boolean onlyAddOne) {

    // first, check if field needs to be added to current node
    boolean added = false;

    List<FieldTreeNode> children = node.getChildren();
    int numberNodes = 0;

    // check current cardinality, create cloned list of indices. If new list index is less than the
    // current cardinality of the node, add another field
    int newPos = listPos + 1;
    // Cardinality of the child level, compared with how many children exist with that name.
    int newNodeCardinality = nodeCardinalities.get(newPos).getCardinality();

    // current value of node index, which should be added to the node index lists
    indices.add(node.getCurrentIndex());
    String tokenXpath = tokenizedXpath.get(newPos);

    // List to keep track of children nodes that match the xpath
    List<FieldTreeNode> matchingChildren = new ArrayList<FieldTreeNode>();
    if (children != null && children.size() > 0) {
      for (FieldTreeNode child : children) {
        // strip @ from attribute nodes
        if (child.isAttribute() && tokenXpath.startsWith("@")) {
          // This assignment is kept for the remaining children, so once a token is stripped it
          // stays stripped.
          tokenXpath = tokenXpath.substring(1);
        }
        // if the next node name matches, increment count and add to children
        if (tokenXpath.equals(child.getName())) {
          numberNodes++;
          matchingChildren.add(child);
        }
      }
    }

    if (numberNodes < newNodeCardinality) {
      List<Integer> newIndices = cloneIndices(indices);

      int stopPos = tokenizedXpath.size();
      // if the path has an attribute, decrease number of nodes to create (attribute always last)
      if (tokenizedXpath.get(tokenizedXpath.size() - 1).startsWith("@")) {
        stopPos--;
      }
      // The new sibling takes the next free index; every deeper level starts at 1.
      newIndices.add(numberNodes + 1);
      // add one to list for every node that exists after current
      for (int i = newPos + 1; i < stopPos; i++) {
        newIndices.add(1);
      }
      // if field needs to be added, build the field path and value to pass to parent asset
      Field field = buildField(newIndices, xpath, value);
      asset.addField(field);

      // update matched items with newly added field
      evalResults.updateMatchedItems(field, tokenizedXpath);
      // after field has been added, set added so another field won't be added
      added = true;
    }

    // if 'onlyAddOne' is true and a field was added, do not continue checking
    if (!(onlyAddOne && added) && newPos < tokenizedXpath.size() - 1) {
      for (FieldTreeNode child : matchingChildren) {
        if (walkTree(newPos, tokenizedXpath, nodeCardinalities, child, xpath, value, indices, asset,
            onlyAddOne)) {
          added = true;
          // if onlyAddOne is true and a field was added, stop looping
          if (onlyAddOne) {
            break;
          }
        }
      }
    }
    // Restores indices for the caller, since it is shared across the recursion.
    indices.remove(indices.size() - 1);
    return added;
  }

  /*
   * Method that creates new field to be added - builds the field using the xpath, indices and
   * value
   */
  private Field buildField(List<Integer> indices, String xpath, String value) {
    Field field = new Field();
    field.setTtvXPath(xpath);
    field.setIndices(indices);
    field.setValue(value);
    return field;
  }

  /*
   * Helper method to tokenize xpath and remove tns: prefix from any created node names
   */
  private List<String> tokenizeXpath(String xpath) {
    List<String> tokens = new ArrayList<String>();
    StringTokenizer tokenizer = new StringTokenizer(xpath, "/", false);
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      // remove tns: prefix from node name
      if (token.startsWith("tns:")) {
        token = token.substring(4);
      }
      tokens.add(token);
    }
    return tokens;
  }

  /*
   * Helper method to get exact copy of list
   */
  private List<Integer> cloneIndices(List<Integer> indices) {
    List<Integer> result = new ArrayList<Integer>();
    for (Integer index : indices) {
      result.add(index);
    }
    return result;
  }
}
