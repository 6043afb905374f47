package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.ExpList;
import com.ericsson.cms.criteria.ExpValue;
import com.ericsson.cms.criteria.FieldType;
import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.ericsson.cms.criteria.SearchColumn;
import com.ericsson.cms.search.TitleSearchResult;
import com.ericsson.cms.sites.core.ISiteManager;
import com.ericsson.extended_interface.IRulesLicensingField;
import com.ericsson.extended_interface.IRulesLicensingProvider;
import com.ericsson.extended_interface.impl.RulesLicenseWrapper;
import com.ericsson.extended_interface.impl.RulesLicensingField;
import com.ericsson.rules.fieldprovider.fieldvalue.FieldValue;
import com.ericsson.rules.fieldprovider.metadataenhancement.IMetadataEnhancementProvider;
import com.sysavio.cms.title.search.ITitleSearchService;
import com.sysavio.cms.titlefilter.CriteriaMode;
import com.sysavio.cms.titlefilter.TitleFilter;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreActionParameterValue;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.FieldTree;
import com.sysavio.metadatamanager.model.FieldTreeNode;
import com.sysavio.metadatamanager.model.Group;
import com.sysavio.metadatamanager.model.IField;
import com.sysavio.metadatamanager.util.DataTypeMappingReader;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.title.ITitleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Extended title class that handles lookups of fields in assets as well as contract information.
 *
 */
public class TitleExt {

	private static final Logger logger = Logger.getLogger(TitleExt.class);

	public static final String TITLE_ID = "id";
	public static final String TITLE_STATUS = "status";
	public static final String DISTRIBUTION_STATUS = "distributionStatus";
	public static final String DISTRIBUTION_DATE = "distributionDate";
	public static final String PROCESSING_STATUS = "processingStatus";
	public static final String CONTENT_CLASS = "contentClassId";
	
	private static final String SEASON_PATH = "Series/Season";
    public static final String CREATE_DATE = "createDate";
    public static final String RETIREMENT_DATE = "retirementDate";
	
	private static IRulesLicensingProvider licensingProvider;
	private static ITitleSearchService searchService;
	private static ISiteManager siteManager;
	private static IMetadataEnhancementProvider metdataEnhancementProvider;
	private static ITitleManager titleManagerService;

	/**
	 * Title under consideration.
	 */
	private Title title;

	/**
	 * Title that represents the series that the title on which this extended version belongs to.
	 */
	private Title series;

	/**
	 * Valid license for title.
	 */
	private RulesLicenseWrapper license;
	
	private boolean checkedForLicense = false;

	/**
	 * Used for evaluating matches for assets and trees.
	 */
	private Set<String> matchablePaths;

	/**
	 * Id of series the title belongs too, set if this is a copy.
	 */
	private long parentSeriesId;
	
	/**
	 * Asset containing owned season.
	 */
	private long parentSeasonAssetId;

	/**
	 * Determines if parent series id has been loaded.
	 */
	private boolean loadedParentSeriesId = false;

	/**
	 * RefID from distribution target
	 */
	private String refId;
	
