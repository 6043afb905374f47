/*
 * Holds the normalization rule actions that a rule engine finds through the ActionAnnotations
 * markers. Each action edits the metadata tree of a title: it changes field values, adds or
 * removes fields and assets, copies values between sections, or rewrites slash-separated category
 * paths tier by tier. Most actions first pick their target fields through findFields. That method
 * chooses between the evaluator's matched fields, the matched field trees, the matched assets, or
 * the whole title's asset lineage, depending on forMatched and rootxpath. The class keeps no
 * instance state, so actions do not depend on call order. The exception is copyOverride, which
 * clears the target before it writes.
 */
package com.sysavio.marvin.actions;

import com.ericsson.cms.criteria.FieldType;
import com.sysavio.content.contentclass.service.ICustomFieldManager;
import com.sysavio.marvin.engine.EvaluatorException;
import com.sysavio.marvin.engine.EvaluatorResults;
import com.sysavio.marvin.engine.MatchedItem;
import com.sysavio.marvin.engine.TitleExt;
import com.sysavio.marvin.metadata.ActionAnnotations;
import com.sysavio.marvin.udt.DataTypes;
import com.sysavio.metadatamanager.AssetCopyException;
import com.sysavio.metadatamanager.customfield.model.CustomField;
import com.sysavio.metadatamanager.customfield.model.CustomFieldGroup;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.FieldTree;
import com.sysavio.metadatamanager.model.FieldTreeNode;
import com.sysavio.metadatamanager.model.Group;
import com.sysavio.metadatamanager.model.IField;
import com.sysavio.metadatamanager.model.Item;
import com.sysavio.metadatamanager.model.Relation;
import com.sysavio.metadatamanager.search.SearchSchemaHelper;
import com.sysavio.metadatamanager.search.XpathNodeCardinality;
import com.sysavio.metadatamanager.specimpl.ttv.TTVSpecHandler;
import com.sysavio.metadatamanager.util.DataTypeMappingReader;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

@ActionAnnotations(name = "NORMALIZATION")
public class NormalizationActions extends Action {
	
   /**
    * Used only where an EvaluatorException or override failure is logged before it is rethrown as
    * an unchecked RuntimeException.
    */
   private static final Logger logger = Logger.getLogger(NormalizationActions.class);
  
