/*
 * Finds the fields of a title's asset tree that sit at a given xpath for a section type (a
 * slash-joined asset type path), either across all assets of that type or only what an evaluation
 * matched. findFieldsIncludeBlank tokenizes the xpath and walks field trees node by node along
 * those tokens. Wherever the path ends before reaching a field, it adds a new blank Field that
 * carries the xpath and the index path the field would occupy. findFields only collects existing
 * fields, taken from the data-type mapping, matched field trees, matched assets or the whole
 * title. The remaining helpers group fields by asset, detach assets from their parents, and
 * compare section types with any "/FILE" suffix ignored.
 */
package com.sysavio.marvin.actions;

import com.sysavio.marvin.engine.EvaluatorResults;
import com.sysavio.marvin.engine.MatchedItem;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.FieldTree;
import com.sysavio.metadatamanager.model.FieldTreeNode;
import com.sysavio.metadatamanager.model.Relation;
import com.sysavio.metadatamanager.util.DataTypeMappingReader;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public class AssetFieldHelper {

    /**
     * Suffix that marks a file-level section type. Such types skip the matched-asset branches and
     * search the whole title, and isSameSectionType cuts the suffix off before comparing.
     */
    private static final String FILE_XPATH = "/FILE";

    /**
     * The class has only static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private AssetFieldHelper() {
    }

    /**
     * In matched mode with a non-empty root xpath, the search runs over the matched field trees.
     * Otherwise it runs over matched assets or over all assets of the section type. rootxpath is
     * read only when forMatched is true.
     */
    public static List<Field> findFieldsIncludeBlank(String sectionType, String rootxpath,
                                                     String xpath, boolean forMatched,
                                                     EvaluatorResults evalResults, Title title) {
        List<Field> fields;
        List<String> tokenizededPath = tokenizeXpath(xpath);
        if (forMatched && !rootxpath.isEmpty()) {
            fields = findAllFieldsIncludeBlankWhenRootPathNotEmpty(sectionType, rootxpath, xpath, evalResults, tokenizededPath);
        } else {
            fields = findAllFieldsIncludeBlankWhenRootPathIsEmpty(sectionType, xpath, forMatched, evalResults, title, tokenizededPath);
        }


        // When the evaluation matched assets of this section type, fields are kept only if their
        // parent asset is one of them; this applies to new blank fields too. With no matched
        // assets, every found field is returned.
        List<Asset> matchedAssets = evalResults.getMatchedAssets(sectionType);
        if (!CollectionUtils.isEmpty(matchedAssets)) {
            return fields.stream().filter(f -> matchedAssets.contains(f.getParentAsset())).collect(Collectors.toList());
        }
        return fields;
    }




    public static List<String> tokenizeXpath(String xpath) {
        List<String> tokens = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(xpath, "/", false);
        while (tokenizer.hasMoreTokens()) {
            String str = tokenizer.nextToken();
            tokens.add(StringUtils.removeStart(str, "tns:"));
        }
        return tokens;
    }

    /**
     * Detaches each asset by deleting every relation of its parent that targets it; the parent is
     * found through the asset's root. Removal goes through the iterator so the relation list can
     * shrink during the loop.
     */
    public static void removeAssets(List<Asset> assetsToRemove) {
        for (Asset assetToRemove : assetsToRemove) {
        	Asset parent = assetToRemove.getRoot().getAssetsParent(assetToRemove);

        	for (Iterator<Relation> iterator=parent.getRelations().iterator(); iterator.hasNext(); ) {
                Relation r = iterator.next();
                if (r.getTargetAsset().equals(assetToRemove)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Collects only existing fields and never creates blank ones. The checks below run in order,
     * and the first one that applies decides where the fields come from.
     */
    public static List<Field> findFields(String assetType, String rootxpath, String xpath, Boolean forMatched, EvaluatorResults evalResults, Title title, boolean addChildren) {
    	List<Asset> matchedAssets = evalResults.getMatchedAssets(assetType);
        List<Field> fields = new ArrayList<>();

        // When the root xpath maps to a data type, the evaluation already holds the matched fields
        // for this xpath, and they are returned as they are.
        if( Boolean.TRUE.equals(forMatched) && !rootxpath.isEmpty() && DataTypeMappingReader.getInstance().determineDataType(rootxpath) != null) {
        	return evalResults.getMatchedFields(assetType, xpath);
        }

        List<MatchedItem> matchedFieldTrees = evalResults.getMatchedItems();
        if(Boolean.TRUE.equals(forMatched) && !rootxpath.isEmpty() && matchedFieldTrees != null) {
            // match fields on matched field tree.
            for (MatchedItem mi : matchedFieldTrees) {
                FieldTree fieldTree = mi.getFieldTree();
                List<FieldTreeNode> ftn = fieldTree.toList();
                // Only trees rooted at the root xpath are searched. Inside the condition below, &&
                // binds before ||, so addChildren only widens the test to descendants. The
                // trailing "/" keeps "/A/Name" from taking "/A/NameSort". The full type path of
                // the field's asset must also equal assetType.
                if (fieldTree.getRootElement().getName().equals(rootxpath)) {
                    for (FieldTreeNode node : ftn) {
                        Field field = node.getField();
                        if (field != null) {
                            String fieldAssetType = getFullAssetType(field.getParentAsset());
                            if ((field.getTtvXPath().equals(xpath) || addChildren && field.getTtvXPath().startsWith(xpath + "/")) && fieldAssetType.equals(assetType)) {

                                fields.add(field);
                            }
                        }
                    }
                }
            }
        } else if(Boolean.TRUE.equals(forMatched) && matchedAssets != null && !matchedAssets.isEmpty() && !assetType.endsWith(FILE_XPATH)) {
            // match fields on matched assets.
            for (Asset asset : matchedAssets) {
                // Takes every field at the xpath or below it, descendants included.
                fields.addAll(getFieldsForXpath(asset, xpath));
            }
        } else {
            // match any asset based on the asset type.
            fields = title.getAsset().getAllFieldsForXpath(Arrays.asList(assetType.split("/")), xpath);
        }
 
        return fields;
    }

    /**
     * Keeps the fields that belong to the asset, in input order, using isFieldBelongToAsset. Null
     * or empty input gives an empty list.
     */
    public static List<Field> getAssetFields(Asset asset, List<Field> fields) {
        List<Field> assetFields = new ArrayList<>();
        if(CollectionUtils.isEmpty(fields)) {
            return assetFields;
        }

        for(Field field : fields) {
           if(isFieldBelongToAsset(field, asset)) {
               assetFields.add(field);
           }
        }

        return assetFields;
    }

    /**
     * A field belongs to the asset when its parent asset is the asset itself, any "File" asset
     * that getAllAssetsOfType returns for it, or the asset's parent in its root's tree.
     */
    private static boolean isFieldBelongToAsset(Field field, Asset asset) {
        Asset fieldAsset = field.getParentAsset();
        if(asset.equals(fieldAsset)) {
            return true;
        }

        List<Asset> fileAssets = asset.getAllAssetsOfType("File");
        Asset parentAsset = asset.getRoot().getAssetsParent(asset);
        return (fileAssets != null && fileAssets.contains(fieldAsset)) || (parentAsset != null && parentAsset.equals(fieldAsset));
    }

    /**
     * Looks only at the asset's own field list, not at fields of related assets.
     */
    public static List<Field> getFieldsForXpath(Asset asset, String xpath) {
        List<Field> list = new ArrayList<>();

        for(Field f : asset.getFields()) {
            // Whole path segments only: "/Fields/Name" takes "/Fields/Name/x" but not "/Fields/NameSort".
            if((f.getTtvXPath() + "/").startsWith(xpath + "/")) {
                list.add(f);
            }
        }

        return list;
    }

    /**
     * Builds the slash-joined type path from the root down to the asset. For example, a root
     * "Title" related to "Season", related to this "Episode", gives "Title/Season/Episode". With
     * no root, the result is the asset's own type; if the search never reaches the asset from its
     * root, the result is "".
     */
    private static String getFullAssetType(Asset asset) {
        List<String> assetTypes = new ArrayList<>();

        if (asset.getRoot() == null)
            return asset.getAssetType();
        // The search appends types from the asset upward, giving ["Episode", "Season", "Title"],
        // so the list is read back to front below.
        getFullAsseetType(assetTypes, asset, asset.getRoot() );

        StringBuilder sb = new StringBuilder();
        if (assetTypes.isEmpty())
            return "";
        sb.append( assetTypes.get(assetTypes.size()-1) );  // last one first
        for(int i=assetTypes.size()-2; i>=0; i--) {
            sb.append("/");
            sb.append(assetTypes.get(i));
        }
        return sb.toString();
    }

    // Depth First Search Algorithm
    private static boolean getFullAsseetType(List<String> assetTypes, Asset targetAsset, Asset currAsset) {

        // Returns true when targetAsset can be reached through currAsset's relations. The current
        // type is appended only after its subtree reports success, so on the way back each
        // ancestor adds itself after its descendants, and the root comes last.
        boolean found = false;

        for (Relation r : currAsset.getRelations()) {

            Asset currTarget = r.getTargetAsset();
            // A direct relation to the target ends the scan of this asset's relations. A deeper
            // match found through another relation lets the loop go on.
            if (currTarget.equals(targetAsset)) {
                assetTypes.add(r.getTargetAsset().getAssetType());
                found = true;
                break;
            }  else {

                if (getFullAsseetType(assetTypes, targetAsset, currTarget))
                    found = true;
            }
        }

        if (found) {
            assetTypes.add(currAsset.getAssetType());
            return true;
        }
        return false;
    }
    /**
     * When the root and target xpaths are the same, the evaluation's matched fields answer
     * directly. Without matched items there is nothing to walk, and the list stays empty.
     */
    private static List<Field> findAllFieldsIncludeBlankWhenRootPathNotEmpty(String sectionType,
                                                                             String rootxpath, String xpath,
                                                                             EvaluatorResults evalResults, List<String> tokenizededPath) {
        List<Field> fields = new ArrayList<>();
        if(rootxpath.equals(xpath)) {
            return evalResults.getMatchedFields(sectionType, xpath);
        }

        List<MatchedItem> matchedFieldTrees = evalResults.getMatchedItems();

        if(CollectionUtils.isEmpty(matchedFieldTrees)) {
            return fields;
        }

        for (MatchedItem matchedItem : matchedFieldTrees) {
            handleMatchedItem(matchedItem, sectionType, rootxpath, xpath, fields, evalResults, tokenizededPath);
        }

        return fields;
    }

    /**
     * In matched mode, the candidate assets are the evaluation's matched assets for non-file
     * section types. Otherwise they are every asset in the title along the section type's lineage.
     */
    private static List<Field> findAllFieldsIncludeBlankWhenRootPathIsEmpty(String sectionType,
                                                                            String xpath, boolean forMatched,
                                                                            EvaluatorResults evalResults, Title title, List<String> tokenizededPath) {
        List<Field> fields = new ArrayList<>();
        List<Asset> affectedAssets;
        if (forMatched && !sectionType.endsWith(FILE_XPATH)) {
            affectedAssets = new ArrayList<>();
            for (Asset a : evalResults.getMatchedAssets(sectionType)) {
                affectedAssets.add(a);
            }
        } else {
            affectedAssets = title.getAsset().getAllAssetsWithLineage(Arrays.asList(sectionType.split("/")));
        }

        for (Asset affectedAsset : affectedAssets) {
            FieldTreeNode root = affectedAsset.getFieldTree().getRootElement();
            // The xpath must have at least one segment. Only trees whose root carries the first
            // segment are walked, starting at position 0 with an empty index stack.
            if (root.getName().equals(tokenizededPath.get(0))) {
                walkTree(0, tokenizededPath, root, xpath, evalResults, new ArrayList<>(), affectedAsset, fields);
            }
        }

        return fields;
    }

    /**
     * Walks one matched tree, but only when its root name equals rootxpath and its asset path
     * equals sectionType. The asset comes from the first field found in the tree. The walk starts
     * at the root's first child, which must match the second xpath segment.
     */
    private static void handleMatchedItem(MatchedItem matchedItem, String sectionType, String rootxpath, String xpath,
                                   List<Field> fields, EvaluatorResults evalResults, List<String> tokenizededPath) {
        String assetType = matchedItem.getAssetPath();
        FieldTreeNode root = matchedItem.getFieldTree().getRootElement();

        if (root.getName().equals(rootxpath) && assetType.equals(sectionType)) {
            Asset asset = getMatchedItemAsset(root);
            // position 0 is the root node.  position 1 is the first child.
            FieldTreeNode startingNode = root.getChildren().get(0);
            List<Integer> indices = new ArrayList<>();
            indices.add(1); // this is for the root element.
            // Add a check to find the start position to begin matching.
            if (asset != null && startingNode.getName().equals(tokenizededPath.get(1))) {
                walkTree(1, tokenizededPath, startingNode, xpath, evalResults, indices, asset, fields);
            }
        }
    }


    /**
     *
     * @param tokenizedXpath
     * @param node
     * @param evalResults
     * @param indices The set of indices to append onto any newly added field
     * @return true if field was added or changed, false if nothing added
     */
    private static boolean walkTree(int listPos, List<String> tokenizedXpath,
                                    FieldTreeNode node, String xpath, EvaluatorResults evalResults,
                                    List<Integer> indices, Asset asset, List<Field> fields) {

        // Each call pushes the node's current index onto the shared indices list and pops it
        // before returning. This way indices always holds the index path from the start node to
        // the node being visited.
        List<FieldTreeNode> children = node.getChildren();
        Field currField = node.getField();
        boolean addedOrChanged = false;

        int newPos = listPos + 1; // position of the current token to be testing.

        indices.add(node.getCurrentIndex());

        // A field exactly at the target xpath ends this branch. Otherwise each child named like
        // the next segment is walked, so repeated siblings with the same name each yield their own
        // field.
        if (currField != null && currField.getTtvXPath().equals(xpath)) {
            fields.add(currField);
            addedOrChanged = true;
        } else {
            // traverse down the tree
            if (!CollectionUtils.isEmpty(children)) {
                if (newPos < tokenizedXpath.size()) {
                    for (FieldTreeNode child: children) {
                        String tokenXpath = tokenizedXpath.get(newPos);
                        // Attribute children are stored without "@", so the token's "@" is dropped
                        // before comparing.
                        if (child.isAttribute()) {
                            if (tokenXpath.startsWith("@")) {
                                tokenXpath = tokenXpath.substring(1);
                            }
                        }
                        if (tokenXpath.equals(child.getName())) {
                            if (walkTree(newPos, tokenizedXpath, child, xpath, evalResults, indices, asset, fields)) {
                                addedOrChanged = true;
                            }
                        }
                    }
                }
            }
        }
        // Nothing at or below this node reached the xpath, so a blank field with value "" is
        // created under the current asset. A successful child sets the flag for its parent, so a
        // blank field is added only at the deepest node on the path that matched.
        if (!addedOrChanged) {
            // add a new field to the tree
            List<Integer> newIndices = cloneIndices(indices);
            int stopPos = tokenizedXpath.size();
            // the purpose of the following check is to account for 
            // xpaths to to an attribute where they would not get added
            // if they were already in the master file to begin with.
            // any misses would have to be a attribute that ends there.
            if(tokenizedXpath.get(tokenizedXpath.size()-1).startsWith("@")) {
                stopPos--;
            }
            // Indices for the missing levels default to 1, one for each remaining segment except a
            // trailing attribute, which has no index level. For example, with tokens [Title,
            // Names, Name, @lang], a walk that stops at Names has indices [1, 2]. There newPos is
            // 2 and stopPos is 3, so the blank field gets [1, 2, 1].
            for(int i=newPos; i<stopPos; i++) {
                newIndices.add(1);
            }
            Field field = new Field(xpath, "");
            field.setIndices(newIndices);
            field.setParentAsset(asset);
            fields.add(field);
            addedOrChanged = true;
        }
        indices.remove(indices.size() - 1);

        return addedOrChanged;
    }

    /**
     * Searches depth-first, with children in order. It returns the parent asset of the first field
     * it meets, or null when the tree has no fields.
     */
    private static Asset getMatchedItemAsset(FieldTreeNode node) {
        if (node.getField() != null) {
            return node.getField().getParentAsset();
        } else if (node.getChildren() != null) {
            for (FieldTreeNode child: node.getChildren()) {
                Asset childResult = getMatchedItemAsset(child);
                if (childResult != null) {
                    return childResult;
                }
            }
        }
        return null;
    }

    /**
     * The copy keeps a new field's indices fixed while walkTree keeps pushing and popping the
     * shared list.
     */
    private static List<Integer> cloneIndices(List<Integer> indices) {
        return new ArrayList<>(indices);
    }

    /**
     * Compares section types with everything from the first "/FILE" on dropped. So
     * "Title/Season/FILE" and "Title/Season" count as the same, and a type without the suffix is
     * compared whole.
     */
    public static boolean isSameSectionType(String sectionType, String sectionTypeRhs) {
        String sectionTypeStr = StringUtils.substringBefore(sectionType, FILE_XPATH);
        String sectionTypeRhsStr = StringUtils.substringBefore(sectionTypeRhs, FILE_XPATH);
        return sectionTypeStr.equals(sectionTypeRhsStr);
    }

}