	static {
		// Each service is injected in its own try block so that one failed lookup leaves the
		// others usable. A failed lookup leaves its field null, which only fails later, when that
		// service is used.
		try {
			licensingProvider = InjectionUtil.injectInstance("cms/RulesLicensingProvider/local", IRulesLicensingProvider.class);
		} catch (Exception e) {
			logger.error("could not initialize licensing provider", e);
		}
		try {
			searchService = InjectionUtil.injectInstance("cms/TitleSearchServiceProxy/local", ITitleSearchService.class);
		} catch (Exception e) {
			logger.error("could not initialize search service", e);
		}
		try {
			siteManager = InjectionUtil.injectInstance("cms/SiteManager/local", ISiteManager.class);
		} catch (Exception e) {
			logger.error("could not initialize site Manager", e);
		}
		try {
			metdataEnhancementProvider = InjectionUtil.injectInstance("cms/MEManager/local", IMetadataEnhancementProvider.class);
		} catch (Exception e) {
			logger.error("could not initialize metadataEnhancementProvider", e);
		}
		try {
			titleManagerService = InjectionUtil.injectInstance("cms/TitleManagerProxy/local", ITitleManager.class);
		} catch (Exception e) {
			logger.error("could not initialize TitleManager", e);
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param title Title under consideration.
	 * @param actions All actions that will be executed for the title.
	 * @param refId Reference id of a metadata enhancement request; dropped if no such request exists.
	 */
	public TitleExt(Title title, List<TreAction> actions, String refId) {
		// A refId that the enhancement provider does not know is dropped to null, so ENHANCEMENT
		// lookups and fieldCanBeThere treat the title as having no enhancement request. This line
		// needs the static provider to have been injected.
		if (refId != null && !metdataEnhancementProvider.requestExists(refId)) {
			this.refId = null;
		} else {
			this.refId = refId;
		}
		this.title = title;
		setMatchablePaths(actions);
	}

	/**
	 * @return title object backing this.
	 */
	public Title getTitle() {
		return title;
	}

	public boolean hasRefId() {
		return (this.refId != null && !this.refId.isEmpty());
	}
	/**
	 * Collects the asset paths of all action parameters that are flagged as requiring a matched row.
	 * 
	 * @param actions actions to examine for all asset paths for matched.
	 */
	private void setMatchablePaths(List<TreAction> actions) {

		matchablePaths = new HashSet<String>();

		for (TreAction action : actions) {
			// if has rhs fields add then into matchable fields as well
			// for the actions params we need to determine which are applicable
			Boolean forMatchedLhs = false;
			Boolean forMatchedRhs = false;
			String sectionTypeLhs = "";
			String rootXpathLhs = null;
			String xpathLhs = "";
			String sectionTypeRhs = "";
			String rootXpathRhs = null;
			String xpathRhs = "";
			for (TreActionParameterValue param : action.getParams()) {
				if (param.getName().equals(ActionParams.forMatched.name())) {
					forMatchedLhs = Boolean.parseBoolean(param.getValue());
				} else if (param.getName().equals(ActionParams.sectionType.name())) {
					sectionTypeLhs = param.getValue();
				} else if (param.getName().equals(ActionParams.rootxpath.name())) {
					rootXpathLhs = (param.getValue() == null ? "" : param.getValue());
				} else if (param.getName().equals(ActionParams.xpath.name())) {
					xpathLhs = (param.getValue() == null ? "" : param.getValue());
				} else if (param.getName().equals(ActionParams.forMatchedRhs.name())) {
					forMatchedRhs = Boolean.parseBoolean(param.getValue());
				} else if (param.getName().equals(ActionParams.sectionTypeRhs.name())) {
					sectionTypeRhs = param.getValue();
				} else if (param.getName().equals(ActionParams.rootxpathRhs.name())) {
					rootXpathRhs = (param.getValue() == null ? "" : param.getValue());
				} else if (param.getName().equals(ActionParams.xpathRhs.name())) {
					xpathRhs = (param.getValue() == null ? "" : param.getValue());
				}

			}
			if (forMatchedLhs) {
				// An absent, null or empty LHS root xpath falls back to xpathLhs, as the RHS check
				// below does.
				String path = (sectionTypeLhs) + (((rootXpathLhs == null || rootXpathLhs.isEmpty()) ? xpathLhs : rootXpathLhs));
				// The path is the section type followed directly by the xpath, with no separator,
				// and requiresMatched builds its key the same way. For example, "PACKAGE/TITLE"
				// plus "/a/b" gives "PACKAGE/TITLE/a/b".
				matchablePaths.add(path);
			}
			if (forMatchedRhs) {
				String path = (sectionTypeRhs) + (((rootXpathRhs == null || rootXpathRhs.isEmpty()) ? xpathRhs : rootXpathRhs));
				matchablePaths.add(path);
			}
		}
	}

	public boolean isEvaluateAsset(FieldType type, String assetPath, String xpath) {
		return type.equals(FieldType.ASSET) && xpath.isEmpty();
	}

	/**
	 * @return true if title is series, false otherwise.
	 */
	private boolean titleIsSeries() {
		return (title.getAsset().getAssetType().equalsIgnoreCase("SERIES"));
	}

	/**
	 * Get collection of assets that correspond to the passed in asset path
	 * Loops up asset relative to title/series/season based on path
	 * @param path asset path
	 * @return a list containing all assets
	 */
	public List<Asset> getAsset(String path) {

		// A path such as "SERIES/SEASON/EPISODE" splits into the chain of asset types that is
		// walked from the chosen root asset.
		List<String> assetTypes = Arrays.asList(path.split("/"));

		if (path.startsWith("PACKAGE")) {
			/* Just use title - if point of evaluation is a series we still behave like title */
			return title.getAsset().getAllAssetsWithLineage(assetTypes);
		} else {
			// Any path that does not start with PACKAGE is treated as a series path. If there is
			// no series, the result is empty.
			Title series = this.getSeries();
			if (series == null) {
				return new ArrayList<Asset>(0);
			}

			// Season paths are matched without regard to case. For a non-series title they resolve
			// from the title's own season rather than from every season under the series.
			Pattern pattern = Pattern.compile(SEASON_PATH + ".*", Pattern.CASE_INSENSITIVE);
			if (titleIsSeries() == false && pattern.matcher(path).matches()) {
				Asset season = getSeasonAsset();
				if (season != null) {
					// A bare "Series/Season" path returns the season itself. Deeper paths drop the
					// leading "Series" token, because the lineage walk starts at the season.
					if (assetTypes.size() == 2) {
						return Arrays.asList(season);
					} else {
						return season.getAllAssetsWithLineage(assetTypes.subList(1, assetTypes.size()));
					}
				} else {
					return new ArrayList<Asset>(0);
				}
			} else {
				return series.getAsset().getAllAssetsWithLineage(assetTypes);
			}
		}
	}

	/**
	 * @return season child asset under series
	 */
	private Asset getSeasonAsset() {
		Long seasonId = null;
		// Copies do not carry series or season ids on their own asset. These ids are looked up
		// once through the original title and then cached.
		if (title.isCopy() && !loadedParentSeriesId) {
			loadCopySeriesSeason();
		}

		if (title.isCopy()) {
			seasonId = parentSeasonAssetId;
		} else {
			// For non-copies, the title asset is cast to Group, so this branch assumes a Group
			// asset.
			seasonId = ((Group) title.getAsset()).getSeasonAssetId();
		}

		if (seasonId == null) {
			return null;
		}

		// The season asset is looked up under the series asset. getSeries must return non-null
		// here, which the callers check first.
		return getSeries().getAsset().getAsset(seasonId);
	}

	/**
	 * Retrieves collection of field trees for a given asset path and matching xpath accounting for title/series/season
	 * relationship.
	 * 
	 * @param assetPath asset path of the interest
	 * @param xpath xpath
	 * @return list or field tree objects
	 */
	public List<FieldTree> getFieldTrees(String assetPath, String xpath) {

		List<String> assetTypes = Arrays.asList(assetPath.split("/"));

		// PACKAGE paths resolve against the title's own asset, even when the title is itself a
		// series.
		if (assetPath.startsWith("PACKAGE")) {
			// Just use title - if point of evaluation is a series we still behave like title
			List<FieldTree> fieldTree = title.getAsset().getFieldTreeForXpath(assetTypes, xpath);
			return breakApartFieldTree(fieldTree, xpath);
		} else {
			Title series = this.getSeries();
			if (series == null) {
				return new ArrayList<FieldTree>(0);
			}

			Pattern pattern = Pattern.compile(SEASON_PATH + ".*", Pattern.CASE_INSENSITIVE);
			if (titleIsSeries() == false && pattern.matcher(assetPath).matches()) {
				Asset season = getSeasonAsset();
				if (season != null) {
					return breakApartFieldTree(season.getFieldTreeForXpath(assetTypes.subList(1, assetTypes.size()), xpath), xpath);
				} else {
					return new ArrayList<FieldTree>(0);
				}
			} else {
				return breakApartFieldTree(series.getAsset().getFieldTreeForXpath(assetTypes, xpath), xpath);
			}
		}
	}

	/**
	 * Retrieves collection of field trees for a given asset path and matching xpath with optional leaf node accounting
	 * for title/series/season relationship. This is used for the "exists" rule type where if the leaf node doesn't
	 * exist the field tree should be returned as long as all the parent nodes exist.
	 * 
	 * @param assetPath asset path of the interest
	 * @param xpath xpath
	 * @return list or field tree objects
	 */
	public List<FieldTree> getFieldTreesWithEmptyValue(String assetPath, String xpath) {

		List<String> assetTypes = Arrays.asList(assetPath.split("/"));

		if (assetPath.startsWith("PACKAGE")) {
			// Just use title - if point of evaluation is a series we still behave like title
			List<FieldTree> fieldTree = title.getAsset().getFieldTreeForXpathWithEmptyValue(assetTypes, xpath);
			return breakApartFieldTree(fieldTree, xpath);
		} else {
			Title series = this.getSeries();
			if (series == null) {
				return new ArrayList<FieldTree>(0);
			}

			Pattern pattern = Pattern.compile(SEASON_PATH + ".*", Pattern.CASE_INSENSITIVE);
			if (titleIsSeries() == false && pattern.matcher(assetPath).matches()) {
				Asset season = getSeasonAsset();
				if (season != null) {
					return season.getFieldTreeForXpathWithEmptyValue(assetTypes.subList(1, assetTypes.size()), xpath);
				} else {
					return new ArrayList<FieldTree>(0);
				}
			} else {
				return series.getAsset().getFieldTreeForXpathWithEmptyValue(assetTypes, xpath);
			}
		}
	}

	/**
	 * Builds the field trees for the given chain of asset types on an asset, broken apart so that each tree leads to
	 * a single leaf node. Useful for field tokens of the "tree" type that reference an asset other than the title's own,
	 * for example a series to season lookup.
	 * 
	 * @param asset Asset to lookup field tree on
	 * @param assetTypes Chain of asset types to perform lookys
	 * @param xpath xpath targeting where the tree to build should begin from
	 * @return field trees specified by the previous terms
	 */
	public static List<FieldTree> getFieldTrees(Asset asset, List<String> assetTypes, String xpath) {

		List<FieldTree> fieldTree = asset.getFieldTreeForXpath(assetTypes, xpath);

		return breakApartFieldTree(fieldTree, xpath);

	}

	/**
	 * Take each individual leaf node in the current tree and create a full tree path to it
	 * 
	 * @param fieldTree list of field trees to break apart.
	 * @param xpath the xpath that defines the path to each node
	 * @return list of FieldTrees broken apart
	 */
	public static List<FieldTree> breakApartFieldTree(List<FieldTree> fieldTree, String xpath) {
		// The first xpath token is the root node name, which is copied onto every rebuilt tree, so
		// matching starts at token 1. For example, "A/B/@c" becomes ["B", "@c"] and the helper
		// starts at index 1, which is "@c", while the caller passes the root's children. The xpath
		// must therefore have at least two tokens after the root is dropped.
		List<String> xpathTokens = Arrays.asList(xpath.split("/"));
		// get rid of the first node since we need to add it to every tree
		xpathTokens = xpathTokens.subList(1, xpathTokens.size());

		List<FieldTree> trees = new ArrayList<FieldTree>();
		// Each leaf reached along the xpath yields its own tree with a fresh root that carries
		// only the original root's name, so two leaves under one branch produce two separate
		// trees.
		for (FieldTree tree : fieldTree) {
			List<FieldTreeNode> newTreeNodes =
				breakApartFieldTreeHelper(tree.getRootElement().getChildren(), xpathTokens, 1);
			for (FieldTreeNode node : newTreeNodes) {
				FieldTree yeffedTree = new FieldTree();
				FieldTreeNode root = new FieldTreeNode();
				root.setName(tree.getRootElement().getName());

				root.addChild(node);
				yeffedTree.setRootElement(root);
				trees.add(yeffedTree);
			}
		}

		return trees;
	}

	/**
	 * Recursive helper method for {@link #breakApartFieldTree(List, String)}
	 * 
	 * @param nodes set of nodes to examine
	 * @param xpathTokens splited xpath to follow in order to find each valid path
	 * @param pos position in {@code xpathTokens} to start at
	 * @return list of field tree nodes
	 */
	private static List<FieldTreeNode> breakApartFieldTreeHelper(List<FieldTreeNode> nodes, List<String> xpathTokens, int pos) {
		List<FieldTreeNode> result = new ArrayList<FieldTreeNode>();

		for (FieldTreeNode node : nodes) {
			// The helper indexes the token list directly, so pos must stay below its size.
			String xpathToken = xpathTokens.get(pos);
			// the field tree node names don't have the @
			if (node.isAttribute() && xpathToken.startsWith("@")) {
				xpathToken = xpathToken.substring(1);
			}
			// On a name match with more tokens left, the helper descends. Every child path found
			// below is wrapped in a copy of this node that holds that single child, which splits
			// branching subtrees into linear chains.
			if (node.getName().equals(xpathToken) && xpathTokens.size() > pos + 1) {
				// we found a match and its not the last element, go deeper
				List<FieldTreeNode> childNodes = breakApartFieldTreeHelper(node.getChildren(), xpathTokens, pos + 1);
				for (FieldTreeNode childNode : childNodes) {
					FieldTreeNode brokenParent = new FieldTreeNode();
					brokenParent.setAttribute(node.isAttribute());
					brokenParent.setCurrentIndex(node.getCurrentIndex());
					brokenParent.setField(node.getField());
					brokenParent.setName(node.getName());
					List<FieldTreeNode> newChildList = new ArrayList<FieldTreeNode>();
					newChildList.add(childNode);
					brokenParent.setChildren(newChildList);
					result.add(brokenParent);
				}
			} else if (node.getName().equals(xpathToken)) {
				// we found the leaf node, add it to the result list
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * Get collection of fields for the provided criteria. Depending on the field type, the asset path may contain
	 * wildcards.
	 * 
	 * @param fieldType type of field to retrieve.
	 * @param assetPath field type specific value. Asset field requires this be an asset path. For license types it will
	 * contain the license type.
	 * @param xpath xpath
	 * @return collection of applicable fields
	 */
	@SuppressWarnings("deprecation")
	public List<? extends IField> getFields(FieldType fieldType, String assetPath, String xpath) throws EvaluatorException {

		// Field is in an asset
		if (fieldType.equals(FieldType.ASSET)) {

			List<String> assetTypes = Arrays.asList(assetPath.split("/"));

			if (assetPath.startsWith("PACKAGE")) {
				// Just use title - if point of evaluation is a series we still behave like title
				return title.getAsset().getAllFieldsForXpath(assetTypes, xpath);
			} else {
				Title series = this.getSeries();
				if (series == null) {
					return new ArrayList<IField>(0);
				}

				Pattern pattern = Pattern.compile(SEASON_PATH + ".*", Pattern.CASE_INSENSITIVE);
				if (titleIsSeries() == false && pattern.matcher(assetPath).matches()) {
					Asset season = getSeasonAsset();
					if (season != null) {
						return season.getAllFieldsForXpath(assetTypes.subList(1, assetTypes.size()), xpath);
					} else {
						return new ArrayList<IField>(0);
					}
				} else {
					return series.getAsset().getAllFieldsForXpath(assetTypes, xpath);
				}
			
			}

		} else if (fieldType.equals(FieldType.ENHANCEMENT)) {
			// Enhancement values need a refId. assetPath holds a numeric id here, and
			// Long.parseLong throws if it is not one.
			if (refId != null && !refId.isEmpty()) {
				Collection<FieldValue<?>> fields = metdataEnhancementProvider.getFieldValues(
						Long.parseLong(assetPath), xpath, refId);
				List<IField> resultFields = new ArrayList<IField>();
				for (FieldValue<?> field : fields) {
					resultFields.add(new PoserField(FieldValueDataTypeHelper.getDataType(field), field.getValue()));
				}
				return resultFields;
			} else {
				return new ArrayList<IField>(0);
			}
		} else if (fieldType.equals(FieldType.LICENSE)) {

			// if title isnt persisted yet then theres cant be a license
			if (title.getId() == null) {
				return new ArrayList<IField>(0);
			}

			// A failed license lookup is remembered through checkedForLicense, so the provider is
			// not called again for each field.
			if (license == null && checkedForLicense) {
				return new ArrayList<IField>(0);
			}
			loadContract();
			if (license == null) {
				return new ArrayList<IField>(0);
			}

			// The value from each license field is kept only if it is non-null and matches the
			// type looked up for this xpath. Other values are logged and skipped.
			Collection<Object> values = license.getFieldValue(xpath);

			String dataType = dataTypeLookup(fieldType, assetPath, xpath);

			// exists check
			List<IField> fields = new ArrayList<IField>();

			for (Object value : values) {

				if (!contractDataIsValid(value, xpath, dataType)) {
					continue;
				}
				fields.add(new PoserField(dataType, value));
			}

			return fields;

		} else {
			// basic pmm title field lookup
			// todo: refactor into a different class as to handling specific title fields
			if (xpath.equalsIgnoreCase(TITLE_ID)) {
				return getPoserField("integer", title.getId());
			} else if (xpath.equalsIgnoreCase(TITLE_STATUS)) {
				return getPoserField("string", title.getStatus().toString());
			} else if (xpath.equalsIgnoreCase(CONTENT_CLASS)) {
				return getPoserField("integer", title.getContentClassId());
			} else if (xpath.equalsIgnoreCase(DISTRIBUTION_STATUS)) {
				return getPoserField("string", title.getDistributionStatus().toString());
			} else if (xpath.equalsIgnoreCase(DISTRIBUTION_DATE)) {
				return getPoserField("date", title.getDistributionDate());
			} else if (xpath.equalsIgnoreCase(CREATE_DATE)) {
				return getPoserField("date", title.getCreateDate());
			} else if (xpath.equalsIgnoreCase(RETIREMENT_DATE)) {
				return getPoserField("date", title.getRetirementDate());
			} else if (xpath.equalsIgnoreCase(PROCESSING_STATUS)) {
				return getPoserField("string", title.getProcessingStatus().toString());
			} else {
				throw new EvaluatorException("Encountered unsupported field in determinator. Field = " + xpath);

			}
		}

	}

	/**
	 * Convenience method for loading contract information. Marks the license as checked afterwards.
	 */
	private void loadContract() {

		// Copies take the license of their original title, scoped to the distribution site of the
		// copy. Originals look up the license by their own id.
		if (license == null && title.isCopy()) {
			Integer siteId = siteManager.getDistributionSiteId(title.getId());
			license = licensingProvider.getLicense(title.getOriginalId(), siteId);
		} else if (license == null) {
			license = licensingProvider.getLicense(title.getId());
		}
		
		checkedForLicense = true;
	}

	/**
	 * Validates if a contract field value wasn't null and matched the expected class type.
	 * 
	 * @param value Value to examine.
	 * @param xpath xpath that created value.
	 * @param dataType Expected data type of value obtained from licensing field.
	 * @return true if value was not null and is an instance of the xpaths data type, false otherwise.
	 */
	private boolean contractDataIsValid(Object value, String xpath, String dataType) {

		if (value == null) {
			logger.error("Expected value but recieved null");
			return false;
		}

		if (dataType.equals("string") && !(value instanceof String)) {
			logger.error("Expected string but recieved" + value.getClass().getCanonicalName());
			return false;
		}
		if (dataType.equals("date") && !(value instanceof Date)) {
			logger.error("Expected Date but recieved" + value.getClass().getCanonicalName());
			return false;
		}
		// The "integer" type expects a Long, because the licensing LONG type is mapped to
		// "integer" in dataTypeLookup.
		if (dataType.equals("integer") && !(value instanceof Long)) {
			logger.error("Expected Integer but recieved" + value.getClass().getCanonicalName());
			return false;
		}
		if (dataType.equals("float") && !(value instanceof Float)) {
			logger.error("Expected Float but recieved" + value.getClass().getCanonicalName());
			return false;
		}
		if (dataType.equals("time") && !(value instanceof String)) {
			logger.error("Expected Time but recieved" + value.getClass().getCanonicalName());
			return false;
		}
		// A "time" value must be a string in the form hh:mm:ss, for example "01:30:00". Only the
		// digit pattern is checked, so "99:99:99" also passes.
		if (dataType.equals("time") && !value.toString().matches("\\d\\d:\\d\\d:\\d\\d")) {
			logger.error("Expected Time in format hh:mm:ss but recieved" + value.toString());
			return false;
		}

		return true;
	}

	private List<IField> getPoserField(String dataType, Object value) {
		return Arrays.asList(new IField[] { new PoserField(dataType, value) });
	}

	/**
	 * Determines if field location can have matched rows or not.
	 * 
	 * @param fieldType type of field to retrieve.
	 * @param assetPath field type specific value. Asset field requires this be an asset path. For license types it will
	 * contain the license type.
	 * @param xpath xpath
	 * @return true if this field type requires matched row, false otherwise.
	 */
	public boolean requiresMatched(FieldType fieldType, String assetPath, String xpath) {
		if (fieldType.equals(FieldType.ASSET)) {
			return requiresMatched(assetPath, xpath);
		}
		return false;
	}

	/**
	 * Convenience method for calling {@link #requiresMatched(FieldType, String, String)} with {@link FieldType#ASSET}
	 * 
	 * @param assetPath xpath for asset type field
	 * @param xpath
	 * @return true if this field requires a matched row
	 */
	public boolean requiresMatched(String assetPath, String xpath) {
		// The key must be built in exactly the same way as in setMatchablePaths, by joining the
		// two parts without a separator.
		return matchablePaths.contains(assetPath + xpath);
	}

	
	/**
	 * Looks up the datatype for a given xpath/assetpath combination
	 * @param type type of lookup, ASSET or LICENSE
	 * @param assetPath path of the asset type
	 * @param xpath xpath
	 * @return datatype it can be one of: string, date, float, time, integer, 
	 * When the FieldType is ENHANCEMENT then this method will return null, making the receiver rely on the values or regex to determine data type
	 */
	public static String dataTypeLookup(FieldType type, String assetPath, String xpath) {
		if (type.equals(FieldType.ASSET)) {
			DataTypeMappingReader dtr = DataTypeMappingReader.getInstance();
			return dtr.determineDataType(xpath);
		} else if (type.equals(FieldType.PMM_TITLE)) {
			if (xpath.equalsIgnoreCase(TITLE_ID)) {
				return "integer";
			} else if (xpath.equalsIgnoreCase(TITLE_STATUS)) {
				return "string";
			} else if (xpath.equalsIgnoreCase(CONTENT_CLASS)) {
				return "integer";
			} else if (xpath.equalsIgnoreCase(DISTRIBUTION_STATUS)) {
				return "string";
			} else if (xpath.equalsIgnoreCase(DISTRIBUTION_DATE)) {
				return "date";
			} else if (xpath.equalsIgnoreCase(CREATE_DATE)) {
				return "date";
			} else if (xpath.equalsIgnoreCase(RETIREMENT_DATE)) {
				return "date";
			} else if (xpath.equalsIgnoreCase(PROCESSING_STATUS)) {
				return "string";
			}
		} else if (type.equals(FieldType.LICENSE)) {
			// For LICENSE, the first licensing field whose identifier equals the xpath decides the
			// type. If no field matches, the method returns null.
			for (RulesLicensingField field : licensingProvider.getFields()) {
				if (field.getFieldIdentifier().equals(xpath)) {
					IRulesLicensingField.DataType dataType = field.getFieldDataType();
					if (dataType.equals(IRulesLicensingField.DataType.LONG)) {
						return "integer";
					} else {
						return dataType.toString().toLowerCase();
					}
				}
			}
		}

		// The method returns null for ENHANCEMENT, for unknown PMM title fields, and for any other
		// type.
		return null;
	}

	/**
	 * Loads series and season asset Id for this title instance's parent title.
	 */
	private void loadCopySeriesSeason() {

		// figure out the series doc id for this title
		PredicateRightValue predicate =
			new PredicateRightValue("id", null, FieldType.PMM_TITLE, Arrays.asList(String.valueOf(title
				.getOriginalId())), LogicalOperator.EQUAL, false);

		ExpValue condition = new ExpValue(predicate);
		ExpList rootNode = new ExpList();
		rootNode.addItem(condition);

		TitleFilter filter = new TitleFilter(rootNode);

		List<SearchColumn> searchColumns = new ArrayList<SearchColumn>(1);

		searchColumns.add(new SearchColumn(null, "seriesDocumentId", FieldType.PMM_TITLE, "integer", false));
		searchColumns.add(new SearchColumn(null, "seasonAssetId", FieldType.PMM_TITLE, "integer", false));

		TitleSearchResult result = searchService.getSearchResults(filter, null, searchColumns);
		
		List<TitleSearchResult.SearchRow> seriesDocIds = result.getRows();
		// The values are set only when exactly one row matches, and empty column values are
		// skipped. Otherwise the ids stay 0. The loaded flag is set in every case, so the lookup
		// is never repeated.
		if (seriesDocIds.size() == 1) {
			String seriesIdStr = seriesDocIds.get(0).getFirstValueAsString(0); // seriesDocumentId
			String seasonIdStr = seriesDocIds.get(0).getFirstValueAsString(1); // seasonAssetId
			if (!seriesIdStr.isEmpty()) {
				parentSeriesId = Long.parseLong(seriesIdStr);
			}
			if (!seasonIdStr.isEmpty()) {
				parentSeasonAssetId = Long.parseLong(seasonIdStr);
			}
		}

		loadedParentSeriesId = true;
	}

	/**
	 * @return Title object that represents the series that this title belongs too.
	 */
	public Title getSeries() {

		// A series title is its own series. The result is cached only for non-series titles, and a
		// null result is not cached, so the lookup is repeated on each call.
		if (title.getAsset().getAssetType().equalsIgnoreCase("SERIES")) {
			return title;
		}

		if (series == null) {

			Long seriesDocumentId = null;
			
			if (title.isCopy() && !loadedParentSeriesId) {
				loadCopySeriesSeason();
			}

			if (title.isCopy()) {
				seriesDocumentId = parentSeriesId;
			} else {
				seriesDocumentId = ((Group) title.getAsset()).getSeriesDocumentId();
			}

			// A missing or non-positive document id, including the 0 left by a failed copy lookup,
			// means the title has no series.
			if (seriesDocumentId == null || seriesDocumentId < 1) {
				return null;
			}

			// query series based on id
			PredicateRightValue predicate =
				new PredicateRightValue("documentId", null, FieldType.PMM_TITLE, Arrays.asList(String.valueOf(seriesDocumentId)),
					LogicalOperator.EQUAL, false);

			ExpValue condition = new ExpValue(predicate);
			ExpList rootNode = new ExpList();
			rootNode.addItem(condition);

			TitleFilter filter = new TitleFilter(rootNode);
			filter.setCriteriaMode(CriteriaMode.SERIES);

			TitleSearchResult result = searchService.getSearchResults(filter, null, null);
			List<TitleSearchResult.SearchRow> rows = result.getRows();
			// If the search finds nothing, -1 is passed to the title manager.
			long titleId = -1;
			if (rows.size() > 0) {
				titleId = rows.get(0).getId();
			}
			series = titleManagerService.get(titleId);

		}

		return series;

	}
	
	/**
	 * Determines the titles criteria mode
	 * @return the criteria mode
	 */
	public CriteriaMode getTitleCriteriaMode() {
		if (title.getAsset().getAssetType().equalsIgnoreCase("SERIES")) {
			return CriteriaMode.SERIES;
			
		}
		return CriteriaMode.MASTER;
	}

	/**
	 * Params extracted from {@link TreAction}
	 */
	public enum ActionParams {
		sectionType, rootxpath, xpath, forMatched, xpathRhs, rootxpathRhs, sectionTypeRhs, forMatchedRhs;
	}

	/**
	 * Determines if a field should be attempted to be evaluated in the case of a fieldtoken not from the iterating
	 * table row.
	 * 
	 * @param fieldType type of field in evaluation.
	 * @param sectionType section type.
	 * @param xpath xpath field cane from.
	 * @return true if the section type path can possibly exist, false otherwise. An example of a false case is when the
	 * title does not have a series, then the title can never be matched since asset fields under series can never
	 * exist.
	 */
	public boolean fieldCanBeThere(FieldType fieldType, String sectionType, String xpath) {

		switch (fieldType) {

		case ENHANCEMENT:
			// A refId was already dropped in the constructor if no request exists, so non-null
			// here means the request existed at construction.
			return refId != null;
			
		case LICENSE:
			// Unlike getFields, this path calls loadContract even when a lookup has already been
			// done, which queries the provider again while the license is null. It also does not
			// check for an unsaved title.
			loadContract();
			return license != null;

		case PMM_TITLE:
			return true;

		case ASSET:
			// The season branch is taken only when the section type starts with "SERIES/SEASON"
			// and the title asset path is exactly "PACKAGE". Other SERIES sections are looked up
			// across the whole series tree.
			if (!sectionType.startsWith("SERIES/SEASON") || !title.getAsset().getPath().equals("PACKAGE")) {
				if (sectionType.startsWith("SERIES")) {
					Title series = getSeries();
					return ((series == null) ? false : series.getAsset().getAllAssetsWithLineage(Arrays.asList(sectionType.split("/"))).size() > 0);
				} else if (sectionType.startsWith("PACKAGE")) {
					return (title.getAsset().getAllAssetsWithLineage(Arrays.asList(sectionType.split("/"))).size() > 0);
				}
			} else {
				Asset season = getSeasonAsset();

				if (sectionType.equals("SERIES/SEASON")) {
					return season != null;
				} else {
					// For example, "SERIES/SEASON/EPISODE" becomes ["SEASON", "EPISODE"], walked
					// from the season asset.
					String subSectionType = sectionType.substring("SERIES/".length());
					List<String> subSectionTypeList = Arrays.asList(subSectionType.split("/"));
					return (season != null && season.getAllAssetsWithLineage(subSectionTypeList).size() > 0);
				}

			}

		}
		// This is also reached by ASSET section types that start with neither SERIES nor PACKAGE.
		return false;
	}

}