   /**
    * Separates the tiers of a category path such as "Movies/Action/Hero". It is used both to split
    * paths, through StringTokenizer, and to join them again.
    */
   private static final String CATEGORY_SEPERATOR = "/";
   /**
    * Passed as the xpathFilter of the category actions below, so those actions are only offered
    * for category text fields.
    */
   private static final String CATEGORY_XPATH = "/Fields/Categories/Category/Text";
   
   
   /**
    * Adds one new empty asset under every parent of the given section. sectionType is split at its
    * last slash, so "SERIES/SEASON/EPISODE" gives the parent lineage "SERIES/SEASON" and the new
    * type "EPISODE". sectionType must contain a slash, because with none lastIndexOf gives -1 and
    * substring(0, -1) throws. With forMatched set, only the matched parents get a child; otherwise
    * every asset on that lineage in the title does.
    */
   @ActionAnnotations.Action(
		name="normalizationAddAssetLabel",
		params={"sectionType", "forMatched","matchedItems", "titleExt"},
		allowMatchedRootNodes=false,
		assetTypesDisallowed={"PACKAGE", "PACKAGE/TITLE.*", "SERIES.*", ".*FILE"},
		xpathFilter="")
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.COMPLEX, valueType=DataTypes.COMPLEX)

   	public void addAsset(String sectionType, boolean forMatched, EvaluatorResults evalResults, TitleExt titleExt) { 
	   int lastSlash = sectionType.lastIndexOf("/");
	   String parentAssetType = sectionType.substring(0, lastSlash);
	   String assetType = sectionType.substring(lastSlash + 1, sectionType.length());
	   List<Asset> parentAssets;
	   if(forMatched) {
		   parentAssets = new ArrayList<Asset>();
		   // Builds a fresh list from the matched parents, so the loop below walks its own list
		   // and not the evaluator's.
		   for(Asset asset : evalResults.getMatchedAssets(parentAssetType)) {
			   parentAssets.add(asset);
		   }
	   } else {
		   // Splits the parent lineage into names, so "SERIES/SEASON" becomes ["SERIES",
		   // "SEASON"], and collects every asset reached along that chain from the title root.
		   parentAssets = titleExt.getTitle().getAsset().getAllAssetsWithLineage(Arrays.asList(parentAssetType.split("/")));
	   }
	   for(Asset parent : parentAssets) {
		   // Builds a new instance for each parent, so no two parents share one child object.
		   Asset newAsset = getAsset(sectionType, assetType);
		   parent.addChild(newAsset);
		   // Records the created asset in the evaluator results as well as attaching it to the
		   // tree.
		   evalResults.addNewAsset(newAsset);
	   }
   }
   
   /**
    * Makes an empty Group or Item whose enum type name equals assetType exactly, then sets its
    * path to the full section path. Item types are checked second, so if a name exists in both
    * enums the Item wins. assetType must be one of those enum names; otherwise result stays null
    * and the setPath call fails.
    */
   private Asset getAsset(String assetPath, String assetType) {
		Object result = null;
		for(Group.GroupType groupType : Group.GroupType.values()) {
			if(groupType.name().equals(assetType)) {
				Group group = new Group();
				group.setType(groupType);
				result = group;
			}
		}
		for(Item.ItemType itemType : Item.ItemType.values()) {
			if(itemType.name().equals(assetType)) {
				Item item = new Item();
				item.setType(itemType);
				result = item;
			}
		}
		((Asset)result).setPath(assetPath);
		return (Asset)result;
	}      
   
   /**
    * Sets the addressed field to the given value. The work is done by a NormalizationChangeAction
    * built for this single call.
    */
   @ActionAnnotations.Action(
		name="normalizationChangeLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value","matchedItems", "title"},
		useSuggestedValues=true)
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE}, valueType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE})

   	public void change(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
	   NormalizationChangeAction changer = new NormalizationChangeAction(sectionType, rootxpath, xpath, forMatched, value, evalResults, title);
	   changer.change();
   }   
   
   /**
    * Adds a new field with the given value at the addressed xpath, by way of a
    * NormalizationAddFieldAction built for this call.
    */
   @ActionAnnotations.Action(
		name="normalizationAddFieldLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value","matchedItems", "title"},
		useSuggestedValues=true,
		allowMatchedRootNodes=false)
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE}, valueType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE})

   	public void addField(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
	   NormalizationAddFieldAction adder = new NormalizationAddFieldAction(sectionType, rootxpath, xpath, forMatched, value, evalResults, title);
	   adder.add();
   }   
   
   
   /**
    * For each selected field, adds a second field at the same xpath whose value is the prefix
    * followed by the original text. The original field is left unchanged, so "Movie" with value
    * "HD " keeps "Movie" and gains "HD Movie". The adder always receives a null rootxpath and
    * forMatched false, whatever the caller passed.
    */
   @ActionAnnotations.Action(
	   name="normalizationDuplicatePrefixLabel",
	   params={"sectionType", "rootxpath", "xpath" , "forMatched", "value","matchedItems", "title"},
	   useSuggestedValues=false,
	   matchedOnly=true)
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
	
	public void duplicatePrefix(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
		// addChildren is false, so a complex field contributes only the nodes at exactly this
		// xpath.
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			NormalizationAddFieldAction adder = new NormalizationAddFieldAction(sectionType, null, xpath, false, value + field.getValue(), evalResults, title);
			adder.add();	   
		}	   
	}
   
   /**
    * Works like duplicatePrefix, but the text goes after the value: "Movie" with " HD" adds a
    * sibling "Movie HD".
    */
   @ActionAnnotations.Action(
		   name="normalizationDuplicateAppendLabel",
		   params={"sectionType", "rootxpath", "xpath" , "forMatched", "value","matchedItems", "title"},
		   useSuggestedValues=false,
		   matchedOnly=true)
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
   	public void duplicateAppend(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			NormalizationAddFieldAction adder = new NormalizationAddFieldAction(sectionType, null, xpath, false, field.getValue() + value, evalResults, title);
			adder.add();	   
		}	   
   }
	
   /**
    * Adds a copy of each selected field in which every literal occurrence of the find text is
    * replaced. For example, "a-b-c" with find "-" and replace " " adds "a b c" beside the
    * original. No regular expressions are used here.
    */
   @ActionAnnotations.Action(
		   name="normalizationDuplicateReplaceLabel",
		   params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "value2", "matchedItems", "title"},
		   parmLabels={"", "", "", "", "find", "replace" ,"", "" },
		   useSuggestedValues=false,
		   matchedOnly=true)
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
	   
	public void duplicateReplace(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, String value2, EvaluatorResults evalResults, Title title) {
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			NormalizationAddFieldAction adder = new NormalizationAddFieldAction(sectionType, null, xpath, false, field.getValue().replace(value, value2), evalResults, title);
			adder.add();	   
		}	   
	}
   
   /**
    * Only the first source field is read, and its text is written to the right-hand section
    * through the change action. When the source selection is empty, the target is left untouched.
    */
   @ActionAnnotations.Action(
		name="normalizationCopyLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs" , "forMatchedRhs","matchedItems", "title"},
		useSuggestedValues=true)
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE}, valueType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE})


   	public void copy(String sectionType, String rootxpath, String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs, String xpathRhs , Boolean forMatchedRhs, EvaluatorResults evalResults, Title title) { 
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   if(fields.size() > 0) {
		   String value = fields.get(0).getValue();	  	   
		   NormalizationChangeAction changer = new NormalizationChangeAction(sectionTypeRhs, rootxpathRhs, xpathRhs , forMatchedRhs, value, evalResults, title);
		   changer.change();
	   }
   }   
   
	/**
	 * Appends the first source field's text to every field on the right-hand side. Source "X" with
	 * targets "A" and "B" gives "AX" and "BX". Values are written as plain strings through
	 * setValue, and nothing changes when the source is empty.
	 */
	@ActionAnnotations.Action(
		name="normalizationAppendFieldLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs" , "forMatchedRhs","matchedItems", "title"},
		useSuggestedValues=true)
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE}, valueType={DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING})
	   
	public void appendField(String sectionType, String rootxpath, String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs, String xpathRhs , Boolean forMatchedRhs, EvaluatorResults evalResults, Title title) {
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		if(fields.size() > 0) {
			String value = fields.get(0).getValue();
			List<Field> fieldsRhs = findFields(sectionTypeRhs, rootxpathRhs, xpathRhs , forMatchedRhs, evalResults, title, false);
			for(Field field : fieldsRhs) {
				field.setValue(field.getValue() + value);
			}
		}
	}   

	/**
	 * Mirror of appendField: the first source value goes in front, so source "X" turns target "A"
	 * into "XA".
	 */
	@ActionAnnotations.Action(
		name="normalizationPrefixFieldLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs" , "forMatchedRhs","matchedItems", "title"},
		useSuggestedValues=true)
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE}, valueType={DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING})
	   
	public void prefixField(String sectionType, String rootxpath, String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs, String xpathRhs , Boolean forMatchedRhs, EvaluatorResults evalResults, Title title) {
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		if(fields.size() > 0) {
			String value = fields.get(0).getValue();
			List<Field> fieldsRhs = findFields(sectionTypeRhs, rootxpathRhs, xpathRhs , forMatchedRhs, evalResults, title, false);
			for(Field field : fieldsRhs) {
				field.setValue(value + field.getValue());
			}
		}
	}
   
   
   /**
    * Copies a value from outside the package, meaning the series when forMatched is set, onto the
    * title. With forMatched set, the source fields are looked up in titleExt.getSeries().
    * Otherwise titleExt resolves them by field type, section and xpath, and an EvaluatorException
    * is logged and rethrown unchecked. Only the first source value is written, through the change
    * action on the title.
    */
   @ActionAnnotations.Action(
		name="normalizationCopyNonPackageLabel",
		params={"fieldType", "sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", "forMatchedRhs","matchedItems", "titleExt"},
		useSuggestedValues=true,
		fieldTypesAllowed={FieldType.ASSET, FieldType.LICENSE, FieldType.ENHANCEMENT},
		assetTypesAllowed={"SERIES.*"},
		assetTypesDisallowed={})
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE}, valueType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE})

   	public void copyNonPackage(FieldType fieldType, String sectionType, String rootxpath, String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs, String xpathRhs, Boolean forMatchedRhs, EvaluatorResults evalResults, TitleExt titleExt) { 
		List<? extends IField> fields;
		if(forMatched) {
			fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, titleExt.getSeries(), false);
		} else {
			try {
				fields = titleExt.getFields(fieldType, sectionType, xpath);
			} catch (EvaluatorException e) {
				logger.error(e);
				throw new RuntimeException(e);
			} 
		}
		if(fields.size() > 0) {
			String value = fields.get(0).getValue();	  	   
			NormalizationChangeAction changer = new NormalizationChangeAction(sectionTypeRhs, rootxpathRhs, xpathRhs , forMatchedRhs, value, evalResults, titleExt.getTitle());
			changer.change();
		}
	}   
   
   
   /**
    * Replaces the right-hand content with the source content, including multi-valued and complex
    * fields. An ENHANCEMENT source is skipped entirely when the title has no ref id. The target is
    * cleared from its first repeating node down, or from the exact custom field node, before
    * anything is written. Because of this order, an empty source still leaves the target removed.
    * The cardinality and pivot found here tell the override helper where repetition starts in the
    * target path.
    */
   @ActionAnnotations.Action(
		name="normalizationOverrideLabel",
		params={"fieldType", "sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", "forMatchedRhs", "matchedItems", "titleExt"},
		useSuggestedValues=true,
		fieldTypesAllowed={FieldType.ASSET, FieldType.LICENSE, FieldType.ENHANCEMENT},
		assetTypesAllowed={},
		assetTypesDisallowed={},
		allowAssets=false)
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.COMPLEX, DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE}, valueType={DataTypes.COMPLEX, DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE})

   	public void copyOverride(FieldType fieldType, String sectionType, String rootxpath, String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs, String xpathRhs, Boolean forMatchedRhs, EvaluatorResults evalResults, TitleExt titleExt) { 
   		if(fieldType.equals(FieldType.ENHANCEMENT)) {
   			if(!titleExt.hasRefId()) {
   				return;
   			}
   		}
   		
   		List<? extends IField> fields;
   		if(forMatched) {
			// addChildren is true, so a complex source field brings its subfields along for the
			// helper to rebuild.
			fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, titleExt.getTitle(), true);
		} else {
			try {
				fields = titleExt.getFields(fieldType, sectionType, xpath);
			} catch (EvaluatorException e) {
				logger.error(e);
				throw new RuntimeException(e);
			} 
		}
   	
   		// The schema cardinality list is indexed so that the first entries line up with the
   		// segments of sectionTypeRhs and the xpath nodes follow after them.
   		List<XpathNodeCardinality> xpathCardinality = getXpathCardinality(sectionTypeRhs, xpathRhs);
   		int cardinality = 1;
   		int pivotPoint = -1;

   		//find the first multiple-occurring node below sectionTypeRhs
   		int xpathNodeStartPoint = sectionTypeRhs.split("/").length;
   		// A "NEW/" prefix adds a segment that has no schema node, so the start is pulled back by
   		// one. "NEW/TITLE/FEATURE" and "TITLE/FEATURE" both start at index 2.
   		if(sectionTypeRhs.startsWith("NEW/")) {
   			xpathNodeStartPoint--;
   		} 


   		StringBuffer xpathToRemoveSb = new StringBuffer();
   		// Walks the target xpath nodes and joins their names until the first node that may repeat.
   		// Nodes Fields(1), Ratings(1), Rating(5) give "/Fields/Ratings/Rating", cardinality 5 and
   		// pivot 2. If no node repeats, the whole path is built, with cardinality 1 and pivot -1.
   		for(int i=xpathNodeStartPoint; i<xpathCardinality.size(); i++) {
   			XpathNodeCardinality node = xpathCardinality.get(i);
   			xpathToRemoveSb.append("/");
   			xpathToRemoveSb.append(node.getNodeName());
   			if(node.getCardinality() > 1) {
   				cardinality = node.getCardinality();
   				pivotPoint = i-xpathNodeStartPoint;
   				break;
   			}
   		}
   		String xpathToRemove = xpathToRemoveSb.toString();
   		// A custom field path keeps its [@name=...] predicate this way, so only that named custom
   		// field is removed rather than every CustomField node.
   		if(xpathRhs.startsWith("/Fields/CustomFields/CustomField[@name=")) {
   			xpathToRemove = xpathRhs;
   		}
   		remove(sectionTypeRhs, rootxpathRhs, xpathToRemove, forMatchedRhs, evalResults, titleExt.getTitle());

   		if(fields.size() > 0) {
   			// Runs only when there is something to write. Any failure in the helper is logged and
   			// rethrown as a RuntimeException.
   			NormalizationOverrideHelper overrideHelper = new NormalizationOverrideHelper();
   			try {
   				overrideHelper.override(fieldType, fields, sectionTypeRhs, rootxpathRhs, xpathRhs , forMatchedRhs, evalResults, titleExt, cardinality, pivotPoint, xpath);
   			} catch(Exception e) {
   				logger.error(e);
   				throw new RuntimeException(e);
   			}
   		}
   	}   
   	
   	
   	/**
   	 * Returns the schema's per-node cardinality for a section and xpath. For a custom field path
   	 * it also forces the CustomField node down to 1 when the custom-field configuration says that
   	 * field is not multi-value. Callers such as copyOverride then treat it as a single occurrence.
   	 */
   	public static List<XpathNodeCardinality> getXpathCardinality(String sectionType, String xpath) {
   	    
   		SearchSchemaHelper schemaHelper = new SearchSchemaHelper();
   		List<XpathNodeCardinality> nodes = schemaHelper.getXpathCardinality(sectionType, xpath);
   	    
   		if(xpath.startsWith("/Fields/CustomFields/CustomField[@name=")) {
   			if(!customFieldIsMultiValue(sectionType, xpath)) {
   				for(XpathNodeCardinality node : nodes) {
   					if(node.getNodeName().equals("CustomField")) {
   						node.setCardinality(1);
   						break;
   					}
   				}
   			}
   		}   	    
   	    
   	    return nodes;
   	}
   	
   	@SuppressWarnings("unchecked")
   	private static boolean customFieldIsMultiValue(String assetType, String xpath) {
   	    
   		String customFieldName = xpath.substring(xpath.indexOf("=") + 1, xpath.indexOf("]"));
   		if (assetType.startsWith("NEW/")) {
   			assetType = assetType.substring(4);
   		} 
   		// The manager is looked up on every call under this fixed name; no instance is kept
   		// between calls.
   		ICustomFieldManager custManager = InjectionUtil.injectInstance("cms/CustomFieldManagerService/local", ICustomFieldManager.class);
   		List<CustomFieldGroup> customFieldGroups = custManager.getAllGroups();
   		for (CustomFieldGroup group : customFieldGroups) {
   			if (group.getAssetPath().equals(assetType)) {
   				for (CustomField field : group.getCustomFieldList()) {
   					if (field.getName().equals(customFieldName) && field.getMultiValue() != null) {
   						if (field.getMultiValue().equalsIgnoreCase("Y")) {
   							return true;
   						} else {
   							return false;
   						}
   					}
   				}
   			}
   		}
   		return false;
   	}   	
   
   /**
    * Copies the first source value as copyNonPackage does, but also carries blanks across. When
    * the source is not matched and titleExt says the field can exist there, an empty source
    * removes the target field. When the source is matched, the target is removed only if the
    * series has fields at rootxpath, children included, in the matched trees. A matched run with
    * no such fields changes nothing.
    */
   @ActionAnnotations.Action(
		name="normalizationCopyIncludeBlanksLabel",
		params={"fieldType", "sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", "forMatchedRhs","matchedItems", "titleExt"},
		useSuggestedValues=true,
		fieldTypesAllowed={FieldType.ASSET, FieldType.LICENSE, FieldType.ENHANCEMENT},
		assetTypesDisallowed={})
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE}, valueType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE})
   
   	public void copyIncludeBlanks(FieldType fieldType, String sectionType, String rootxpath, String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs, String xpathRhs , Boolean forMatchedRhs, EvaluatorResults evalResults, TitleExt titleExt) { 
	   String value = "";
	   List<? extends IField> fields;
	   if(forMatched) {
		   fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, titleExt.getTitle(), false);
	   } else {
		   try {
			   fields = titleExt.getFields(fieldType, sectionType, xpath);
		   } catch (EvaluatorException e) {
			   logger.error(e);
			   throw new RuntimeException(e);
		   } 
	   }
	   if(fields.size() > 0) {
		   value = fields.get(0).getValue();	  	   
		   NormalizationChangeAction changer = new NormalizationChangeAction(sectionTypeRhs, rootxpathRhs, xpathRhs , forMatchedRhs, value, evalResults, titleExt.getTitle());
		   changer.change();
	   }
	   else if(!forMatched && (titleExt.fieldCanBeThere(fieldType, sectionType, xpath))) {
		   remove(sectionTypeRhs, rootxpathRhs, xpathRhs , forMatchedRhs, evalResults, titleExt.getTitle());
	   }
	   else if (forMatched) {
		   // rootxpath is passed in the xpath position, so this asks whether anything under the
		   // matched root node exists, rather than the leaf xpath.
		   List<Field> childMatchedFields =  findFields(sectionType, rootxpath, rootxpath, forMatched, evalResults, titleExt.getSeries(), true);
		   if(childMatchedFields.size() > 0) {
			   remove(sectionTypeRhs, rootxpathRhs, xpathRhs , forMatchedRhs, evalResults, titleExt.getTitle());
		   }
	   }
   }       
   
   /**
    * Prefixes every title field on the right with the first value read from the series side, or
    * from titleExt by field type when not matched. An empty source leaves the targets alone.
    */
   @ActionAnnotations.Action(
		   name="normalizationPrefixFromNonPackageLabel",
		   params={"fieldType", "sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", "forMatchedRhs","matchedItems", "titleExt"},
		   useSuggestedValues=true,
		   fieldTypesAllowed={FieldType.ASSET, FieldType.LICENSE, FieldType.ENHANCEMENT},
		   assetTypesAllowed={"SERIES.*"},
		   assetTypesDisallowed={})
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE}, valueType={DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING})

	public void prefixNonPackage(FieldType fieldType, String sectionType, String rootxpath, String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs, String xpathRhs, Boolean forMatchedRhs, EvaluatorResults evalResults, TitleExt titleExt) { 
	   List<? extends IField> fields;
	   if(forMatched) {
		   fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, titleExt.getSeries(), false);
	   } else {
		   try {
			   fields = titleExt.getFields(fieldType, sectionType, xpath);
		   } catch (EvaluatorException e) {
			   logger.error(e);
			   throw new RuntimeException(e);
		   } 
	   }
	   if(fields.size() > 0) {
		   String value = fields.get(0).getValue();
		   List<Field> fieldsRhs = findFields(sectionTypeRhs, rootxpathRhs, xpathRhs , forMatchedRhs, evalResults, titleExt.getTitle(), false);
		   for(Field field : fieldsRhs) {
			   field.setValue(value + field.getValue());
		   }
	   }
   }
   
   
   /**
    * Same source rules as prefixNonPackage, but the series value is appended: source "X" turns "A"
    * into "AX".
    */
   @ActionAnnotations.Action(
		name="normalizationAppendFromNonPackageLabel",
		params={"fieldType", "sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", "forMatchedRhs","matchedItems", "titleExt"},
		useSuggestedValues=true,
		fieldTypesAllowed={FieldType.ASSET, FieldType.LICENSE, FieldType.ENHANCEMENT},
		assetTypesAllowed={"SERIES.*"},
		assetTypesDisallowed={})
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE,DataTypes.TIME,DataTypes.TIMECODE}, valueType={DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING})

	public void appendNonPackage(FieldType fieldType, String sectionType, String rootxpath, String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs, String xpathRhs, Boolean forMatchedRhs, EvaluatorResults evalResults, TitleExt titleExt) { 
	   List<? extends IField> fields;
	   if(forMatched) {
		   fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, titleExt.getSeries(), false);
	   } else {
		   try {
			   fields = titleExt.getFields(fieldType, sectionType, xpath);
		   } catch (EvaluatorException e) {
			   logger.error(e);
			   throw new RuntimeException(e);
		   } 
	   }
	   if(fields.size() > 0) {
		   String value = fields.get(0).getValue();
		   List<Field> fieldsRhs = findFields(sectionTypeRhs, rootxpathRhs, xpathRhs , forMatchedRhs, evalResults, titleExt.getTitle(), false);
		   for(Field field : fieldsRhs) {
			   field.setValue(field.getValue() + value);
		   }
	   }
   }   
   
   /**
    * Deep-copies each source asset with TTVSpecHandler and attaches the copies as children of the
    * first PACKAGE asset. The sources are either the matched assets of the section or all of them
    * in the title. The title must hold at least one PACKAGE asset, or get(0) throws. A copy
    * failure is rethrown as a RuntimeException and stops the loop, so copies already attached
    * stay.
    */
   @ActionAnnotations.Action(
		name="normalizationCopyAssetLabel",
		params={"sectionType", "forMatched", "matchedItems", "titleExt"},
		useSuggestedValues=true,
		assetTypesAllowed={"SERIES.*"},
		assetTypesDisallowed={"SERIES/SEASON"},
		xpathFilter="")
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.COMPLEX, valueType=DataTypes.COMPLEX)

   	public void copyAsset(String sectionType, Boolean forMatched, EvaluatorResults evalResults, TitleExt titleExt) { 

	   List<Asset> assetsToCpy;
	   if(forMatched) {
		   assetsToCpy = new ArrayList<Asset>();
		   for(Asset asset : evalResults.getMatchedAssets(sectionType)) {
			   assetsToCpy.add(asset);
		   }
	   } else {
		   assetsToCpy = titleExt.getAsset(sectionType);
	   }
	   
	   Asset packAsset = titleExt.getAsset("PACKAGE").get(0);
	   
	   for(Asset asset : assetsToCpy) {
		   try {
			   packAsset.addChild(new TTVSpecHandler().copyAsset(asset, false));
		   } catch (AssetCopyException e) {
			   throw new RuntimeException(e);
		   }
	   }
   }    
   
   

   @ActionAnnotations.Action(
		name="normalizationPrefixLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
   
   	public void prefix(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
	   // Each selected field gets the prefix in front of its current text, written back through
	   // setTypedValue: "World" with "Hello " becomes "Hello World".
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   for(Field field : fields) {
		   field.setTypedValue(value + field.getValue());
	   }
   }

   
   @ActionAnnotations.Action(
		name="normalizationAppendLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)

   	public void append(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
	   // Appends the value to each selected field's text through setTypedValue: "Hello" with "!"
	   // becomes "Hello!".
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   for(Field field : fields) {
		   field.setTypedValue(field.getValue() + value);
	   }	   
   }
   
   @ActionAnnotations.Action(
		name="removeFirstXCharsLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.LONG)

   	public void removeFirstXChars(String sectionType, String rootxpath, String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) { 
	   // Cuts characters from the start of each selected field. A negative count is treated as 0,
	   // and counts at or above Integer.MAX_VALUE are capped there. "ABCDE" with 2 gives "CDE" and
	   // with 5 gives "". A count longer than the text hands the same selection to remove instead
	   // of writing a value.
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   for(Field field : fields) {
		   String text = field.getValue();
		   int charsToTrim;
		   if(value < 0) {
			   charsToTrim = 0;
		   } else if(value >=  Integer.MAX_VALUE) {
			   charsToTrim = Integer.MAX_VALUE;
		   } else {
			   charsToTrim = value.intValue();
		   }
		   if (charsToTrim > text.length()) {
			   remove(sectionType, rootxpath, xpath, forMatched, evalResults, title);
		   } else {
			   field.setTypedValue(text.substring(charsToTrim, text.length()));
		   }
	   }	   
   }   
   
   @ActionAnnotations.Action(
		name="removeLastXCharsLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.LONG)
   
   	public void removeLastXChars(String sectionType, String rootxpath, String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) { 
	   // Cuts characters from the end using the same clamping. "ABCDE" with 2 gives "ABC" and with
	   // 5 gives "". A longer count hands the selection to remove.
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   for(Field field : fields) {
		   String text = field.getValue();
		   int charsToTrim;
		   if(value < 0) {
			   charsToTrim = 0;
		   } else if(value >=  Integer.MAX_VALUE) {
			   charsToTrim = Integer.MAX_VALUE;
		   } else {
			   charsToTrim = value.intValue();
		   }
		   if (charsToTrim > text.length()) {
			   remove(sectionType, rootxpath, xpath, forMatched, evalResults, title);
		   } else {
			   field.setTypedValue(text.substring(0, text.length() - charsToTrim));
		   }
	   }
   }

   
   @ActionAnnotations.Action(
		name="normalizationAddDaysLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.DATE, valueType=DataTypes.LONG)

   	public void addDays(String sectionType, String rootxpath, String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) { 
	   // Shifts date fields by whole days; a negative count moves them back. Fields whose value
	   // could not be parsed are skipped, so their text stays as it is.
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   if(value >=  Integer.MAX_VALUE) {
		   int i = Integer.MAX_VALUE;
	   }
	   int daysToAdd;
	   if(value <=  Integer.MIN_VALUE) {
		   daysToAdd = Integer.MIN_VALUE;
	   } else {
		   daysToAdd = value.intValue();
	   }
	   for(Field field : fields) {
		   if(!field.getParsable()) {
			   continue;
		   }
		   GregorianCalendar fieldValue = new GregorianCalendar();
		   fieldValue.setTime((Date) field.getTypedValue());
		   // Adding through DAY_OF_YEAR with Calendar.add carries over month and year boundaries,
		   // so 3 days after a year's last day lands on the 3rd of January.
		   fieldValue.add(Calendar.DAY_OF_YEAR, daysToAdd);
		   field.setTypedValue(fieldValue.getTime());
	   }
   }
   
   @ActionAnnotations.Action(
		name="normalizationSetTimeLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.DATE, valueType=DataTypes.TIME)

   	public void setTime(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
	   // Sets the time of day on the selected date fields; parsing and writing are left to
	   // TimeHelper.
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   TimeHelper.setTime(value, fields);
	}

   
   @ActionAnnotations.Action(
		name="normalizationAddTimeLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.DATE, DataTypes.TIME}, valueType={DataTypes.TIME, DataTypes.TIME})
   
	public void addTime(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
	   // The false flag asks TimeHelper to add the duration, and subtractTime passes true to
	   // subtract it.
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   TimeHelper.addTime(value, false, fields);
   }

   
   @ActionAnnotations.Action(
		name="normalizationSubtractTimeLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.DATE, DataTypes.TIME}, valueType={DataTypes.TIME, DataTypes.TIME})

   	public void subtractTime(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   TimeHelper.addTime(value, true, fields);
   }   
   
   
   @ActionAnnotations.Action(
		name="normalizationAddTimeCodeLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
   	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.TIMECODE, valueType=DataTypes.TIMECODE)
   
	public void addTimeCode(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
	   // Timecode arithmetic depends on each asset's frame rate, so the rates are gathered by
	   // asset id for the same lineage before TimeHelper shifts the values.
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   Map<Long, String> frameRateMap = getFrameRates(sectionType, title);
	   TimeHelper.addTimeCode(value, frameRateMap, false, fields);
   }
   
   
   @ActionAnnotations.Action(
		name="normalizationSubtractTimeCodeLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.TIMECODE, valueType=DataTypes.TIMECODE)

   	public void subtractTimeCode(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   Map<Long, String> frameRateMap = getFrameRates(sectionType, title);
	   TimeHelper.addTimeCode(value, frameRateMap, true, fields);
   }   
   
   
   @ActionAnnotations.Action(
		name="normalizationCurrentDatePlus",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.DATE, valueType=DataTypes.LONG)
   
   	public void currentDatePlus(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value,	EvaluatorResults evalResults, Title title) {
	   // Takes the current date plus the given number of days, formats it as yyyy-MM-dd (dropping
	   // the time of day) and writes it through the change action. value must parse as an int, or
	   // Integer.parseInt throws NumberFormatException.
	   GregorianCalendar rhsValue = new GregorianCalendar();	   
	   String format = "yyyy-MM-dd";
	   SimpleDateFormat formatter = new SimpleDateFormat(format);
	   rhsValue.add(Calendar.DATE, Integer.parseInt(value));
	   NormalizationChangeAction changer = new NormalizationChangeAction(sectionType, rootxpath, xpath , forMatched, formatter.format(rhsValue.getTime()), evalResults, title);
	   changer.change();
   }   
   

   @ActionAnnotations.Action(
		name="normalizationTruncateLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.LONG)
   
   	public void truncate(String sectionType, String rootxpath, String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) { 
	   // Keeps at most the first value characters of each field, with the count clamped to the
	   // range 0 to Integer.MAX_VALUE. "ABCDE" with 3 becomes "ABC". A count of 0 or less, when
	   // the text is at least that long, hands the selection to remove.
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   for(Field field : fields) {
		   String text = field.getValue();
		   int endIndex;
		   if(value < 0) {
			   endIndex = 0;
		   } else if(value >= Integer.MAX_VALUE) {
			   endIndex = Integer.MAX_VALUE;
		   } else {
			   endIndex = value.intValue();
		   }
		   if (text.length() < endIndex) {
			   endIndex = text.length();
		   } else if (endIndex < 1) {
			   remove(sectionType, rootxpath, xpath, forMatched, evalResults, title);
		   } else {
			   field.setTypedValue(text.substring(0, endIndex));
		   }
	   }	   
   }  
   
   
   @ActionAnnotations.Action(
		name="normalizationMultiplyLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.LONG, DataTypes.FLOAT}, valueType={DataTypes.LONG, DataTypes.FLOAT})

   	public void multiply(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
	   // Only fields whose data type string is "float" or "integer" are changed; any other type is
	   // skipped without error. Float math goes through BigDecimal built from the float's decimal
	   // string, so 0.1f times "3" is computed as 0.3 before it is narrowed back. Integer fields
	   // use long multiplication, and value must then parse as a long, so "2.5" throws.
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   for(Field field : fields) {
		   if(field.getDataType().equals("float")){
			   Float fieldValue = (Float) field.getTypedValue();
			   BigDecimal val1 = new BigDecimal(fieldValue + "");
			   BigDecimal val2 = new BigDecimal(value);
			   fieldValue = val1.multiply(val2).floatValue();
			   // A product too large for a float comes back infinite, and the old value is kept
			   // instead of writing it.
			   if(!Float.isInfinite(fieldValue)){
				   field.setTypedValue(fieldValue);
			   }
		   }else if(field.getDataType().equals("integer")){
			   Long fieldValue = (Long) field.getTypedValue();
			   fieldValue = fieldValue * Long.parseLong(value);
			   field.setTypedValue(fieldValue);
		   }
	   }
   }
   
   
   @ActionAnnotations.Action(
			name="normalizationSubtractLabel",
			params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
		@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.LONG, DataTypes.FLOAT}, valueType={DataTypes.LONG, DataTypes.FLOAT})
   
	   	public void subtract(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
		   // Same type handling as multiply. The BigDecimal route gives 0.3 minus 0.1 as exactly
		   // 0.2 before conversion, and an infinite result leaves the field unchanged.
		   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		   for(Field field : fields) {
			   if(field.getDataType().equals("float")){
				   Float fieldValue = (Float) field.getTypedValue();
				   BigDecimal val1 = new BigDecimal(fieldValue + "");
				   BigDecimal val2 = new BigDecimal(value);
				   fieldValue = val1.subtract(val2).floatValue();
				   if(!Float.isInfinite(fieldValue)){
					   field.setTypedValue(fieldValue);
				   }
			   }else if(field.getDataType().equals("integer")){
				   Long fieldValue = (Long) field.getTypedValue();
				   fieldValue = fieldValue - Long.parseLong(value);
				   field.setTypedValue(fieldValue);
			   }

		   }
	   }   
   
   
   @ActionAnnotations.Action(
		name="normalizationAddLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.LONG, DataTypes.FLOAT}, valueType={DataTypes.LONG, DataTypes.FLOAT})

   	public void add(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 
	   // String.valueOf gives the same decimal string as the concatenation used in multiply, so
	   // 0.1 plus 0.2 is summed as 0.3 exactly before becoming a float.
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   for(Field field : fields) {
		   if(field.getDataType().equals("float")){
			   Float fieldValue = (Float) field.getTypedValue();
			   BigDecimal val1 = new BigDecimal(String.valueOf(fieldValue));
			   BigDecimal val2 = new BigDecimal(value);
			   fieldValue = val1.add(val2).floatValue();
			   if(!Float.isInfinite(fieldValue)){
				   field.setTypedValue(fieldValue);
			   }
		   }else if(field.getDataType().equals("integer")){
			   Long fieldValue = (Long) field.getTypedValue();
			   fieldValue = fieldValue + Long.parseLong(value);
			   field.setTypedValue(fieldValue);
		   }

	   }
   }   
   
   @ActionAnnotations.Action(
		name="normalizationDivideLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.LONG, DataTypes.FLOAT}, valueType={DataTypes.LONG, DataTypes.FLOAT})
   
   	public void divide(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) { 

	   // Any value that parses to zero, such as "0" or "0.0", ends the action before a field is
	   // touched, so neither branch ever divides by zero.
	   if(Float.parseFloat(value) == 0){
					   return;
		   			}
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   for(Field field : fields) {
		   if(field.getDataType().equals("float")){
			   Float fieldValue = (Float) field.getTypedValue();
			   BigDecimal val1 = new BigDecimal(fieldValue + "");
			   BigDecimal val2 = new BigDecimal(value);
			   // The quotient keeps 10 decimal places, rounded half up, before narrowing to a
			   // float, so 1 divided by 3 becomes 0.3333333333.
			   fieldValue = val1.divide(val2, 10, BigDecimal.ROUND_HALF_UP).floatValue();
			   if(!Float.isInfinite(fieldValue)){
				   field.setTypedValue(fieldValue);
			   }
		   }else if(field.getDataType().equals("integer")){
			   Long fieldValue = (Long) field.getTypedValue();
			   // Long division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3.
			   fieldValue = fieldValue / Long.parseLong(value);
			   field.setTypedValue(fieldValue);
		   }

	   }
   }

   
   @ActionAnnotations.Action(
		name="normalizationRoundLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.FLOAT, valueType=DataTypes.LONG)
   
   	public void round(String sectionType, String rootxpath, String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) { 
	   // Rounds float fields to value decimal places. A negative count, or one at or above
	   // Integer.MAX_VALUE, makes the action do nothing at all.
	   int roundDigits;
	   if(value < 0 || value >= Integer.MAX_VALUE) {
		   return;
	   }
	   roundDigits = value.intValue();
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   for(Field field : fields) {
		   Float fieldValue = (Float) field.getTypedValue();
		   if(roundDigits == 0){
			   // Math.round on a float returns an int, which is boxed back into a Float, so 2.6
			   // becomes 3.0.
			   field.setTypedValue(new Float(Math.round(fieldValue)));
		   }
		   else{
			   // Scales by 10^digits, rounds, and scales back: 1.2345 with 2 digits gives 123.45,
			   // then 123, then 1.23.
			   double mult = Math.pow(10, roundDigits);
			   fieldValue = new Float(Math.round(fieldValue * mult) / mult);
			   field.setTypedValue(fieldValue);
		   }
	   }
   }
   
   @ActionAnnotations.Action(
		name="normalizationRemoveLabel",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType={DataTypes.COMPLEX, DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.DATE, DataTypes.BOOLEAN, DataTypes.TIME, DataTypes.TIMECODE},
								valueType={DataTypes.COMPLEX, DataTypes.COMPLEX, DataTypes.COMPLEX, DataTypes.COMPLEX, DataTypes.COMPLEX, DataTypes.COMPLEX, DataTypes.COMPLEX, DataTypes.COMPLEX})
   
	public void remove(String sectionType, String rootxpath, String xpath, Boolean forMatched, EvaluatorResults evalResults, Title title) { 
	   // An empty xpath addresses whole assets. Matched assets are detached from their parents;
	   // otherwise every asset on the section's lineage in the title is detached. A non-empty
	   // xpath removes fields, children included, from their owning assets and then renumbers
	   // indexes for that path.
	   if(forMatched && xpath.isEmpty()) {
		   removeAssets(evalResults.getMatchedAssets(sectionType));
		   return;
	   } else if(xpath.isEmpty()) {
		   removeAssets(title.getAsset().getAllAssetsWithLineage(breakApartAssetType(sectionType)));
	   } else {
		   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, true);
		   for(Field field : fields) {
			   // Each field is taken out of its parent asset's own field list, which is what
			   // detaches it from the tree.
			   field.getParentAsset().getFields().remove(field);
		   }
		   if(fields.size() > 0) {
			   // Index repair runs only when at least one field was removed.
			   FieldIndexCleaner.fixIndexOnRemove(sectionType, xpath, title);
		   }
	   }
	}
   
	/**
	 * StringTokenizer drops empty segments, so "/SERIES//SEASON" gives ["SERIES", "SEASON"].
	 * String.split, used elsewhere in this class, would keep those empty strings.
	 */
	private List<String> breakApartAssetType(String assetType) {
		List<String> assetTypes = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(assetType, "/");
		while(tokenizer.hasMoreTokens()) {
			assetTypes.add(tokenizer.nextToken());
		}
		return assetTypes;
	}   
   
   @ActionAnnotations.Action(
		name="normalizationReplaceLabel",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "value2", "matchedItems", "title"},
		parmLabels={"", "", "", "", "find", "replace" ,"", ""})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void replace(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, String value2, EvaluatorResults evalResults, Title title) {
		// Plain text replacement of every occurrence, written back as a string. Characters with
		// regex meaning are matched literally here.
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			String val = field.getValue().replace(value, value2);
			field.setValue(val);
		}
   }	
   
   @ActionAnnotations.Action(
		name="normalizationReplaceRegexLabel",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "value2", "matchedItems", "title"},
		parmLabels={"", "", "", "", "find", "replace" ,"", ""})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void replaceRegex(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, String value2, EvaluatorResults evalResults, Title title) {
		// Regular-expression form: find "^The (.*)$" with replace "$1, The" turns "The Matrix"
		// into "Matrix, The". A malformed pattern throws PatternSyntaxException.
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			String val = field.getValue().replaceAll(value, value2);
			field.setValue(val);
		}
   }

   @ActionAnnotations.Action(
		name="normalizationInsertBeforeLabel",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "value2", "matchedItems", "title"},
		parmLabels={"", "", "", "", "find", "insert" ,"", ""},
		xpathFilter="/Fields/Categories/Category/Text")
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void insertBefore(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, String value2, EvaluatorResults evalResults, Title title) {
		String find = value;
		String insert = value2;

		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			// The category is split into tiers with empty ones dropped, so a value such as
			// "/Movies/" is rebuilt as "Movies".
			List<String> categoryList = breakApartCategory(field.getValue());
			String result = "";
			for(int i=0; i<categoryList.size(); i++) {
				if(categoryList.get(i).equals(find)) {
					// The separator before the insert is needed only after the first tier. At
					// index 0 a separator goes after the insert instead, because the tier written
					// next adds no leading separator. "Movies/Action" with find "Movies" and
					// insert "New" gives "New/Movies/Action".
					if(i > 0) {
						result += CATEGORY_SEPERATOR;
					}
					result += insert;
					if(i == 0) {
						result += CATEGORY_SEPERATOR;
					}
				}
				if(i > 0) {
					result += CATEGORY_SEPERATOR;
				}
				result += categoryList.get(i);
			}
			field.setValue(result);
		}
	}
	
	@ActionAnnotations.Action(
		name="normalizationInsertAfterLabel",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "value2", "matchedItems", "title"},
		parmLabels={"", "", "", "", "find", "insert" ,"", ""},
		xpathFilter="/Fields/Categories/Category/Text")
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void insertAfter(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, String value2, EvaluatorResults evalResults, Title title) {
		String find = value;
		String insert = value2;

		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			// Each tier equal to find is followed by the insert: "Movies/Action" with find
			// "Movies" and insert "New" gives "Movies/New/Action". Only the original tiers are
			// compared, so an inserted tier is never matched again.
			List<String> categoryList = breakApartCategory(field.getValue());
			String result = "";
			for(int i=0; i<categoryList.size(); i++) {
				if(i > 0) {
					result += CATEGORY_SEPERATOR;
				}
				result += categoryList.get(i);
				if(categoryList.get(i).equals(find)) {
					result += CATEGORY_SEPERATOR;
					result += insert;
				}
			}
			field.setValue(result);
		}
	}	
	
   @ActionAnnotations.Action(
		name="normalizationReplaceBeforeLabel",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "value2", "matchedItems", "title"},
		parmLabels={"", "", "", "", "find", "replace" ,"", ""},
		xpathFilter="/Fields/Categories/Category/Text")
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void replaceBefore(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, String value2, EvaluatorResults evalResults, Title title) {
		String find = value;
		String replace = value2;

		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			// Overwrites the tier just before each match; a match in the first tier has nothing
			// before it and is skipped. "A/B/C" with find "B" and replace "X" gives "X/B/C".
			List<String> categoryList = breakApartCategory(field.getValue());
			for(int i=0; i<categoryList.size(); i++) {
				if(categoryList.get(i).equals(find)) {
					if(i > 0) {
						categoryList.set(i-1, replace);
					}
				}
			}
			field.setValue(buildCategory(categoryList));
		}
	}
	
	@ActionAnnotations.Action(
		name="normalizationReplaceAfterLabel",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "value2", "matchedItems", "title"},
		parmLabels={"", "", "", "", "find", "replace" ,"", ""},
		xpathFilter="/Fields/Categories/Category/Text")
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void replaceAfter(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, String value2, EvaluatorResults evalResults, Title title) {
		String find = value;
		String replace = value2;

		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			// Overwrites the tier after each match. The loop then reaches that new tier, so when
			// replace equals find the change carries on: "A/B/C" with find "A" and replace "A"
			// becomes "A/A/A". A match in the last tier is ignored.
			List<String> categoryList = breakApartCategory(field.getValue());
			for(int i=0; i<categoryList.size(); i++) {
				if(categoryList.get(i).equals(find)) {
					if(i < categoryList.size() - 1) {
						categoryList.set(i+1, replace);
					}
				}
			}
			field.setValue(buildCategory(categoryList));
		}
	}	
	
	@ActionAnnotations.Action(
			name="normalizationRemoveBeforeLabel",
			params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"},
			xpathFilter="/Fields/Categories/Category/Text")
		@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
	
		public void removeBefore(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value,  EvaluatorResults evalResults, Title title) {
			String find = value;
			
			List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
			for(Field field : fields) {
				// Deletes the tier before each match. "A/B/C" with find "B" gives "B/C", and
				// "A/B/B" shrinks to "B" because every match swallows its predecessor.
				List<String> categoryList = breakApartCategory(field.getValue());
				for(int i=0; i<categoryList.size(); i++) {
					if(categoryList.get(i).equals(find)) {
						if(i > 0) {
							categoryList.remove(i-1);
							// After the removal the match has shifted down one place. Stepping i
							// back keeps the next pass on the tier after the match, so no tier is
							// skipped.
							i--;
						}
					}
				}
				field.setValue(buildCategory(categoryList));
			}
		}	
		
	@ActionAnnotations.Action(
		name="normalizationRemoveAfterLabel",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"},
		xpathFilter="/Fields/Categories/Category/Text")
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
	
	public void removeAfter(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value,  EvaluatorResults evalResults, Title title) {
		String find = value;
		
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			// Deletes the tier after each match. Because i is not adjusted, the tier that moves
			// into i+1 is checked next: "A/B/A/C" with find "A" gives "A/A".
			List<String> categoryList = breakApartCategory(field.getValue());
			for(int i=0; i<categoryList.size(); i++) {
				if(categoryList.get(i).equals(find)) {
					if(i < categoryList.size() - 1) {
						categoryList.remove(i+1);
					}
				}
			}
			field.setValue(buildCategory(categoryList));
		}
	}	   	

	@ActionAnnotations.Action(
		name="normalizationReplaceTopLabel",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"},
		xpathFilter=CATEGORY_XPATH)
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void replaceTop(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			// Swaps the first tier for value. One leading separator is ignored, and a single-tier
			// value is left as it is. "/Movies/Action" becomes "Movies/Action", is cut to
			// "/Action", and is stored as value + "/Action", without the leading slash.
			String category = field.getValue();
			if(category.startsWith(CATEGORY_SEPERATOR)) {
				category = category.substring(1);
			}
			if(!category.contains(CATEGORY_SEPERATOR)) {
				continue;
			}
			category = category.substring(category.indexOf(CATEGORY_SEPERATOR));
			field.setValue(value + category);
		}
	}	
	
	@ActionAnnotations.Action(
		name="normalizationReplaceChildLabel",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"},
		xpathFilter=CATEGORY_XPATH)
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void replaceChild(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			// Swaps the last tier after ignoring one trailing separator. "Movies/Action/" becomes
			// "Movies/Action", is cut to "Movies/", and is stored as "Movies/" + value.
			// Single-tier values are skipped.
			String category = field.getValue();
			if(category.endsWith(CATEGORY_SEPERATOR)) {
				category = category.substring(0, category.length()-1);
			}
			if(!category.contains(CATEGORY_SEPERATOR)) {
				continue;
			}
			category = category.substring(0, category.lastIndexOf(CATEGORY_SEPERATOR)+1);
			field.setValue(category + value);
		}
	}		
	
	@ActionAnnotations.Action(
		name="normalizationReplaceParents",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"},
		xpathFilter=CATEGORY_XPATH)
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void replaceParents(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			// Replaces every tier except the last with value: "A/B/C" keeps "/C" and becomes value
			// + "/C". A value with no separator is skipped.
			String category = field.getValue();
			if(category.endsWith(CATEGORY_SEPERATOR)) {
				category = category.substring(0, category.length()-1);
			}
			if(!category.contains(CATEGORY_SEPERATOR)) {
				continue;
			}
			category = category.substring(category.lastIndexOf(CATEGORY_SEPERATOR), category.length());
			field.setValue(value + category);
		}
	}	
	
	@ActionAnnotations.Action(
		name="normalizationRemoveParents",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "matchedItems", "title"},
		xpathFilter=CATEGORY_XPATH)
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.COMPLEX)
		
	public void removeParents(String sectionType, String rootxpath, String xpath, Boolean forMatched, EvaluatorResults evalResults, Title title) {
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			// Keeps only the last tier: "A/B/C/" becomes "A/B/C" and then "C". Single-tier values
			// are left alone.
			String category = field.getValue();
			if(category.endsWith(CATEGORY_SEPERATOR)) {
				category = category.substring(0, category.length()-1);
			}
			if(!category.contains(CATEGORY_SEPERATOR)) {
				continue;
			}
			category = category.substring(category.lastIndexOf(CATEGORY_SEPERATOR) + 1, category.length());
			field.setValue(category);
		}
	}	
	
	@ActionAnnotations.Action(
		name="normalizationRemoveTop",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "matchedItems", "title"},
		xpathFilter=CATEGORY_XPATH)
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.COMPLEX)
		
	public void removeTop(String sectionType, String rootxpath, String xpath, Boolean forMatched, EvaluatorResults evalResults, Title title) {
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			// Drops the first tier: "/A/B/C" becomes "A/B/C" and then "B/C". A lone tier such as
			// "A" is kept rather than emptied.
			String category = field.getValue();
			if(category.startsWith(CATEGORY_SEPERATOR)) {
				category = category.substring(1);
			}
			if(!category.contains(CATEGORY_SEPERATOR)) {
				continue;
			}
			category = category.substring(category.indexOf(CATEGORY_SEPERATOR) + 1);
			field.setValue(category);
		}
	}	
	
	/**
	 * Joins tiers with the separator; an empty list yields "".
	 */
	private String buildCategory(List<String> category) {
		String result = "";
		for(int i=0; i<category.size(); i++) {
			if(i > 0) {
				result += CATEGORY_SEPERATOR;
			}
			result += category.get(i);
		}
		return result;
	}
	
	/**
	 * Empty tiers from leading, trailing or doubled separators are dropped, and an empty value
	 * gives an empty list.
	 */
	private List<String> breakApartCategory(String category) {
		List<String> result = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(category, CATEGORY_SEPERATOR);
		while(tokenizer.hasMoreTokens()) {
			result.add(tokenizer.nextToken());
		}
		return result;
	}	
	
	@ActionAnnotations.Action(
		name="normalizationAddTopLabel",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"},
		xpathFilter=CATEGORY_XPATH)
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void addTop(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		String top = value;
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			// A separator is added only when one is missing, so "Action" and "/Action" both become
			// top + "/Action".
			String category = field.getValue();
			if(!category.startsWith(CATEGORY_SEPERATOR)) {
				category = CATEGORY_SEPERATOR + category;
			}
			field.setValue(top + category);
		}
	}	
	
	@ActionAnnotations.Action(
		name="normalizationAddChildLabel",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"},
		xpathFilter=CATEGORY_XPATH)
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void addChild(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		String child = value;
		List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
		for(Field field : fields) {
			// The separator goes in only when the value lacks a trailing one: "Movies" and
			// "Movies/" both become "Movies/" + child.
			String category = field.getValue();
			if(!category.endsWith(CATEGORY_SEPERATOR)) {
				category = category + CATEGORY_SEPERATOR;
			}
			field.setValue(category + child);
		}
	}		
	
	@ActionAnnotations.Action(
		name="normalizationReplaceTier1Label",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"},
		xpathFilter=CATEGORY_XPATH)
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void replaceTier1(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		// The tier-number actions only fix the 1-based tier passed to replaceTier.
		replaceTier(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, 1);
	}
	
	@ActionAnnotations.Action(
		name="normalizationReplaceTier2Label",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"},
		xpathFilter=CATEGORY_XPATH)
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void replaceTier2(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		replaceTier(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, 2);
	}
	
	@ActionAnnotations.Action(
			name="normalizationReplaceTier3Label",
			params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"},
			xpathFilter=CATEGORY_XPATH)
		@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
			
		public void replaceTier3(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
			replaceTier(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, 3);
		}

	@ActionAnnotations.Action(
		name="normalizationReplaceTier4Label",
		params={"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"},
		xpathFilter=CATEGORY_XPATH)
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
		
	public void replaceTier4(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		replaceTier(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, 4);
	}	
	
   @ActionAnnotations.Action(
		name="removeAllOthersLabel",
		params={"sectionType", "matchedItems", "title"},
		matchedOnly=true,
		xpathFilter="")
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.COMPLEX, valueType=DataTypes.COMPLEX)
	
	public void removeAllOthers(String sectionType, EvaluatorResults evalResults, Title title) { 
	   // Keeps only the matched assets of this section type under each parent. Any sibling
	   // relation whose target has the same path but is not one of the matched objects is dropped.
	   // Siblings of other types stay. A leading "NEW/" is stripped before paths are compared.
	   // Matches are checked by object identity, not equals. A parent with several matched
	   // children is walked once per child, and the later passes find nothing more to remove.
	   List<Asset> assets = evalResults.getMatchedAssets(sectionType);
	   String workingSectionType = sectionType;
	   if (sectionType.startsWith("NEW/")) {
		   workingSectionType = sectionType.substring(4);
	   }
	   
	   for(Asset currKeepAsset : assets) {
		   Asset parent = currKeepAsset.getRoot().getAssetsParent(currKeepAsset);
		   Iterator<Relation> iterator = parent.getRelations().iterator();
		   while(iterator.hasNext()){
			   Relation relation = iterator.next();
			   boolean assetIsSaved = false;
			   if(!relation.getTargetAsset().getPath().equals(workingSectionType)) {
				   continue;
			   }
			   
			   for(Asset keepAsset : assets) {
				   if(relation.getTargetAsset() == keepAsset) {
					   assetIsSaved = true;
					   break;
				   }
			   }
			   
			   if(assetIsSaved == false) {
				   // Removing through the iterator avoids a ConcurrentModificationException on the
				   // relation list during the walk.
				   iterator.remove();
			   }
		   }
	   }
   }
   
   @ActionAnnotations.Action(
		name="normalizationToUpperCaseLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
	
	public void toUpperCase(String sectionType, String rootxpath, String xpath, Boolean forMatched, EvaluatorResults evalResults, Title title) { 
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   for(Field field : fields) {
		   // String.toUpperCase() uses the JVM default locale, so the result for some letters
		   // depends on where the code runs.
		   field.setTypedValue(field.getValue().toUpperCase());
	   }
   }
   
   @ActionAnnotations.Action(
		name="normalizationToLowerCaseLabel",
		params={"sectionType", "rootxpath", "xpath" , "forMatched", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType=DataTypes.STRING, valueType=DataTypes.STRING)
	
   	public void toLowerCase(String sectionType, String rootxpath, String xpath, Boolean forMatched, EvaluatorResults evalResults, Title title) { 
	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
	   for(Field field : fields) {
		   // String.toLowerCase() likewise follows the default locale.
		   field.setTypedValue(field.getValue().toLowerCase());
	   }
   }   
	
    /**
     * Replaces the 1-based tier of each category with value. "A/B/C" with tier 2 copies "A",
     * writes "/X" in place of "B", then adds "/C" to give "A/X/C". If the path has fewer tiers
     * than tier, no value is added and the path is only rebuilt without empty tiers, so "A" with
     * tier 3 stays "A".
     */
    private void replaceTier(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title, int tier) {
    	   List<Field> fields = findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, false);
    	   for(Field field : fields) {
    		   StringTokenizer tokenizer = new StringTokenizer(field.getValue(), CATEGORY_SEPERATOR);
    		   int currTier = 1;
    		   StringBuilder newVal = new StringBuilder();
    		   // Copies the tiers before the target one; currTier counts written tiers so that
    		   // separators go only between them.
    		   while(currTier < tier && tokenizer.hasMoreTokens()) {
    			   if(currTier > 1) {
    				   newVal.append(CATEGORY_SEPERATOR);
    			   }
    			   newVal.append(tokenizer.nextToken());
    			   currTier++;
    		   }
    		   if(tokenizer.hasMoreTokens()) {
    			   if(currTier > 1) {
    				   newVal.append(CATEGORY_SEPERATOR);
    			   }
    			   newVal.append(value);
    			   // The original token for the target tier is consumed and thrown away, so value
    			   // stands in its place.
    			   tokenizer.nextToken();
    			   currTier++;
    		   }
    		   while(tokenizer.hasMoreTokens()) {
    			   if(currTier > 1)
    				   newVal.append(CATEGORY_SEPERATOR);
    			   newVal.append(tokenizer.nextToken());
    			   currTier++;
    		   }
    		   field.setValue(newVal.toString());
    	   }
       }   
    
	/**
	 * Detaches each asset by deleting, from the parent found through its root, every relation that
	 * points at that exact object. The asset's own subtree is left intact but no longer reachable
	 * from the title.
	 */
	private void removeAssets(List<Asset> assetsToRemove) {
		for(Asset assetToRemove : assetsToRemove) {
			Asset parent = assetToRemove.getRoot().getAssetsParent(assetToRemove);
			Iterator<Relation> iterator = parent.getRelations().iterator();
			while(iterator.hasNext()){
			    Relation r = iterator.next();
			    if(r.getTargetAsset() == assetToRemove) {
			    	iterator.remove();
			    }
			}
		}
	}    
	
	/**
	 * Selects the fields an action works on. With forMatched and a rootxpath that
	 * DataTypeMappingReader types as a field, the evaluator's matched fields are returned
	 * directly. With forMatched and any other non-empty rootxpath, the matched field trees rooted
	 * at that node are searched. With forMatched, matched assets, and a type not ending in
	 * "/FILE", every field under xpath in those assets is taken. In all other cases, including
	 * forMatched with no matches, the whole title is searched along the asset lineage.
	 */
	public static List<Field> findFields(String assetType, String rootxpath, String xpath, Boolean forMatched, EvaluatorResults evalResults, Title title, boolean addChildren) {
		List<Asset> matchedAssets = evalResults.getMatchedAssets(assetType);
		List<Field> fields = new ArrayList<Field>();
		if(forMatched && !rootxpath.isEmpty() && DataTypeMappingReader.getInstance().determineDataType(rootxpath) != null) { 
	    	  return evalResults.getMatchedFields(assetType, xpath);
	    }
	    else if(forMatched && !rootxpath.isEmpty()) {
	    	List<MatchedItem> matchedFieldTrees = evalResults.getMatchedItems();
			if (matchedFieldTrees != null) {
				for (MatchedItem mi : matchedFieldTrees) {
					FieldTree fieldTree = mi.getFieldTree();
					List<FieldTreeNode> fieldTreeNodes = fieldTree.toList();
					// Only trees whose root element name equals rootxpath are searched. Within
					// them a field must sit at exactly this xpath, or below it when addChildren is
					// set, and belong to the same full asset type path.
					if(fieldTree.getRootElement().getName().equals(rootxpath)) {
						for (FieldTreeNode node : fieldTreeNodes) {
							Field field = node.getField();
							if (field != null) {
								// The owning asset's type path is rebuilt from the root, for
								// example "SERIES/SEASON/EPISODE", so that it can be compared with
								// assetType as a whole string.
								String fieldAssetType = getFullAssetType(field.getParentAsset());
								if (field.getTtvXPath().equals(xpath) && fieldAssetType.equals(assetType)) {
									fields.add(field);
								} else if(addChildren && field.getTtvXPath().startsWith(xpath + "/") && fieldAssetType.equals(assetType)) {
									fields.add(field);
								}
							}
						}
					}
				}
			}
	    }	    
	    else if(forMatched && matchedAssets != null && matchedAssets.size() > 0 && !assetType.endsWith("/FILE")) {
	    	for(Asset asset : matchedAssets) {
				fields.addAll(getFieldsForXpath(asset, xpath));
	    	}
	    } else {
			// The lineage comes from String.split, so "SERIES/SEASON" walks SERIES then SEASON
			// from the title's root asset.
			fields = title.getAsset().getAllFieldsForXpath(Arrays.asList(assetType.split("/")), xpath);
		}
	    return fields;
	}
	
	/**
	 * Maps each asset id on the lineage to the text of its /Fields/Content/FrameRate field. The
	 * empty HashMap is replaced by the map the title returns.
	 */
	public static Map<Long, String> getFrameRates(String assetType, Title title) {
		Map<Long, String> frameRateMap = new HashMap<Long, String>();
		String xpath = "/Fields/Content/FrameRate";
		frameRateMap = title.getAsset().getAssetIdMapWithFieldValueForXpath(Arrays.asList(assetType.split("/")), xpath);
		return frameRateMap;
	}
	
	/**
	 * Builds a slash path of asset types from the root down to this asset. An asset without a root
	 * gives just its own type. An asset that cannot be reached from its root through relations
	 * gives "".
	 */
	private static String getFullAssetType(Asset asset) {
		List<String> assetTypes = new ArrayList<String>();
		if(asset.getRoot() == null) {
			return asset.getAssetType();
		}
		getFullAsseetType(assetTypes, asset, asset.getRoot());
		StringBuilder sb = new StringBuilder();
		if(assetTypes.size() == 0) {
			return "";
		}
		// The helper collects the types leaf-first, for example [EPISODE, SEASON, SERIES], so they
		// are read back in reverse to form "SERIES/SEASON/EPISODE".
		sb.append(assetTypes.get(assetTypes.size() - 1));
		for(int i=assetTypes.size()-2; i>=0; i--) {
			sb.append("/");
			sb.append(assetTypes.get(i));
		}
		return sb.toString();
	}
	
	/**
	 * Depth-first search from currAsset for the exact target object. When the target is found, its
	 * type is added, and each ancestor adds its own type as the recursion returns. The result is
	 * true only on the branch that holds the target.
	 */
	private static boolean getFullAsseetType(List<String> assetTypes, Asset targetAsset, Asset currAsset) {
		boolean found = false;
		for(Relation r : currAsset.getRelations()) {
			Asset currTarget = r.getTargetAsset();
			if(currTarget == targetAsset) {
				assetTypes.add(r.getTargetAsset().getAssetType());
				found = true;
				break;
			} else if(getFullAsseetType(assetTypes, targetAsset, currTarget)) {
				found = true;
			}
		}
		if(found) {
			assetTypes.add(currAsset.getAssetType());
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a new list of this asset's own fields that sit at the xpath or below it; the xpath
	 * itself counts, because both sides gain a trailing slash.
	 */
	private static ArrayList<Field> getFieldsForXpath(Asset asset, String xpath) {
		ArrayList<Field> list = new ArrayList<Field>();
		for(Field f: asset.getFields()){
			// Whole path segments only: "/Fields/Name" takes "/Fields/Name/x" but not
			// "/Fields/NameSort".
			if ((f.getTtvXPath() + "/").startsWith(xpath + "/")) {
				list.add(f);
			}
		}
		return list;
	}	
	
}
