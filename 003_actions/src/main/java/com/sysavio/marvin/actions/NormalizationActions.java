/*
 * Implements the normalization rule actions that edit a title's asset tree: adding assets and
 * fields, overwriting, copying, appending and prefixing values, string and category-path edits,
 * date, time and timecode shifts, arithmetic, rounding and removals. Most actions resolve their
 * targets with AssetFieldHelper.findFields from a section type, root xpath, xpath and forMatched
 * flag, then change each returned field in place. Matched assets come from EvaluatorResults, which
 * the copy, append and prefix helpers also update when they attach a field to its parent asset.
 * Two-sided actions read a left-hand source and write a right-hand target, branching on whether
 * both sides share an asset type.
 */
package com.sysavio.marvin.actions;

import com.ericsson.cms.criteria.FieldType;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.content.contentclass.service.ICustomFieldManager;
import com.sysavio.marvin.engine.EvaluatorException;
import com.sysavio.marvin.engine.EvaluatorResults;
import com.sysavio.marvin.engine.TitleExt;
import com.sysavio.marvin.metadata.ActionAnnotations;
import com.sysavio.marvin.udt.DataTypes;
import com.sysavio.metadatamanager.AssetCopyException;
import com.sysavio.metadatamanager.customfield.model.CustomField;
import com.sysavio.metadatamanager.customfield.model.CustomFieldGroup;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.Group;
import com.sysavio.metadatamanager.model.IField;
import com.sysavio.metadatamanager.model.Item;
import com.sysavio.metadatamanager.model.Relation;
import com.sysavio.metadatamanager.search.SearchSchemaHelper;
import com.sysavio.metadatamanager.search.XpathNodeCardinality;
import com.sysavio.metadatamanager.specimpl.ttv.TTVSpecHandler;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@ActionAnnotations(name = "NORMALIZATION")
public class NormalizationActions extends Action {
	/**
	 * Wraps the class logger in TitleWoContextLogger; it is used only to log an EvaluatorException
	 * just before that exception is rethrown unchecked.
	 */
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(NormalizationActions.class));
	/**
	 * Separator for category paths, used both to split them with StringTokenizer and to rejoin
	 * them. Several category methods also search for or add a literal '/' character, so this
	 * constant has to stay equal to "/".
	 */
	private static final String CATEGORY_SEPERATOR = "/";
	/**
	 * Passed as xpathFilter on every category action, so those actions are offered for the
	 * category text field.
	 */
	private static final String CATEGORY_XPATH = "/Fields/Categories/Category/Text";

	/**
	 * Unit keys handed to TimeHelper.addTime by the add and subtract actions; the strings are
	 * interpreted inside TimeHelper, not in this class.
	 */
	private static final String TIME_UNIT_YEAR = "year";

	private static final String TIME_UNIT_MONTH = "month";

	private static final String TIME_UNIT_DAY = "days";

	private static final String TIME_UNIT_HOUR = "hours";

	private static final String TIME_UNIT_MINUTE = "minutes";

	private static final String TIME_UNIT_SECOND = "seconds";

	/**
	 * Adds one new empty child asset, of the type named by the last segment of sectionType, under
	 * each parent asset found at the preceding path segments, and registers each new asset with
	 * evalResults.addNewAsset.
	 */
	@ActionAnnotations.Action(name = "normalizationAddAssetLabel", params = {"sectionType", "forMatched", "matchedItems", "titleExt" }, allowMatchedRootNodes = false, assetTypesDisallowed = { "PACKAGE", "PACKAGE/TITLE.*", "SERIES.*", ".*FILE"}, xpathFilter = "")
	@ActionAnnotations.GenericTypeMapping(dataType = DataTypes.COMPLEX, valueType = DataTypes.COMPLEX)
	public void addAsset(String sectionType, boolean forMatched,
			EvaluatorResults evalResults, TitleExt titleExt) {
		// For a section type "A/B/C", the parent path is "A/B" and the new asset type is "C". A
		// section type with no slash gives lastIndexOf -1, and substring(0, -1) throws
		// StringIndexOutOfBoundsException, so at least one slash is required.
		int lastSlash = sectionType.lastIndexOf('/');
		String parentAssetType = sectionType.substring(0, lastSlash);
		String assetType = sectionType.substring(lastSlash + 1, sectionType.length());

		List<Asset> parentAssets;
		// In matched mode the parents are the assets an earlier condition matched for the parent
		// path, copied into a new list; otherwise every asset in the title whose lineage equals
		// the parent path segments is used.
		if (forMatched) {
			parentAssets = new ArrayList<>();
			for (Asset asset : evalResults.getMatchedAssets(parentAssetType)) {
				parentAssets.add(asset);
			}
		} else {
			parentAssets = 
					titleExt.getTitle().getAsset().getAllAssetsWithLineage(Arrays.asList(parentAssetType.split("/")));
		}

		for (Asset parent : parentAssets) {
			// getAsset runs once per parent, so each parent receives its own instance. When
			// assetType names neither a Group nor an Item type, getAsset returns null and that
			// null is what is passed to addChild and addNewAsset.
			Asset newAsset = getAsset(sectionType, assetType);
			parent.addChild(newAsset);
			evalResults.addNewAsset(newAsset);
		}
	}

	/**
	 * Builds an empty Group or Item whose enum constant name equals assetType exactly. The Item
	 * loop runs after the Group loop, so a name defined in both enums produces an Item. The path
	 * is set only on a non-null result; with no match the method returns null.
	 */
	private Asset getAsset(String assetPath, String assetType) {
		Object result = null;

		for (Group.GroupType groupType : Group.GroupType.values()) {
			if (groupType.name().equals(assetType)) {
				Group group = new Group();
				group.setType(groupType);
				result = group;
			}
		}

		for (Item.ItemType itemType : Item.ItemType.values()) {
			if (itemType.name().equals(assetType)) {
				Item item = new Item();
				item.setType(itemType);
				result = item;
			}
		}

		if (!Objects.isNull(result)) {
			((Asset) result).setPath(assetPath);
		}

		return (Asset) result;
	}

	@ActionAnnotations.Action(name = "normalizationChangeLabel", 
			params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" },
			useSuggestedValues = true)
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE }, 
			valueType = { DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE })
	public void change(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, String value, 
			EvaluatorResults evalResults, Title title) {
		// Overwriting is done entirely by NormalizationChangeAction; this action only builds it
		// from its parameters and calls change().
		NormalizationChangeAction changer = new NormalizationChangeAction(sectionType, rootxpath, xpath, forMatched, value, 
				evalResults, title);
		changer.change();
	}

	@ActionAnnotations.Action(name = "normalizationAddFieldLabel", 
			params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" }, 
			useSuggestedValues = true,
			allowMatchedRootNodes = false)
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE }, 
			valueType = { DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE })
	public void addField(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		// Adding is done entirely by NormalizationAddFieldAction; this action only builds it from
		// its parameters and calls add().
		NormalizationAddFieldAction adder = new NormalizationAddFieldAction(sectionType, rootxpath, xpath,
				forMatched, value, evalResults, title);
		adder.add();
	}

	@ActionAnnotations.Action(name = "normalizationDuplicatePrefixLabel", 
	params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" }, matchedOnly = true, 
	useSuggestedValues = false)
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void duplicatePrefix(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, EvaluatorResults evalResults,
			Title title) {

		// Adds a new field at the same xpath for each existing field, holding value followed by
		// the old text; the original field keeps its value. With value "HD " and a field "Movie",
		// a second field "HD Movie" is added.
		List<Field> fields  = AssetFieldHelper.findFields(sectionType, rootxpath,
				xpath, forMatched, evalResults, title, false);
		
		for (Field field : fields) {
			// Each adder receives a null rootxpath and forMatched false, whatever was passed to
			// this action.
			NormalizationAddFieldAction adder = new NormalizationAddFieldAction(sectionType, null, xpath, false, value + field.getValue(), 
					evalResults, title);
			adder.add();
		}
	}


	@ActionAnnotations.Action(name = "normalizationDuplicateAppendLabel", 
	params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" },  matchedOnly = true, 
	useSuggestedValues = false)
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void duplicateAppend(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, 
			EvaluatorResults evalResults,
			Title title) {
		
		// Same as duplicatePrefix, but the new field holds the old text followed by value: "Movie"
		// with value " HD" adds "Movie HD".
		List<Field> fields  = AssetFieldHelper.findFields(sectionType, rootxpath,
				xpath, forMatched, evalResults, title, false);
		
		for (Field field : fields) {
			NormalizationAddFieldAction adder = new NormalizationAddFieldAction(sectionType, null, xpath, false, field.getValue() + value, 
					evalResults, title);
			adder.add();
		}
	}

	@ActionAnnotations.Action(name = "normalizationDuplicateReplaceLabel", 
			params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "value2", "matchedItems", "title" }, parmLabels={"", "", "", "", "find", "replace", "", ""}, matchedOnly = true, 
			useSuggestedValues = false)
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void duplicateReplace(String sectionType, String rootxpath, String xpath, Boolean forMatched, String value, String value2, 
			EvaluatorResults evalResults, Title title) {
		
		// Adds a copy of each field with every literal occurrence of value replaced by value2,
		// using String.replace, so no regex is involved: "a-b-c" with "-" and " " adds "a b c".
		List<Field> fields  = AssetFieldHelper.findFields(sectionType, rootxpath,
				xpath, forMatched, evalResults, title, false);
		
		for (Field field : fields) {
			NormalizationAddFieldAction adder = new NormalizationAddFieldAction(sectionType, null, xpath, false, field.getValue().replace(value, value2), 
					evalResults, title);
			adder.add();
		}
	}

	@ActionAnnotations.Action(name = "normalizationCopyLabel", 
	params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"},
	useSuggestedValues = true)
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE }, 
			valueType = { DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE })
	public void copy(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs,
			EvaluatorResults evalResults, Title title) {
		// The last argument is false here, unlike the blank-including lookups below; if this
		// lookup returns no fields, the action stops before touching the target.
		List<Field> fields = 
				AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
						false);
		if (fields.isEmpty()) {
			return;
		}

		// Copy blank fields or not for Same Asset Type
		if (AssetFieldHelper.isSameSectionType(sectionType, sectionTypeRhs)) {
			// Only the last path segment is used to collect the assets, so "PACKAGE/TITLE" yields
			// the title's "TITLE" assets.
			String[] assetTypes = sectionType.split("/");
			List<Asset> assets = title.getAssets(assetTypes[assetTypes.length - 1]);
			fields = AssetFieldHelper.findFieldsIncludeBlank(sectionType, rootxpath, xpath, forMatched, evalResults, title);
			List<Field> fieldsRhs = AssetFieldHelper.findFieldsIncludeBlank(sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
					evalResults, title);
			copyBlankOrNotForSameAssetType(sectionType, xpathRhs, fields, fieldsRhs, evalResults, assets, false);
		} else {
			// Copy blank fields or not for Different Asset Type
			copyBlankOrNotForDiffAssetType(sectionTypeRhs, rootxpathRhs, xpathRhs, 
					forMatchedRhs, fields, evalResults, title);
		}
	}

	@ActionAnnotations.Action(name = "normalizationAppendFieldLabel", 
	params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"},
	useSuggestedValues = true)
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE }, 
			valueType = { DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING })
	public void appendField(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs,
			EvaluatorResults evalResults, Title title) {
		// Shares appendOrPrefixField with prefixField; true makes the source value go after the
		// target's text.
		appendOrPrefixField(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, 
				forMatchedRhs, evalResults, title, true);
	}

	@ActionAnnotations.Action(name = "normalizationPrefixFieldLabel", 
	params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"},
	useSuggestedValues = true)
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE }, 
			valueType = { DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING })
	public void prefixField(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs,
			EvaluatorResults evalResults, Title title) {
		// false makes the source value go in front of the target's text.
		appendOrPrefixField(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, 
				forMatchedRhs, evalResults, title, false);
	}

	/**
	 * The source fields may live on a series rather than on the package title, which is why the
	 * action takes a TitleExt.
	 */
	@ActionAnnotations.Action(name = "normalizationCopyNonPackageLabel", 
	params = {"fieldType", "sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "titleExt"},
	useSuggestedValues = true, 
	fieldTypesAllowed = { FieldType.ASSET, FieldType.LICENSE, FieldType.ENHANCEMENT}, 
	assetTypesAllowed = "SERIES.*",
	assetTypesDisallowed= { })
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE }, 
			valueType = { DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE })
	public void copyNonPackage(FieldType fieldType, String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs,
			EvaluatorResults evalResults, TitleExt titleExt) {
		// Matched mode looks the source up in titleExt.getSeries(); otherwise titleExt.getFields
		// reads it by fieldType. An EvaluatorException is logged and rethrown as a
		// RuntimeException, ending the action.
		List<? extends IField> fields;
		if (forMatched) {
			fields = 
					AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, titleExt.getSeries(), false);
		} else {
			try {
				fields = titleExt.getFields(fieldType, sectionType, xpath);
			} catch (EvaluatorException e) {
				logger.error(e);
				throw new RuntimeException(e);
			} 
		}
		// Only the first source value is used; it is written through NormalizationChangeAction to
		// the right-hand selection on the title. With no source field the target is left as it is.
		if (!fields.isEmpty()) {
			String value = fields.get(0).getValue();
			NormalizationChangeAction changer = new NormalizationChangeAction(sectionTypeRhs, rootxpathRhs, xpathRhs, 
					forMatchedRhs, value, evalResults, titleExt.getTitle());
			changer.change();
		}
	}

	/**
	 * Behaves like copyIncludeBlanks, except that enhancement fields on a title without a ref id
	 * are skipped entirely.
	 */
	@ActionAnnotations.Action(name = "normalizationOverrideLabel", 
	params = {"fieldType", "sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "titleExt"}, useSuggestedValues = true, fieldTypesAllowed = { FieldType.ASSET, FieldType.LICENSE, FieldType.ENHANCEMENT }, assetTypesAllowed = {}, assetTypesDisallowed = { }, allowAssets = false)
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.COMPLEX, DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE }, 
			valueType = { DataTypes.COMPLEX, DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE })
	public void copyOverride(FieldType fieldType, String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs,
			EvaluatorResults evalResults, TitleExt titleExt) {
		if (fieldType.equals(FieldType.ENHANCEMENT) && !titleExt.hasRefId()) {
			return;
		}

		copyIncludeBlanks(fieldType, sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, 
				forMatchedRhs, evalResults, titleExt);
	}

	/**
	 * Returns the schema cardinality of each node along xpath for the section type. For a
	 * custom-field xpath, if the custom field is not multi-value, the cardinality of the first
	 * node named "CustomField" is forced to 1; the break makes sure only that node is changed.
	 */
	public static List<XpathNodeCardinality> getXpathCardinality( String sectionType, String xpath ) {
		SearchSchemaHelper ssh = new SearchSchemaHelper();
		
		List<XpathNodeCardinality> nodes = ssh.getXpathCardinality(sectionType, xpath);
		if ( xpath.startsWith("/Fields/CustomFields/CustomField[@name=")) {
			if (!customFieldIsMultiValue(sectionType, xpath)) {
				for (XpathNodeCardinality node : nodes) {
					if ("CustomField".equals(node.getNodeName())) {
						node.setCardinality(1);
						break;
					}
				}
			}
		}
		return nodes;
	}
	
	private static boolean customFieldIsMultiValue(String assetType, String xpath) {
		// The name is the text between the first '=' and the first ']':
		// "/Fields/CustomFields/CustomField[@name=Genre]/Value" gives "Genre". Quotes around the
		// name would stay part of it and then have to match the stored name exactly.
		String customFieldName =  xpath.substring(xpath.indexOf('=') + 1, xpath.indexOf(']'));
		// A "NEW/" prefix is stripped so the type can match a group's asset path, such as
		// "NEW/SERIES" becoming "SERIES".
		if (assetType.startsWith("NEW/")) {
			assetType = assetType.substring(4);
		}
		// The custom field manager is looked up through InjectionUtil on every call.
		ICustomFieldManager custManager = 
				InjectionUtil.injectInstance(
						"cms/CustomFieldManagerService/local",
				ICustomFieldManager.class);
		// The first group and field with matching path and name and a non-null multiValue flag
		// decide the result: "Y" in any case means multi-value. A null flag lets the search
		// continue, and no decisive match at all gives false.
		for (CustomFieldGroup group : custManager.getAllGroups()) {
			if (group.getAssetPath().equals(assetType)) {
				for (CustomField field : group.getCustomFieldList()) {
					if (field.getName().equals(customFieldName)) {
						if (field.getMultiValue() != null) {
							return "Y".equalsIgnoreCase(field.getMultiValue());
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Copies source values to the target and, unlike copy, clears the target when the source is
	 * blank or absent.
	 */
	@ActionAnnotations.Action(name = "normalizationCopyIncludeBlanksLabel", 
	params = {"fieldType", "sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "titleExt"},
	useSuggestedValues = true, fieldTypesAllowed = { FieldType.ASSET, FieldType.LICENSE, FieldType.ENHANCEMENT}, assetTypesDisallowed= { })
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE }, 
			valueType = { DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE })
	public void copyIncludeBlanks(FieldType fieldType, String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs,
			EvaluatorResults evalResults, TitleExt titleExt) {
		// Matched mode reads the source from the title, unlike copyNonPackage, which reads from
		// the series. Otherwise titleExt.getFields is used, and an EvaluatorException is logged
		// and rethrown unchecked.
		List<? extends IField> fields;
		if (forMatched) {
			fields = 
					AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, titleExt.getTitle(), 
							false);
		} else {
			try {
				fields = titleExt.getFields(fieldType, sectionType, xpath);
			} catch (EvaluatorException e) {
				logger.error(e);
				throw new RuntimeException(e);
			}
		}
		if (!fields.isEmpty()) {
			// Same asset type: assets come from titleExt.getAsset(sectionType), both sides are
			// looked up with blanks included, and copyBlank is true, so a blank source value
			// removes a filled target field.
			if (AssetFieldHelper.isSameSectionType(sectionType, sectionTypeRhs)) {
				List<Asset> assets = titleExt.getAsset(sectionType);
				List<Field> leftFields = AssetFieldHelper.findFieldsIncludeBlank(sectionType, rootxpath, xpath, forMatched, 
						evalResults, titleExt.getTitle());
				List<Field> fieldsRhs = AssetFieldHelper.findFieldsIncludeBlank(sectionTypeRhs, rootxpathRhs, xpathRhs, 
						forMatchedRhs, evalResults, titleExt.getTitle());
				copyBlankOrNotForSameAssetType(sectionType, xpathRhs, leftFields, fieldsRhs, evalResults, assets, true);
			} else {
				// Copy blank fields or not for Different Asset Type
				copyBlankOrNotForDiffAssetType(sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, fields, evalResults, 
						titleExt.getTitle());
			}
		} else if (!forMatched && titleExt.fieldCanBeThere(fieldType, sectionType, xpath)) {
			remove(sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, evalResults, titleExt.getTitle());
		} else if (forMatched) {
			// Matched mode with no source field: rootxpath is passed as both root and field xpath
			// against the series, with the last flag true; the target is removed only if that
			// lookup finds something.
			List<Field> childMatchedFields = 
					AssetFieldHelper.findFields(sectionType, rootxpath, rootxpath, forMatched, evalResults, titleExt.getSeries(),
							true);
			if (!childMatchedFields.isEmpty()) {
				remove(sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, evalResults, titleExt.getTitle());
			}
		}
	}

	@ActionAnnotations.Action(name = "normalizationPrefixFromNonPackageLabel", 
	params = {"fieldType", "sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "titleExt"}, 
	useSuggestedValues = true, 
	fieldTypesAllowed = { FieldType.ASSET, FieldType.LICENSE, FieldType.ENHANCEMENT}, 
	assetTypesAllowed = "SERIES.*", assetTypesDisallowed= { })
	@ActionAnnotations.GenericTypeMapping(
	dataType =
	{ DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE }, 
	valueType = 
	{ DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING })
	public void prefixNonPackage(FieldType fieldType, String sectionType, String rootxpath, String xpath, Boolean forMatched, 
			String sectionTypeRhs, String rootxpathRhs, String xpathRhs, Boolean forMatchedRhs,
			EvaluatorResults evalResults, TitleExt titleExt ) {
		// Reads the first source value, from the series in matched mode or through
		// titleExt.getFields otherwise, and prepends it to every existing target field.
		List<? extends IField> fields;
		if (forMatched) {
			fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, titleExt.getSeries(), 
					false);
		} else {
			try {
				fields = titleExt.getFields(fieldType, sectionType, xpath);
			} catch (EvaluatorException e) {
				logger.error(e);
				throw new RuntimeException(e);
			}
		}
		if ( !fields.isEmpty()) {
			String value = fields.get(0).getValue();

			// prepend to existing values
			List<Field> fieldsRhs = AssetFieldHelper.findFields(sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
					evalResults, titleExt.getTitle(), false);
			// Only target fields that already exist are changed, and setValue takes the combined
			// string: source "S1 " and target "Pilot" give "S1 Pilot".
			for (Field field : fieldsRhs) {
				field.setValue(value + field.getValue());
			}
		}
	}

	@ActionAnnotations.Action(name = "normalizationAppendFromNonPackageLabel", 
	params = {"fieldType", "sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "titleExt"}, 
	useSuggestedValues = true, 
	fieldTypesAllowed = { FieldType.ASSET, FieldType.LICENSE, FieldType.ENHANCEMENT }, 
	assetTypesAllowed = "SERIES.*", assetTypesDisallowed= { })
	@ActionAnnotations.GenericTypeMapping(
	dataType = 
	{ DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.BOOLEAN, DataTypes.DATE, DataTypes.TIME, DataTypes.TIMECODE }, 
	valueType =
	{ DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING, DataTypes.STRING })
	public void appendNonPackage(FieldType fieldType, String sectionType, String rootxpath, String xpath, Boolean forMatched, 
			String sectionTypeRhs, String rootxpathRhs, String xpathRhs, Boolean forMatchedRhs,
			EvaluatorResults evalResults, TitleExt titleExt ) {
		// Mirrors prefixNonPackage but appends: source " HD" and target "Pilot" give "Pilot HD".
		List<? extends IField> fields;
		if (forMatched) {
			fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, titleExt.getSeries(), 
					false);
		} else {
			try {
				fields = titleExt.getFields(fieldType, sectionType, xpath);
			} catch (EvaluatorException e) {
				logger.error(e);
				throw new RuntimeException(e);
			}
		}
		if ( !fields.isEmpty()) {
			String value = fields.get(0).getValue();

			// append to existing values
			List<Field> fieldsRhs = AssetFieldHelper.findFields(sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
					evalResults, titleExt.getTitle(), false);
			for (Field field : fieldsRhs) {
				field.setValue(field.getValue() + value);
			}
		}
	}
	
	@ActionAnnotations.Action(name = "normalizationCopyAssetLabel", 
	 	params = {"sectionType", "forMatched", "matchedItems", "titleExt" },
		useSuggestedValues = true,
		assetTypesAllowed = "SERIES.*", 
		assetTypesDisallowed = "SERIES/SEASON",
		xpathFilter = "")
	@ActionAnnotations.GenericTypeMapping(dataType = DataTypes.COMPLEX, valueType = DataTypes.COMPLEX)
	public void copyAsset(String sectionType, 
			Boolean forMatched, 
			EvaluatorResults evalResults, 
			TitleExt titleExt) {

		// Matched mode copies the matched assets of sectionType into a list; otherwise every asset
		// of that section type is taken from titleExt.
		List<Asset> assetsToCpy;

		if (forMatched) {
			assetsToCpy = new ArrayList<>();
			for (Asset asset : evalResults.getMatchedAssets(sectionType)) {
				assetsToCpy.add(asset);
			}
		} else {
			assetsToCpy = titleExt.getAsset(sectionType);
		}

		// The copies are added to the first PACKAGE asset, so the title must contain one; an empty
		// list makes get(0) throw IndexOutOfBoundsException.
		Asset packAsset = titleExt.getAsset("PACKAGE").get(0);
		for (Asset asset : assetsToCpy) {
			try {
				// Each asset is copied by TTVSpecHandler and the copy is attached, leaving the
				// source asset in place. An AssetCopyException ends the loop as a
				// RuntimeException, and copies already attached stay attached.
				packAsset.addChild(new TTVSpecHandler().copyAsset(asset, false));
			} catch (AssetCopyException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@ActionAnnotations.Action(name = "normalizationPrefixLabel", 
			params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void prefix(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, String value, 
			EvaluatorResults evalResults, Title title) {	
		// setTypedValue receives the combined string: value "New " and field "Title" give "New
		// Title".
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			field.setTypedValue(value + field.getValue());
		}
	}
                          
	@ActionAnnotations.Action(name = "normalizationAppendLabel", 
	params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void append(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {	
		// setTypedValue receives the combined string: field "Title" and value " (HD)" give "Title
		// (HD)".
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			field.setTypedValue(field.getValue() + value);
		}
	}

	@ActionAnnotations.Action(name = "removeFirstXCharsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.LONG })
	public void removeFirstXChars(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		// The Long count is clamped into int range: a negative count becomes 0 and leaves the text
		// unchanged, and a count at or above Integer.MAX_VALUE becomes Integer.MAX_VALUE.
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, 
				evalResults, title, false);
		for (Field field : fields) {
			String currentValue = field.getValue();
			int charsToTrim;
			if (value < 0) {
				charsToTrim = 0;
			} else if (value >= Integer.MAX_VALUE) {
				charsToTrim = Integer.MAX_VALUE;
			} else {
				charsToTrim = value.intValue();
			}
			// "ABCDEF" with 2 becomes "CDEF", and with 6 becomes the empty string. With 7, more
			// than the length, remove is called with this action's own selectors and the loop
			// moves on to the next field.
			if (charsToTrim > currentValue.length()) {
				remove(sectionType, rootxpath, xpath, forMatched, evalResults, title); 
				continue;
			}
			field.setTypedValue(currentValue.substring(charsToTrim, currentValue.length()));
		}
	}

	@ActionAnnotations.Action(name = "removeLastXCharsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.LONG })
	public void removeLastXChars(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		// Uses the same clamping as removeFirstXChars but cuts from the end: "ABCDEF" with 2
		// becomes "ABCD", with 6 becomes "", and with 7 remove is called with the same selectors.
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, 
				evalResults, title, false);
		for (Field field : fields) {
			String currentValue = field.getValue();
			int charsToTrim;
			if (value < 0) {
				charsToTrim = 0;
			} else if (value >= Integer.MAX_VALUE) {
				charsToTrim = Integer.MAX_VALUE;
			} else {
				charsToTrim = value.intValue();
			}
			if (charsToTrim  > currentValue.length()) {
				remove(sectionType, rootxpath, xpath, forMatched, evalResults, title); 
				continue;
			}
			field.setTypedValue(currentValue.substring(0, currentValue.length() - charsToTrim));
		}
	}
	
	@ActionAnnotations.Action(name = "normalizationAddDaysLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.DATE }, valueType = { DataTypes.LONG })
	public void addDays(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		// A negative day count becomes a subtraction of its absolute value, so -3 subtracts 3
		// days. The year, month, hour, minute and second actions pass their sign straight through
		// instead.
		addTimeWithValue(sectionType, rootxpath, xpath, forMatched, Math.abs(value), evalResults, title, value < 0, TIME_UNIT_DAY);
	}
	
	@ActionAnnotations.Action(name = "normalizationSetTimeLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.DATE }, valueType = { DataTypes.TIME })
	public void setTime(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, 
				evalResults, title, false);
		// The time string is applied to each matched date field by TimeHelper.setTime.
		TimeHelper.setTime(value, fields);
	}
	
	@ActionAnnotations.Action(name = "normalizationAddTimeLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.TIME, DataTypes.TIME })
	public void addTime(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, 
				evalResults, title, false);
		// The TIME-typed value string is added to each field by TimeHelper; subtractTime uses the
		// same call with true.
		TimeHelper.addTime(value, false, fields);
	}
	
	/**
	 * Two overloads share this action name: this one takes the amount from right-hand fields, and
	 * the one below takes a literal number. The parameter lists tell them apart.
	 */
	@ActionAnnotations.Action(name = "normalizationAddYearsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE }, valueType = { DataTypes.LONG })
	public void addYears(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs, 
			EvaluatorResults evalResults, Title title) {
		// The final arguments select addition and the unit; each add and subtract action differs
		// only in these two.
		addTimeWithFieldValue(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				evalResults, title, false, TIME_UNIT_YEAR);
	}
	
	@ActionAnnotations.Action(name = "normalizationAddYearsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE }, valueType = { DataTypes.LONG })
	public void addYears(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		// The literal amount goes through addTimeWithValue, which clamps it into int range.
		addTimeWithValue(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, false, TIME_UNIT_YEAR);
	}
	
	@ActionAnnotations.Action(name = "normalizationAddMonthsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE }, valueType = { DataTypes.LONG })
	public void addMonths(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs, 
			EvaluatorResults evalResults, Title title) {
		addTimeWithFieldValue(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				evalResults, title, false, TIME_UNIT_MONTH);
	}
	
	@ActionAnnotations.Action(name = "normalizationAddMonthsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE }, valueType = { DataTypes.LONG })
	public void addMonths(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		addTimeWithValue(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, false, TIME_UNIT_MONTH);
	}
	
	@ActionAnnotations.Action(name = "normalizationAddDaysLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE }, valueType = { DataTypes.LONG })
	public void addDays(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs, 
			EvaluatorResults evalResults, Title title) {
		addTimeWithFieldValue(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				evalResults, title, false, TIME_UNIT_DAY);
	}
	
	@ActionAnnotations.Action(name = "normalizationAddHoursLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.LONG, DataTypes.LONG })
	public void addHours(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs, 
			EvaluatorResults evalResults, Title title) {
		addTimeWithFieldValue(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				evalResults, title, false, TIME_UNIT_HOUR);
	}
	
	@ActionAnnotations.Action(name = "normalizationAddHoursLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.LONG, DataTypes.LONG })
	public void addHours(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		addTimeWithValue(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, false, TIME_UNIT_HOUR);
	}
	
	@ActionAnnotations.Action(name = "normalizationAddMinutesLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.LONG, DataTypes.LONG })
	public void addMinutes(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs, 
			EvaluatorResults evalResults, Title title) {
		addTimeWithFieldValue(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				evalResults, title, false, TIME_UNIT_MINUTE);
	}
	
	@ActionAnnotations.Action(name = "normalizationAddMinutesLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.LONG, DataTypes.LONG })
	public void addMinutes(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		addTimeWithValue(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, false, TIME_UNIT_MINUTE);
	}
	
	@ActionAnnotations.Action(name = "normalizationAddSecondsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.LONG, DataTypes.LONG })
	public void addSeconds(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs, 
			EvaluatorResults evalResults, Title title) {
		addTimeWithFieldValue(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				evalResults, title, false, TIME_UNIT_SECOND);
	}
	
	@ActionAnnotations.Action(name = "normalizationAddSecondsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.LONG, DataTypes.LONG })
	public void addSeconds(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		addTimeWithValue(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, false, TIME_UNIT_SECOND);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractTimeLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.TIME, DataTypes.TIME })
	public void subtractTime(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, 
				evalResults, title, false);
		TimeHelper.addTime(value, true, fields);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractYearsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE }, valueType = { DataTypes.LONG })
	public void subtractYears(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs, 
			EvaluatorResults evalResults, Title title) {
		addTimeWithFieldValue(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				evalResults, title, true, TIME_UNIT_YEAR);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractYearsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE }, valueType = { DataTypes.LONG })
	public void subtractYears(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		addTimeWithValue(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, true, TIME_UNIT_YEAR);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractMonthsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE }, valueType = { DataTypes.LONG })
	public void subtractMonths(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs, 
			EvaluatorResults evalResults, Title title) {
		addTimeWithFieldValue(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				evalResults, title, true, TIME_UNIT_MONTH);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractMonthsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE }, valueType = { DataTypes.LONG })
	public void subtractMonths(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		addTimeWithValue(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, true, TIME_UNIT_MONTH);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractDaysLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE }, valueType = { DataTypes.LONG })
	public void subtractDays(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs, 
			EvaluatorResults evalResults, Title title) {
		addTimeWithFieldValue(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				evalResults, title, true, TIME_UNIT_DAY);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractDaysLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE }, valueType = { DataTypes.LONG })
	public void subtractDays(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		addTimeWithValue(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, true, TIME_UNIT_DAY);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractHoursLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.LONG, DataTypes.LONG })
	public void subtractHours(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs, 
			EvaluatorResults evalResults, Title title) {
		addTimeWithFieldValue(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				evalResults, title, true, TIME_UNIT_HOUR);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractHoursLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.LONG, DataTypes.LONG })
	public void subtractHours(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		addTimeWithValue(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, true, TIME_UNIT_HOUR);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractMinutesLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.LONG, DataTypes.LONG })
	public void subtractMinutes(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs, 
			EvaluatorResults evalResults, Title title) {
		addTimeWithFieldValue(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				evalResults, title, true, TIME_UNIT_MINUTE);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractMinutesLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.LONG, DataTypes.LONG })
	public void subtractMinutes(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		addTimeWithValue(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, true, TIME_UNIT_MINUTE);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractSecondsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "sectionTypeRhs", "rootxpathRhs", "xpathRhs", 
			"forMatchedRhs", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.LONG, DataTypes.LONG })
	public void subtractSeconds(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs, 
			EvaluatorResults evalResults, Title title) {
		addTimeWithFieldValue(sectionType, rootxpath, xpath, forMatched, sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				evalResults, title, true, TIME_UNIT_SECOND);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractSecondsLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = {DataTypes.DATE, DataTypes.TIME }, valueType = { DataTypes.LONG, DataTypes.LONG })
	public void subtractSeconds(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		addTimeWithValue(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, true, TIME_UNIT_SECOND);
	}
	
	/**
	 * Each right-hand field with a non-null typed value is applied in turn to every left-hand date
	 * field, so two right-hand values 2 and 3 are both applied.
	 */
	private void addTimeWithFieldValue(String sectionType, String rootxpath, String xpath, Boolean forMatched, String sectionTypeRhs,
			String rootxpathRhs, String xpathRhs, Boolean forMatchedRhs, EvaluatorResults evalResults, Title title, 
			boolean subtract, String timeUnit) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		List<Field> fieldsToBeAdd = AssetFieldHelper.findFields(sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				evalResults, title, false);

		for (Field field : fieldsToBeAdd) {
			if (field.getTypedValue() != null) {
				// The typed value must be a Long, otherwise the cast throws ClassCastException;
				// intValue keeps only its low 32 bits.
				Integer timeToAdd  = ((Long) field.getTypedValue()).intValue();
				TimeHelper.addTime(timeToAdd, timeUnit, subtract, fields);
			}
		}
	}

	/**
	 * Clamps the Long amount into int range before TimeHelper applies it to every selected field:
	 * 5,000,000,000 becomes Integer.MAX_VALUE, and -5,000,000,000 becomes Integer.MIN_VALUE.
	 */
	private void addTimeWithValue(String sectionType, String rootxpath, String xpath, Boolean forMatched, Long value, 
			EvaluatorResults evalResults, Title title, 
			boolean subtract, String timeUnit) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		int timeToAdd;
		if (value >= Integer.MAX_VALUE) {
			timeToAdd = Integer.MAX_VALUE;
		} else if (value <= Integer.MIN_VALUE) {
			timeToAdd = Integer.MIN_VALUE;
		} else {
			timeToAdd = value.intValue();
		}
		TimeHelper.addTime(timeToAdd, timeUnit, subtract, fields);
	}
	
	@ActionAnnotations.Action(name = "normalizationAddTimeCodeLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"})
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.TIMECODE }, valueType = { DataTypes.TIMECODE })
	public void addTimeCode(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, String value,
			EvaluatorResults evalResults, Title title) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, 
				evalResults, title, false);
		// Frame rates are keyed by asset id, so TimeHelper can convert each timecode with the rate
		// of its own asset.
		Map<Long, String> frameRateMap = getFrameRates(sectionType, title);
		TimeHelper.addTimeCode(value, frameRateMap, false, fields);
	}
	
	@ActionAnnotations.Action(name = "normalizationSubtractTimeCodeLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.TIMECODE }, valueType = { DataTypes.TIMECODE })
	public void subtractTimeCode(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, String value,
			EvaluatorResults evalResults, Title title) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, 
				evalResults, title, false);
		Map<Long, String> frameRateMap = getFrameRates(sectionType, title);
		// The same path as addTimeCode, with true selecting subtraction.
		TimeHelper.addTimeCode(value, frameRateMap, true, fields);
	}
	
	/**
	 * Writes today's date plus a number of days, formatted as yyyy-MM-dd, into the selection
	 * through NormalizationChangeAction.
	 */
	@ActionAnnotations.Action(name = "normalizationCurrentDatePlus", params = {
	"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })	
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.DATE }, valueType = { DataTypes.LONG })         
	public void currentDatePlus(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value,
			EvaluatorResults evalResults, Title title) {
		GregorianCalendar calendar = new GregorianCalendar();
		String format = "yyyy-MM-dd";
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		// value must parse as an int; "-1" gives yesterday and "0" gives today. The date uses the
		// default time zone, and a non-numeric value throws NumberFormatException.
		calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(value));
		NormalizationChangeAction changer = new NormalizationChangeAction(sectionType, rootxpath, xpath, forMatched, 
				formatter.format(calendar.getTime()), evalResults, title);
		changer.change();
	}

	@ActionAnnotations.Action(name = "normalizationTruncateLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.LONG })
	public void truncate(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		// Keeps the first value characters of each field, with the same clamping as
		// removeFirstXChars: "ABCDEF" with 3 becomes "ABC".
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			String currentValue = field.getValue();
			int endIndex;
			if (value < 0) {
				endIndex = 0;
			} else if (value >= Integer.MAX_VALUE) {
				endIndex = Integer.MAX_VALUE;
			} else {
				endIndex = value.intValue();
			}
			// When the text is shorter than the limit, only the local endIndex is lowered and the
			// field keeps its value. A limit of 0, which includes any negative input, calls remove
			// with this action's selectors.
			if (currentValue.length() < endIndex) {
				endIndex = currentValue.length();
			} else if (endIndex < 1) {
				remove(sectionType, rootxpath, xpath, forMatched, evalResults, title);
			} else {
				field.setTypedValue(currentValue.substring(0, endIndex));
			}
		}
	}

	@ActionAnnotations.Action(name = "normalizationMultiplyLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.LONG, DataTypes.FLOAT }, 
			valueType = { DataTypes.LONG, DataTypes.FLOAT })

	public void multiply(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {		
		// Fields are handled by their data type string: "float" and "integer" are computed, and
		// fields of any other data type are left unchanged.
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {

			// Building the BigDecimal from the float's string form avoids binary fraction noise:
			// 1.1f becomes 1.1 rather than 1.100000023841858. So 1.1 times "3" gives exactly 3.3,
			// converted back to float.
			if (field.getDataType().equals("float")) {
				Float fieldValue = (Float) field.getTypedValue();
				BigDecimal val1 = new BigDecimal(fieldValue + "");
				BigDecimal val2 = new BigDecimal(value);

				fieldValue = val1.multiply(val2).floatValue();

				// A product beyond float range gives infinity, and the field then keeps its old
				// value.
				if (!Float.isInfinite(fieldValue)) {
					field.setTypedValue(fieldValue);
				}
			} else if (field.getDataType().equals("integer")) {
				Long fieldValue = (Long) field.getTypedValue();
				// The arithmetic is done in long. For an integer field the value must parse as a whole number; "1.5" throws
				// NumberFormatException. This applies to subtract, add and divide as well.
				fieldValue = fieldValue * Long.parseLong(value);
				field.setTypedValue(fieldValue);
			}
		}
	}

	@ActionAnnotations.Action(name = "normalizationSubtractLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.LONG, DataTypes.FLOAT }, 
			valueType = { DataTypes.LONG, DataTypes.FLOAT })
	public void subtract(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {

		// Float subtraction goes through BigDecimal, as in multiply: 5.3 minus "0.1" gives 5.2.
		// Integer fields use long arithmetic.
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {

			if (field.getDataType().equals("float")) {
				Float fieldValue = (Float) field.getTypedValue();
				BigDecimal val1 = new BigDecimal(fieldValue + "");
				BigDecimal val2 = new BigDecimal(value);

				fieldValue = val1.subtract(val2).floatValue();

				// An infinite result leaves the field unchanged.
				if (!Float.isInfinite(fieldValue)) {
					field.setTypedValue(fieldValue);
				}
			} else if (field.getDataType().equals("integer")) {
				Long fieldValue = (Long) field.getTypedValue();
				fieldValue = fieldValue - Long.parseLong(value);
				field.setTypedValue(fieldValue);
			}
		}
	}

	@ActionAnnotations.Action(name = "normalizationAddLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.LONG, DataTypes.FLOAT }, 
			valueType = { DataTypes.LONG, DataTypes.FLOAT })
	public void add(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		// Float addition goes through BigDecimal, as in multiply: 0.1 plus "0.2" gives exactly 0.3
		// before conversion back to float.
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {

			if (field.getDataType().equals("float")) {
				Float fieldValue = (Float) field.getTypedValue();

				BigDecimal val1 = new BigDecimal(fieldValue + "");
				BigDecimal val2 = new BigDecimal(value);

				fieldValue = val1.add(val2).floatValue();

				// An infinite result leaves the field unchanged.
				if (!Float.isInfinite(fieldValue)) {
					field.setTypedValue(fieldValue);
				}
			} else if (field.getDataType().equals("integer")) {
				Long fieldValue = (Long) field.getTypedValue();
				fieldValue = fieldValue + Long.parseLong(value);
				field.setTypedValue(fieldValue);
			}
		}
	}

	@ActionAnnotations.Action(name = "normalizationDivideLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.LONG, DataTypes.FLOAT }, 
			valueType = { DataTypes.LONG, DataTypes.FLOAT })
	public void divide(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		// Any numeric form of zero, such as "0" or "0.0", ends the action before fields are read.
		// A non-numeric value throws NumberFormatException here.
		if (Float.parseFloat(value) == 0) {
			return;
		}

		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {

			if (field.getDataType().equals("float")) {
				Float fieldValue = (Float) field.getTypedValue();
				BigDecimal val1 = new BigDecimal(fieldValue + "");
				BigDecimal val2 = new BigDecimal(value);

				// Float division keeps 10 decimal places with half-up rounding: 10 divided by "3"
				// gives 3.3333333333, which becomes 3.3333333f.
				fieldValue = val1.divide(val2, 10, BigDecimal.ROUND_HALF_UP).floatValue();

				if (!Float.isInfinite(fieldValue)) {
					field.setTypedValue(fieldValue);
				}
			} else if (field.getDataType().equals("integer")) {
				Long fieldValue = (Long) field.getTypedValue();
				// Long division truncates toward zero: 7 divided by "2" gives 3, and -7 gives -3.
				fieldValue = fieldValue / Long.parseLong(value);
				field.setTypedValue(fieldValue);
			}
		}
	}

	@ActionAnnotations.Action(name = "normalizationRoundLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.FLOAT }, 
			valueType = { DataTypes.LONG })
	public void round(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, Long value, EvaluatorResults evalResults, Title title) {
		// A negative digit count, or one too large for an int, makes the action do nothing.
		if (value < 0 || value >= Integer.MAX_VALUE) {
			return;
		}
		int roundDigits = value.intValue();

		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			// The field's typed value must be a Float.
			Float fieldValue = (Float) field.getTypedValue();
			if (roundDigits == 0) {
				// Math.round on a float returns an int, which is boxed back into a Float: 2.5
				// becomes 3.0 and -2.5 becomes -2.0.
				field.setTypedValue(new Float(Math.round(fieldValue)));
			} else {
				// The value is scaled by 10 to the digit count, rounded and scaled back: 3.14159
				// with 2 gives round(314.159) = 314, then 3.14.
				double mult = Math.pow(10, roundDigits);
				fieldValue = new Float(Math.round(fieldValue * mult) / mult);
				field.setTypedValue(fieldValue);
			}
		}
	}

	@ActionAnnotations.Action(name = "normalizationRemoveLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "matchedItems", "title" })
	@ActionAnnotations.GenericTypeMapping(
			dataType = { DataTypes.COMPLEX, DataTypes.STRING, DataTypes.FLOAT, DataTypes.LONG, DataTypes.DATE, 
			DataTypes.BOOLEAN, DataTypes.TIME, DataTypes.TIMECODE }, 
			valueType = { DataTypes.COMPLEX, DataTypes.COMPLEX, DataTypes.COMPLEX, DataTypes.COMPLEX, DataTypes.COMPLEX, 
			DataTypes.COMPLEX, DataTypes.COMPLEX, DataTypes.COMPLEX })
	public void remove(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, EvaluatorResults evalResults, Title title) {
		// An empty xpath means whole assets are removed: only the matched assets of the type when
		// forMatched is set, otherwise every asset whose lineage equals the section type segments.
		if (forMatched && xpath.isEmpty()) {
			// remove each asset that was selected
			AssetFieldHelper.removeAssets(evalResults.getMatchedAssets(sectionType));
		} else if (xpath.isEmpty()) {
			// remove all of the asset types
			AssetFieldHelper.removeAssets(title.getAsset().getAllAssetsWithLineage(breakApartAssetType(sectionType)));
		} else {
			// remove the field
			List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, 
					title, true);
			// remove it from the asset's list of fields
			for (Field field : fields) {
				// Each field is detached from its own parent asset's field list; this lookup
				// passes true as its last flag, unlike most lookups in this class.
				field.getParentAsset().getFields().remove(field);
			}
			// The index cleanup runs only when at least one field was removed.
			if (!fields.isEmpty()) {
				// fix the field indexes
				FieldIndexCleaner.fixIndexOnRemove(sectionType, xpath, title);
			}
		}
	}
	
	/**
	 * StringTokenizer drops empty segments, unlike String.split: "/SERIES//SEASON/" gives [SERIES,
	 * SEASON].
	 */
	private List<String> breakApartAssetType(String assetType) {
		List<String> assetTypes = new ArrayList<>();
		StringTokenizer st = new StringTokenizer(assetType, "/");
		while (st.hasMoreTokens()) {
			assetTypes.add(st.nextToken());
		}
		return assetTypes;
	}

	@ActionAnnotations.Action(
			name = "normalizationReplaceLabel", 
			params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "value2", "matchedItems", "title" },
			parmLabels={"", "", "", "", "find", "replace", "", ""}
	)
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void replace(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, String value, String value2, EvaluatorResults evalResults, Title title) {
		// String.replace swaps every literal occurrence with no regex meaning: "Part 1 - Part 2"
		// with "Part" and "Pt" gives "Pt 1 - Pt 2".
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			field.setValue(field.getValue().replace(value, value2));
		}
	}

	@ActionAnnotations.Action(name = "normalizationReplaceRegexLabel", 
	params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "value2", "matchedItems", "title" }, 
			parmLabels={"", "", "", "", "find", "replace", "", ""}) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void replaceRegex(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, String value2, EvaluatorResults evalResults, 
			Title title) {
		// value is a Java regular expression and value2 a replacement in which $ and \ are
		// special. "[0-9]+" with "#" turns "Ep 12" into "Ep #", and an invalid pattern throws
		// PatternSyntaxException.
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			field.setValue(field.getValue().replaceAll(value, value2));
		}
	}

	/**
	 * Inserts a segment before every segment equal to find. "A/B/C" with find "B" and insert "X"
	 * gives "A/X/B/C"; with find "A" it gives "X/A/B/C". Leading, trailing and doubled slashes are
	 * dropped because the path is tokenized.
	 */
	@ActionAnnotations.Action(name = "normalizationInsertBeforeLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "value2", "matchedItems", "title" }, parmLabels={"", "", "", "", "find", "insert", "", ""}, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void insertBefore(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, String value2, EvaluatorResults evalResults, 
			Title title) {
		String find = value;
		String insert = value2;
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			List<String> categoryList = breakApartCategory(field.getValue());
			StringBuilder result = new StringBuilder();
			for ( int i = 0; i < categoryList.size(); i++ ) {
				if (categoryList.get(i).equals(find)) {
					// At position 0 the separator goes after the inserted segment, since the
					// matched segment itself gets no separator in front of it.
					if (i > 0) { 
						result.append(CATEGORY_SEPERATOR); 
					}
					result.append(insert);
					if (i == 0) {
						result.append(CATEGORY_SEPERATOR);
					}
				}
				if ( i > 0) { 
					result.append(CATEGORY_SEPERATOR); 
				}
				result.append(categoryList.get(i));
			}
			field.setValue(result.toString());
		}
	}

	/**
	 * Inserts a segment after every segment equal to find: "A/B/C" with find "B" and insert "X"
	 * gives "A/B/X/C".
	 */
	@ActionAnnotations.Action(name = "normalizationInsertAfterLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "value2", "matchedItems", "title" }, parmLabels={"", "", "", "", "find", "insert", "", ""}, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void insertAfter(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, String value2, EvaluatorResults evalResults, 
			Title title) {
		String find = value;
		String insert = value2;
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			List<String> categoryList = breakApartCategory(field.getValue());
			StringBuilder result = new StringBuilder();
			for ( int i = 0; i < categoryList.size(); i++ ) {
				if (i > 0) { 
					result.append(CATEGORY_SEPERATOR); 
				}
				result.append(categoryList.get(i));
				if (categoryList.get(i).equals(find)) {
					result.append(CATEGORY_SEPERATOR);
					result.append(insert);
				}
			}
			field.setValue(result.toString());
		}
	}

	/**
	 * Replaces the segment just before each match: "A/B/C" with find "C" and replace "X" gives
	 * "A/X/C". A match in first position has no predecessor and changes nothing.
	 */
	@ActionAnnotations.Action(name = "normalizationReplaceBeforeLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "value2", "matchedItems", "title" }, parmLabels={"", "", "", "", "find", "replace", "", ""}, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void replaceBefore(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, String value2, EvaluatorResults evalResults, 
			Title title) {
		String find = value;
		String replace = value2;
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			List<String> categoryList = breakApartCategory(field.getValue());
			for ( int i = 0; i < categoryList.size(); i++ ) {
				if ( categoryList.get(i).equals(find) ) { 
					if ( i > 0 ) { 
						categoryList.set(i-1, replace);
					}
				}
			}
			field.setValue(buildCategory(categoryList));
		}
	}

	/**
	 * Replaces the segment just after each match: "A/B/C" with find "A" and replace "X" gives
	 * "A/X/C". A match in last position changes nothing. If replace equals find, the replaced
	 * segment matches in turn, so "A/B/C" with "A" and "A" gives "A/A/A".
	 */
	@ActionAnnotations.Action(name = "normalizationReplaceAfterLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "value2", "matchedItems", "title" }, parmLabels={"", "", "", "", "find", "replace", "", ""}, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void replaceAfter(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, String value2, EvaluatorResults evalResults, 
			Title title) {
		String find = value;
		String replace = value2;
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			List<String> categoryList = breakApartCategory(field.getValue());
			for ( int i = 0; i < categoryList.size(); i++ ) {
				if ( categoryList.get(i).equals(find) ) { 
					if ( i < categoryList.size() - 1 ) { 
						categoryList.set(i+1, replace);
					}
				}
			}
			field.setValue(buildCategory(categoryList));
		}
	}

	/**
	 * Removes the segment just before each match: "A/B/C" with find "C" gives "A/C".
	 */
	@ActionAnnotations.Action(name = "normalizationRemoveBeforeLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" }, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void removeBefore(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		String find = value;
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			List<String> categoryList = breakApartCategory(field.getValue());
			for ( int i = 0; i < categoryList.size(); i++ ) {
				if ( categoryList.get(i).equals(find) ) { 
					if ( i > 0 ) { 
						categoryList.remove(i-1);
						// The removal shifts the matched segment left by one, so i is stepped back
						// to it; the loop's increment then moves past it.
						i--;
					}
				}
			}
			field.setValue(buildCategory(categoryList));
		}
	}
                  
	/**
	 * Removes the segment just after each match: "A/B/C" with find "A" gives "A/C". The segment
	 * that moves into i + 1 is checked on the next iteration.
	 */
	@ActionAnnotations.Action(name = "normalizationRemoveAfterLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" }, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void removeAfter(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, Title title) {
		String find = value;
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			List<String> categoryList = breakApartCategory(field.getValue());
			for ( int i = 0; i < categoryList.size(); i++ ) {
				if ( categoryList.get(i).equals(find) ) { 
					if ( i < categoryList.size() - 1 ) { 
						categoryList.remove(i+1);
					}
				}
			}
			field.setValue(buildCategory(categoryList));
		}
	}

	/**
	 * Swaps the first segment for value: "/A/B/C" with "X" gives "X/B/C". A single-segment value
	 * such as "A" is left unchanged.
	 */
	@ActionAnnotations.Action(name = "normalizationReplaceTopLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" }, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void replaceTop(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, 
			Title title) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			String category = field.getValue();
			if ( category.startsWith(CATEGORY_SEPERATOR) ) { 
				category = category.substring(1);
			}
			if ( ! category.contains(CATEGORY_SEPERATOR) ) { 
				continue;
			}
			// The substring keeps the slash, so value is joined to the rest without adding one.
			category = category.substring(category.indexOf('/'));
			field.setValue(value + category);
		}
	}

	/**
	 * Swaps the last segment for value after dropping one trailing slash: "A/B/C" with "X" gives
	 * "A/B/X". Single-segment values are left unchanged.
	 */
	@ActionAnnotations.Action(name = "normalizationReplaceChildLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value","matchedItems", "title" }, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void replaceChild(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, 
			Title title) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);

		for (Field field : fields) {
			String category = field.getValue();
			if ( category.endsWith(CATEGORY_SEPERATOR) ) { 
				category = category.substring(0, category.length() - 1);
			}
			if ( ! category.contains(CATEGORY_SEPERATOR) ) { 
				continue;
			}
			category = category.substring(0, category.lastIndexOf('/') + 1);
			field.setValue(category + value);
		}
	}

	/**
	 * Replaces all segments but the last with value: "A/B/C" with "X" gives "X/C", and "A/B/"
	 * gives "X/B".
	 */
	@ActionAnnotations.Action(name = "normalizationReplaceParents", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" }, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void replaceParents(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, 
			Title title) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			String category = field.getValue();
			if ( category.endsWith(CATEGORY_SEPERATOR) ) { 
				category = category.substring(0, category.length() - 1);
			}
			if ( ! category.contains(CATEGORY_SEPERATOR) ) { 
				continue;
			}
			category = category.substring(category.lastIndexOf('/'), category.length());
			field.setValue(value + category);
		}
	}

	/**
	 * Keeps only the last segment: "A/B/C" gives "C", and "A/B/" gives "B". Single-segment values
	 * are left unchanged.
	 */
	@ActionAnnotations.Action(name = "normalizationRemoveParents", params = {"sectionType", "rootxpath", "xpath", "forMatched", "matchedItems", "title" }, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.COMPLEX })
	public void removeParents(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, EvaluatorResults evalResults, 
			Title title) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			String category = field.getValue();
			if ( category.endsWith(CATEGORY_SEPERATOR) ) { 
				category = category.substring(0, category.length() - 1);
			}
			if ( ! category.contains(CATEGORY_SEPERATOR) ) { 
				continue;
			}
			category = category.substring(category.lastIndexOf('/')+1, category.length());
			field.setValue(category);
		}
	}

	/**
	 * Drops the first segment: "/A/B/C" gives "B/C". Single-segment values are left unchanged.
	 */
	@ActionAnnotations.Action(name = "normalizationRemoveTop", params = {"sectionType", "rootxpath", "xpath", "forMatched", "matchedItems", "title" }, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.COMPLEX })
	public void removeTop(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, EvaluatorResults evalResults, 
			Title title) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			String category = field.getValue();
			if ( category.startsWith(CATEGORY_SEPERATOR) ) { 
				category = category.substring(1);
			}
			if ( ! category.contains(CATEGORY_SEPERATOR) ) { 
				continue;
			}
			category = category.substring(category.indexOf('/') + 1);
			field.setValue(category);
		}
	}

	/**
	 * Joins segments with the separator and adds no leading slash, so a round trip through
	 * breakApartCategory turns "/A//B/" into "A/B".
	 */
	private String buildCategory(List<String> category) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < category.size(); i++) {
			if (i > 0) {
				result.append(CATEGORY_SEPERATOR);
			}
			result.append(category.get(i));
		}
		return result.toString();
	}

	/**
	 * Splits a category path on the separator; empty segments from leading, trailing or doubled
	 * slashes are not returned.
	 */
	private List<String> breakApartCategory(String category) {
		List<String> result = new ArrayList<>();
		StringTokenizer tokenizer = new StringTokenizer(category, CATEGORY_SEPERATOR);
		while (tokenizer.hasMoreTokens()) {
			result.add(tokenizer.nextToken());
		}
		return result;
	}

	/**
	 * Puts value in front as a new top segment, adding a slash only when the path lacks one: "B/C"
	 * with "A" gives "A/B/C", and "/B/C" gives "A/B/C".
	 */
	@ActionAnnotations.Action(name = "normalizationAddTopLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" }, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void addTop(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, 
			Title title) {
		String top = value;
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			String category = field.getValue();
			if ( ! category.startsWith(CATEGORY_SEPERATOR) ) { 
				category = '/' + category;
			}
			field.setValue(top + category);
		}
	}

	/**
	 * Adds value as a new last segment, adding a slash only when missing: "A/B" with "C" gives
	 * "A/B/C", and "A/B/" gives the same.
	 */
	@ActionAnnotations.Action(name = "normalizationAddChildLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" }, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING } )
	public void addChild(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, 
			Title title) {
		String child = value;
		List<Field> fields  = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title,
				false);
		for (Field field : fields) {
			String category = field.getValue();
			if ( ! category.endsWith(CATEGORY_SEPERATOR) ) { 
				category += '/';
			}
			field.setValue(category + child);
		}
	}         

	@ActionAnnotations.Action(name = "normalizationReplaceTier1Label", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" }, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void replaceTier1(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, 
			Title title) {
		// Tier numbers count path segments from 1; replaceTier does the work for every tier
		// action.
		replaceTier(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, 1);
	}

	@ActionAnnotations.Action(name = "normalizationReplaceTier2Label", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" }, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void replaceTier2(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults, 
			Title title) {
		replaceTier(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, 2);
	}

	@ActionAnnotations.Action(name = "normalizationReplaceTier3Label", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title"  }, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void replaceTier3(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, String value, EvaluatorResults evalResults,
			Title title) {
		replaceTier(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, 3);
	}

	@ActionAnnotations.Action(name = "normalizationReplaceTier4Label", params = {"sectionType", "rootxpath", "xpath", "forMatched", "value", "matchedItems", "title" }, xpathFilter=CATEGORY_XPATH) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void replaceTier4(String sectionType, String rootxpath,
			String xpath, Boolean forMatched,
			String value, EvaluatorResults evalResults, Title title) {
		replaceTier(sectionType, rootxpath, xpath, forMatched, value, evalResults, title, 4);
	}

	/**
	 * Keeps only the matched assets of a type: under each kept asset's parent, relations to other
	 * assets of the same path are dropped.
	 */
	@ActionAnnotations.Action(
			name = "removeAllOthersLabel",
			params = {"sectionType", "matchedItems", "title"},
 	 	matchedOnly = true, 
		xpathFilter = ""
	)
	@ActionAnnotations.GenericTypeMapping(dataType = DataTypes.COMPLEX, valueType = DataTypes.COMPLEX)
	public void removeAllOthers(String sectionType, EvaluatorResults evalResults, Title title) {
		List<Asset> assets = evalResults.getMatchedAssets(sectionType);
		// Matched section types may carry a "NEW/" prefix, while asset paths do not, so
		// "NEW/SERIES/SEASON" is compared as "SERIES/SEASON".
		String workingSectionType = sectionType;
		if (sectionType.startsWith("NEW/")) {
			workingSectionType = sectionType.substring(4);
		}

		for (Asset currKeepAsset : assets) {
			// Get parent asset of the asset that is being kept
			Asset parent = currKeepAsset.getRoot().getAssetsParent(currKeepAsset);
			// Relations are removed through the iterator of the list returned by getRelations, so
			// removal happens during the walk without a ConcurrentModificationException.
			List<Relation> relations = parent.getRelations();
			Iterator<Relation> iterator = relations.iterator();
			while (iterator.hasNext()) {
				Relation relation = iterator.next();
				boolean assetIsSaved = false;
				// Only relations whose target path equals the working section type are candidates;
				// relations to other asset types are never removed.
				if (relation.getTargetAsset().getPath().equals(workingSectionType)) {
					// Relation matches the asset type... See if the matched asset should be removed
					for (Asset keepAsset : assets) {
						// Assets are compared by identity, so a relation survives only when its
						// target is the very object that was matched.
						if (relation.getTargetAsset() == keepAsset) {
							assetIsSaved = true;
							break;
						}
					}
					if (!assetIsSaved) {
						iterator.remove();
					}
				}
			}
		}
	}

	@ActionAnnotations.Action(name = "normalizationToUpperCaseLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "matchedItems", "title" }) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void toUpperCase(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, 
			EvaluatorResults evalResults, Title title) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			// String.toUpperCase uses the default locale, and the result is stored through
			// setTypedValue.
			field.setTypedValue(field.getValue().toUpperCase());
		}
	}

	@ActionAnnotations.Action(name = "normalizationToLowerCaseLabel", params = {"sectionType", "rootxpath", "xpath", "forMatched", "matchedItems", "title" }) 
	@ActionAnnotations.GenericTypeMapping(dataType = { DataTypes.STRING }, valueType = { DataTypes.STRING })
	public void toLowerCase(String sectionType, String rootxpath,
			String xpath, Boolean forMatched, 
			EvaluatorResults evalResults, Title title) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			// String.toLowerCase uses the default locale, and the result is stored through
			// setTypedValue.
			field.setTypedValue(field.getValue().toLowerCase());
		}
	}
	                                      
	/**
	 * Rebuilds the path with segment number tier replaced by value: "A/B/C/D" with tier 3 and "X"
	 * gives "A/B/X/D". With fewer segments than the tier, "A/B" with tier 4, nothing is replaced.
	 * The path is rejoined in every case, so a leading slash is dropped.
	 */
	private void replaceTier(String sectionType, String rootxpath, String xpath,
			Boolean forMatched, String value, EvaluatorResults evalResults, Title title, int tier) {
		List<Field> fields = AssetFieldHelper.findFields(sectionType, rootxpath, xpath, forMatched, evalResults, title, 
				false);
		for (Field field : fields) {
			StringTokenizer tokenizer = new StringTokenizer(field.getValue(), CATEGORY_SEPERATOR);
			int currTier = 1;
			StringBuilder newVal = new StringBuilder();
			// Copies the segments before the target tier; currTier counts segments already written
			// and decides whether a separator goes in front.
			while (currTier < tier) {
				if (tokenizer.hasMoreTokens()) {
					if (currTier > 1) {
						newVal.append(CATEGORY_SEPERATOR);
					}
					newVal.append(tokenizer.nextToken());
					currTier++;
				} else {
					break;
				}
			}
			if (tokenizer.hasMoreTokens()) {
				if (currTier > 1) {
					newVal.append(CATEGORY_SEPERATOR);
				}
				newVal.append(value);
				// The original segment at the target tier is consumed and discarded.
				tokenizer.nextToken();
				currTier++;
			}
			while (tokenizer.hasMoreTokens()) {
				if (currTier > 1) {
					newVal.append(CATEGORY_SEPERATOR);
				}
				newVal.append(tokenizer.nextToken());
				currTier++;
			}
			field.setValue(newVal.toString());
		}
	}

	/**
	 * Maps each asset id along the lineage of assetType to the value of its
	 * /Fields/Content/FrameRate field, for the timecode actions.
	 */
	public static Map<Long, String> getFrameRates(String assetType, Title title) {
		String xpath = "/Fields/Content/FrameRate";
		return title.getAsset().getAssetIdMapWithFieldValueForXpath(Arrays.asList(assetType.split("/")), xpath);
	}
	
	private void copyBlankOrNotForSameAssetType(String sectionType, String xpathRhs,
			List<Field> fields, List<Field> fieldsRhs, EvaluatorResults evalResults,
			List<Asset> assets, boolean copyBlank) {
		// A non-null matched list for the section type, even an empty one, makes the copy run per
		// asset, pairing only fields of the same asset. Otherwise the whole left and right lists
		// are paired.
		if (evalResults.getMatchedAssets(sectionType) != null) {
			for (Asset asset : assets) {
				List<Field> assetLeftFields = AssetFieldHelper.getAssetFields(asset, fields);
				List<Field> assetRightFields = AssetFieldHelper.getAssetFields(asset, fieldsRhs);
				copyBlankOrNotForMatchedFields(xpathRhs, assetLeftFields, assetRightFields, evalResults, copyBlank);
			}
		} else {
			copyBlankOrNotForMatchedFields(xpathRhs, fields, fieldsRhs, evalResults, copyBlank);
		}
	}

	/**
	 * Only the first source value is written, through NormalizationChangeAction; callers check
	 * that the list is not empty before this get(0).
	 */
	private void copyBlankOrNotForDiffAssetType(String sectionTypeRhs, String rootxpathRhs,
			String xpathRhs, Boolean forMatchedRhs, List<? extends IField> fields,
			EvaluatorResults evalResults, Title title) {
		String value = fields.get(0).getValue();
		NormalizationChangeAction changer = new NormalizationChangeAction(sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs, 
				value, evalResults, title);
		changer.change();
	}

	/**
	 * With a single source field its value goes to every target. With equal counts fields are
	 * paired by index. Any other count mismatch copies nothing.
	 */
	private void copyBlankOrNotForMatchedFields(String xpathRhs, List<Field> fields, 
			List<Field> fieldsRhs, EvaluatorResults evalResults, boolean copyBlank) {
		if (fields.size() == 1) {
			String firstValue = fields.get(0).getValue();
			// A non-empty single value is written to every target field; a target not yet in its
			// parent's field list is first attached and recorded through updateMatchedItems with
			// the tokenized target xpath.
			if (StringUtils.isNotEmpty(firstValue)) {
				for (Field rightField : fieldsRhs) {
					if (!rightField.getParentAsset().getFields().contains(rightField)) {
						rightField.getParentAsset().addField(rightField);
						evalResults.updateMatchedItems(rightField, AssetFieldHelper.tokenizeXpath(xpathRhs));
					}
					rightField.setValue(firstValue);
				}
			}
			// An empty single value with copyBlank removes the targets that hold text; blank
			// targets are left in place.
			if (StringUtils.isEmpty(firstValue) && copyBlank) {
				// Remove blank field from right side
				for (Field rightField : fieldsRhs) {
					if (StringUtils.isNotEmpty(rightField.getValue())) {
						rightField.getParentAsset().getFields().remove(rightField);
					}
				}
			}
		} else if (fields.size() == fieldsRhs.size()) {
			for (int i = 0; i < fields.size(); i++) {
				Field leftField = fields.get(i);
				Field rightField = fieldsRhs.get(i);
				// Pairwise example with copyBlank true: sources ["a", ""] and targets ["x", "y"]
				// end as target 0 = "a" and target 1 removed.
				if (StringUtils.isEmpty(leftField.getValue()) && StringUtils.isNotEmpty(rightField.getValue()) && copyBlank) {
					// Remove blank field from right side
					rightField.getParentAsset().getFields().remove(rightField);
				}
				// A filled source over a blank target sets the value and attaches the target if
				// its parent does not yet list it.
				if (StringUtils.isNotEmpty(leftField.getValue()) && StringUtils.isEmpty(rightField.getValue())) {
					rightField.setValue(leftField.getValue());
					if (!rightField.getParentAsset().getFields().contains(rightField)) {
						rightField.getParentAsset().addField(rightField);
						evalResults.updateMatchedItems(rightField, AssetFieldHelper.tokenizeXpath(xpathRhs));
					}
				}
				// A filled source over a filled target overwrites it; no attach step is needed
				// because the target already holds text.
				if (StringUtils.isNotEmpty(leftField.getValue()) && StringUtils.isNotEmpty(rightField.getValue())) {
					rightField.setValue(leftField.getValue());
				}
			}
		}	
	}
	
	/**
	 * Both sides are looked up with blanks included, so fields line up by position; the same-type
	 * branch then pairs them per asset of the last path segment.
	 */
	private void appendOrPrefixField(String sectionType, String rootxpath, String xpath, Boolean forMatched, String sectionTypeRhs,
			String rootxpathRhs, String xpathRhs, Boolean forMatchedRhs, EvaluatorResults evalResults, Title title, 
			boolean appendField) {
		List<Field> fields = AssetFieldHelper.findFieldsIncludeBlank(sectionType, rootxpath, xpath, forMatched,
				evalResults, title);
		List<Field> fieldsRhs = AssetFieldHelper.findFieldsIncludeBlank(sectionTypeRhs, rootxpathRhs, xpathRhs, forMatchedRhs,
				evalResults, title);

		if (AssetFieldHelper.isSameSectionType(sectionType, sectionTypeRhs)) {
			// Append or prefix field with same asset type
			String[] assetTypes = sectionType.split("/");
			List<Asset> assets = title.getAssets(assetTypes[assetTypes.length - 1]);
			appendOrPrefixForSameAssetType(sectionType, xpathRhs, fields, fieldsRhs, evalResults, assets, appendField);
		} else {
			// Append or prefix field with different asset type
			appendOrPrefixForDifferentAssetType(xpathRhs, fields, fieldsRhs, evalResults, appendField);
		}	
	}

	/**
	 * A non-null matched list for the section type, even an empty one, makes the combine run per
	 * asset, limiting both sides to that asset's fields. Otherwise the whole lists are combined.
	 */
	private void appendOrPrefixForSameAssetType(String sectionType, String xpathRhs, List<Field> fields, 
			List<Field> fieldsRhs, EvaluatorResults evalResults, List<Asset> assets, boolean appendField) {
		if (evalResults.getMatchedAssets(sectionType) != null) {
			for (Asset asset : assets) {
				List<Field> assetLeftFields = AssetFieldHelper.getAssetFields(asset, fields);
				List<Field> assetRightFields = AssetFieldHelper.getAssetFields(asset, fieldsRhs);
				appendOrPrefixForMatchedFields(xpathRhs, assetLeftFields, assetRightFields, evalResults, appendField);
			}
		} else { 
			appendOrPrefixForMatchedFields(xpathRhs, fields, fieldsRhs, evalResults, appendField);
		}
	}

	private void appendOrPrefixForMatchedFields(String xpathRhs, List<Field> fields, List<Field> fieldsRhs, 
			EvaluatorResults evalResults, boolean appendField) {
		// A single source field is spread over every target, as for different asset types.
		if (fields.size() == 1) {
			appendOrPrefixForDifferentAssetType(xpathRhs, fields, fieldsRhs, evalResults, appendField);
			return;
		}
		// Both sides have the same number of values: combine them pairwise
		if (fields.size() == fieldsRhs.size()) {
			for (int i = 0; i < fields.size(); i++) {
				Field leftField = fields.get(i);
				Field rightField = fieldsRhs.get(i);
				String value;
				// A blank source leaves its paired target untouched. For example, sources ["1",
				// "2"] and targets ["a", "b"] give ["a1", "b2"] when appending and ["1a", "2b"]
				// when prefixing.
				if (StringUtils.isNotEmpty(leftField.getValue())) {
					if (appendField) {
						value = rightField.getValue() + leftField.getValue();
					} else {
						value = leftField.getValue() + rightField.getValue();
					}
					rightField.setValue(value);
					// A target not yet in its parent's field list is attached and recorded through
					// updateMatchedItems with the tokenized target xpath.
					if (!rightField.getParentAsset().getFields().contains(rightField)) {
						rightField.getParentAsset().addField(rightField);
						evalResults.updateMatchedItems(rightField, AssetFieldHelper.tokenizeXpath(xpathRhs));
					}
				}
			}
		}
	}

	private void appendOrPrefixForDifferentAssetType(String xpathRhs, List<Field> fields,
			List<Field> fieldsRhs, EvaluatorResults evalResults, boolean appendField) {
		// With no left field there is nothing to append or prefix.
		if (fields.isEmpty()) {
			return;
		}
		// Only the first source value is used, and an empty one changes nothing. With source "X"
		// and target "Ep", appending gives "EpX" and prefixing gives "XEp".
		String firstValue = fields.get(0).getValue();
		if (StringUtils.isNotEmpty(firstValue)) {
			for (Field rightField : fieldsRhs) {
				String value;
				if (appendField) {
					value = rightField.getValue() + firstValue;
				} else {
					value = firstValue + rightField.getValue();
				}
				rightField.setValue(value);
				// A target not yet in its parent's field list is attached and recorded through
				// updateMatchedItems with the tokenized target xpath.
				if (!rightField.getParentAsset().getFields().contains(rightField)) {
					rightField.getParentAsset().addField(rightField);
					evalResults.updateMatchedItems(rightField, AssetFieldHelper.tokenizeXpath(xpathRhs));
				}
			}
		}
	}
}
