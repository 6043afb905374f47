package com.sysavio.marvin.actions;

import com.sysavio.marvin.engine.EvaluatorResults;
import com.sysavio.marvin.engine.MatchedItem;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.FieldTreeNode;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Handles functionality of normalization engine's change field action
 */
public class NormalizationChangeAction {

  private String sectionType;
  private String rootxpath;
  private String xpath;
  private Boolean forMatched;
  private String value;
  private EvaluatorResults evalResults;
  private Title title;

  public NormalizationChangeAction(String sectionType, String rootxpath, String xpath,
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
   * Method that handles change functionality. Changes the value of the fields matching the xpath,
   * adding the field where it doesn't exist
   */
  public void change() {
    List<String> tokenizededPath = tokenizeXpath(xpath);

    // if change field is supplied with rootxpath, and forMatched is true, change in each matched
    // item that contains the starting section
    if (forMatched && !rootxpath.isEmpty()) {
      // if the rootxpath and xpath matches, all vals are being changed; change all of each
      // in matched items
      if (rootxpath.equals(xpath)) {
        for (Field f : evalResults.getMatchedFields(sectionType, xpath)) {
          f.setValue(value);
        }
      } else {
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
              // only walk if an asset was found and the starting node matches the xpath
              if (asset != null && startingNode.getName().equals(tokenizededPath.get(1))) {
                walkTree(1, tokenizededPath, startingNode, xpath, value, indices, asset);

              }
            }

          }
        }
      }
    }
    else {
      List<Asset> affectedAssets;
      // if forMatched is true, get every matched parent asset that contains the relevant sectionpath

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
          walkTree(0, tokenizededPath, root, xpath, value, new ArrayList<Integer>(), affectedAsset);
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
   * Method that walks down a fieldtree node, changing the matching field, or adding a new section
   * by calling asset's addField method when no matching field exists. Returns true if a field was
   * added or changed.
   */
  private boolean walkTree(int listPos, List<String> tokenizedXpath,
      FieldTreeNode node, String xpath, String value, List<Integer> indices, Asset asset) {

    // first, check if field needs to be added to current node
    List<FieldTreeNode> children = node.getChildren();
    Field currField = node.getField();
    boolean addedOrChanged = false;
    int newPos = listPos + 1;

    // current value of node index, which should be added to the node index lists
    indices.add(node.getCurrentIndex());

    // A node whose field has exactly the target xpath is changed, and its subtree is not searched.
    if (currField != null && currField.getTtvXPath().equals(xpath)) {
      currField.setValue(value);
      addedOrChanged = true;
    }
    // else, check if children nodes exist that match the xpath. If they do exist, recursively try
    // to change the field start at each child node
    else {
      if (children != null && children.size() > 0) {
        if (newPos < tokenizedXpath.size()) {
          for (FieldTreeNode child : children) {
            // Fetched again for each child, because the attribute branch may strip the "@".
            String tokenXpath = tokenizedXpath.get(newPos);

            // strip @ from attribute nodes
            if (child.isAttribute() && tokenXpath.startsWith("@")) {
              tokenXpath = tokenXpath.substring(1);
            }
            if (tokenXpath.equals(child.getName())) {
              if (walkTree(newPos, tokenizedXpath, child, xpath, value, indices, asset)) {
                addedOrChanged = true;
              }
            }
          }
        }
      }
    }
    // if a field has not already been added / changed, call the asset's add field method, then set
    // added to true
    if (!addedOrChanged) {
      List<Integer> newIndices = cloneIndices(indices);

      int stopPos = tokenizedXpath.size();
      // if the path has an attribute, decrease number of nodes to create (attribute always last)
      if (tokenizedXpath.get(tokenizedXpath.size() - 1).startsWith("@")) {
        stopPos--;
      }
      // add one to list for every node that exists after current
      for (int i = newPos; i < stopPos; i++) {
        newIndices.add(1);
      }

      // if field needs to be added, build the field path and value to pass to parent asset
      Field field = buildField(newIndices, xpath, value);
      asset.addField(field);
      // update matched items with newly added field
      evalResults.updateMatchedItems(field, tokenizedXpath);
      // after field has been added, set added so another field won't be added
      addedOrChanged = true;
    }
    // Removes this node's index, leaving the shared list as the caller passed it.
    indices.remove(indices.size() - 1);
    return addedOrChanged;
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
