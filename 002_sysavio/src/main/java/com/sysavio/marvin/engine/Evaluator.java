/*
 * Evaluates rule conditions against a title and hands the actions of passing rules to the
 * Actionator, collecting everything in a RuleResults. evaluateRules walks the rules in list order:
 * a standard rule's condition tree goes through evaluateNode, while a custom rule is built by
 * class name, given typed parameters, and then either checked as a validation rule or run as a
 * normalization rule whose field changes are recorded by a listener. evaluateNode recurses over
 * operator and operand nodes and sends each predicate, by operator and kind, to a handler that
 * reads fields or field trees from TitleExt and decides them with Determinator,
 * MultiFieldDeterminator or StrictFieldValidator. Each result carries a passed flag plus matched
 * items, fields or assets, which triggerAction forwards to the actions. evaluateTitleFilter reuses
 * the same tree walk to decide whether a rule set applies to a title at all.
 */
package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.ExpNode;
import com.ericsson.cms.criteria.FieldType;
import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateComplex;
import com.ericsson.cms.criteria.PredicateRightField;
import com.ericsson.cms.criteria.ret.RetNode;
import com.ericsson.cms.criteria.ret.RetOperand;
import com.ericsson.cms.criteria.ret.RetOperator;
import com.ericsson.cms.criteria.ret.RetTree;
import com.sysavio.cms.rules.customrules.CustomNormalizationRule;
import com.sysavio.cms.rules.customrules.CustomRule;
import com.sysavio.cms.rules.customrules.CustomRuleParameter;
import com.sysavio.cms.rules.customrules.CustomValidationRule;
import com.sysavio.cms.titlefilter.CriteriaMode;
import com.sysavio.content.contentclass.service.ContentClassPersistenceException;
import com.sysavio.content.contentclass.service.IContentClassService;
import com.sysavio.marvin.services.customrules.CustomRuleLoadException;
import com.sysavio.marvin.services.customrules.CustomRuleProvider;
import com.sysavio.marvin.udt.NormalizationActionChange;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreActionParameterValue;
import com.sysavio.marvin.udt.TreCustomRule;
import com.sysavio.marvin.udt.TreCustomRuleParameter;
import com.sysavio.marvin.udt.TreRule;
import com.sysavio.marvin.udt.TreStandardRule;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.ChangeListener;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.FieldTree;
import com.sysavio.metadatamanager.model.IField;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Evaluator {
    private final static Logger logger = Logger.getLogger(Evaluator.class);
    /**
     * One provider instance, shared by every Evaluator, that turns a custom rule's class name into
     * a CustomRule instance.
     */
    private final static CustomRuleProvider customRuleProvider = CustomRuleProvider.getInstance();
    /**
     * Parses DATE parameters of custom rules: year, month and day, a literal T, then hours,
     * minutes, seconds and milliseconds. It is one static formatter shared by all Evaluator
     * instances.
     */
    private static final SimpleDateFormat mdmCompFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    public Evaluator() {
    }

    /**
     * 
     * @param ruleSetId
     * @param ruleSetName
     * @param rules
     * @param title
     * @param result
     * @throws EvaluatorException
     * @throws IllegalOperationException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     */
    public void evaluateRules(Integer ruleSetId, String ruleSetName, List<TreRule> rules, TitleExt title,
            RuleResults result) throws EvaluatorException, IllegalOperationException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException {

        // The id text is built only when debug logging is on; a title without an id is logged as
        // NEW TITLE.
        String titleIdStr = "";
        if (logger.isDebugEnabled()) {
            titleIdStr = title.getTitle().getId() != null ? title.getTitle().getId().toString() : "NEW TITLE";
        }

        // Rules run one after another on the same title, so changes that a custom normalization
        // rule makes to the title's asset are already in place for the rules after it.
        for (TreRule rule : rules) {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting Evaluation of rule " + rule.getRuleId() + " titleId = " + titleIdStr);
            }
            // Only STANDARD_RULE takes the condition-tree path; every other rule type is cast to
            // TreCustomRule below.
            if (rule.getRuleType().equals(TreRule.RuleType.STANDARD_RULE)) {
                long t0 = System.currentTimeMillis();

                ExpNode expnode = ((TreStandardRule) rule).getConditions();
                RetNode node = null;

                // A standard rule without conditions leaves node null, which evaluateNode treats
                // as passing, so its actions run for every title.
                if (expnode != null) {
                    RetTree tree = ((TreStandardRule) rule).getConditionAsTree();
                    node = tree.getRoot();
                }

                long t1 = System.currentTimeMillis();
                logger.debug("********** getConditions = " + (t1 - t0) + " ms " + "RuleId = " + rule.getRuleId()
                        + " titleID = " + title.getTitle().getId());

                // The returned results hold the pass flag and the matched items, fields and assets
                // that the actions are given.
                EvaluatorResults evalResults = evaluateNode(node, title);

                long t2 = System.currentTimeMillis();
                logger.debug("********** evaluateNode = " + (t2 - t1) + " ms " + "RuleId = " + rule.getRuleId()
                        + " titleID = " + title.getTitle().getId());

                if (evalResults.passed()) {
                    // triggerAction takes primitive ints, so when both the rule set id and the
                    // rule id are null, zeros are passed instead of unboxing the nulls.
                    if (ruleSetId == null && rule.getRuleId() == null) {
                        triggerAction(rule, title, evalResults, result, 0, 0, ruleSetName);
                    } else {
                        triggerAction(rule, title, evalResults, result, rule.getRuleId(), ruleSetId, ruleSetName);
                    }

                    long t3 = System.currentTimeMillis();
                    logger.debug("********** triggerAction = " + (t3 - t2) + " ms " + "RuleId = " + rule.getRuleId()
                            + " titleID = " + title.getTitle().getId());
                }

            } else { // custom rule
                TreCustomRule customRule = (TreCustomRule) rule;
                String className = customRule.getClassName();
                List<TreCustomRuleParameter> params = customRule.getParameters();

                // The provider creates or supplies the rule object for the stored class name; how
                // it loads the class is decided there.
                CustomRule crInstance = customRuleProvider.getCustomRuleInstance(className);

                // Turns the stored string values into typed objects keyed by parameter key; throws
                // CustomRuleLoadException when the stored parameters do not line up with the
                // rule's declared ones.
                Map<String, Object> rParams = buildCustomRuleParameters(crInstance, params);

                // A custom rule that is neither a validation nor a normalization rule is evaluated
                // to nothing here: no actions and no changes.
                if (crInstance instanceof CustomValidationRule) {
                    CustomValidationRule cvr = (CustomValidationRule) crInstance;
                    // A custom validation rule fires its actions when its criteria hold, using a
                    // passed result with no matched items; ids are passed as for standard rules.
                    if (cvr.evalulteCriteria(rParams, title.getTitle())) {
                        EvaluatorResults evalResults = new EvaluatorResults(true);
                        if (ruleSetId == null && rule.getRuleId() == null) {
                            triggerAction(rule, title, evalResults, result, 0, 0, ruleSetName);
                        } else {
                            triggerAction(rule, title, evalResults, result, rule.getRuleId(), ruleSetId, ruleSetName);
                        }
                    }
                } else if (crInstance instanceof CustomNormalizationRule) {

                    // Records every field change reported while the rule runs as a
                    // NormalizationActionChange, tagged with the rule set and rule ids, or with
                    // zeros when both ids are null, as for triggerAction.
                    ChangeListener changeListener = new ChangeListener() {
                        @Override
                        public void handleChange(String xpath, String assetPath, String previousValue, String newValue) {

                            if (ruleSetId == null && rule.getRuleId() == null) {
                                result.addChange(new NormalizationActionChange(0, ruleSetName, 0,
                                        "Custom Normalization Rule Actions", "custNormAction", assetPath, xpath,
                                        previousValue, newValue));
                            } else {
                                result.addChange(new NormalizationActionChange(ruleSetId, ruleSetName, rule.getRuleId(),
                                        "Custom Normalization Rule Actions", "custNormAction", assetPath, xpath,
                                        previousValue, newValue));
                            }
                        }

                    };

                    // The listener must be registered before runRule so that the changes the rule
                    // makes to the asset are reported to it.
                    title.getTitle().getAsset().registerListener(changeListener);

                    CustomNormalizationRule cnr = (CustomNormalizationRule) crInstance;
                    try {
                        // Results that the rule returns itself are merged into the shared results,
                        // alongside the changes the listener adds.
                        result.merge(cnr.runRule(rParams, title.getTitle()));
                    } finally {
                        // The listener is removed, also when the rule fails, so that later rules
                        // on the same asset do not record their changes under this rule.
                        title.getTitle().getAsset().unregisterListener(changeListener);
                    }

                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Finished Evaluation of rule " + rule.getRuleId() + " titleId = " + titleIdStr);
            }
        }

        // After all rules have run, and only if some rule added assets, content class metadata is
        // applied to the title once; a persistence failure is rethrown as EvaluatorException.
        if (result.isAddedAssets()) {
            long t1 = System.currentTimeMillis();
            // The content class service is looked up from the default registry on each call rather
            // than held in a field.
            IContentClassService ccService = ServiceRegistry.getDefault().lookup(IContentClassService.class);

            try {
                ccService.applyContentClassMetadataForIngest(title.getTitle());
                long t2 = System.currentTimeMillis();
                logger.debug("********** applyContentClassMetadataForIngest = " + (t2 - t1) + " ms titleId = "
                        + title.getTitle().getId());
            } catch (ContentClassPersistenceException e) {
                throw new EvaluatorException(e);
            }
        }

    }

    /**
     * 
     * @param cr
     * @param params
     * @return
     * @throws CustomRuleLoadException
     */
    private Map<String, Object> buildCustomRuleParameters(CustomRule cr, List<TreCustomRuleParameter> params)
            throws CustomRuleLoadException {
        // Values are stored under each declared parameter's key, with the Java type that its
        // declared data type calls for.
        Map<String, Object> result = new HashMap<String, Object>();

        // The declared parameters are read in English; only their keys and data types are used
        // here.
        List<CustomRuleParameter> crParams = cr.getParameters(Locale.ENGLISH); // TODO
                                                                               // fix
                                                                               // to
                                                                               // read
                                                                               // user
                                                                               // local

        if (crParams.size() != params.size()) {
            // The stored and the declared parameter lists must have the same length, because they
            // are paired by position below.
            throw new CustomRuleLoadException("Parameters don't match for: " + cr.getClass());
        }

        // Pairing is by position: the i-th stored parameter must carry the same key as the i-th
        // declared one. Declared keys [a, b] with stored keys [b, a] fail at i = 0.
        for (int i = 0; i < crParams.size(); i++) {
            String key = crParams.get(i).getKey();
            String value = params.get(i).getValue();
            if (!key.equals(params.get(i).getKey())) {
                throw new CustomRuleLoadException("Parameters don't match for: " + cr.getClass());
            }
            // The declared data type picks the conversion. Boolean.parseBoolean yields false for
            // anything but "true" in any case, and the numeric parsers throw
            // NumberFormatException, which is not caught here, on text such as "x".
            CustomRuleParameter.ParameterDataType dt = crParams.get(i).getDataType();
            switch (dt) {
            case BOOLEAN:
                result.put(key, Boolean.parseBoolean(value));
                break;
            // A date text that does not match the formatter's pattern is reported as
            // CustomRuleLoadException with the parse error attached.
            case DATE:
                try {
                    result.put(key, mdmCompFormatter.parse(value));
                } catch (ParseException e) {
                    throw new CustomRuleLoadException("unable to parse: " + value, e);
                }
                break;
            case FLOAT:
                result.put(key, Float.parseFloat(value));
                break;
            case INTEGER:
                result.put(key, Integer.parseInt(value));
                break;
            case LONG:
                result.put(key, Long.parseLong(value));
                break;
            case STRING:
                result.put(key, value);
                break;
            // TIME values are not parsed; the rule gets the raw string, as for STRING.
            case TIME:
                result.put(key, value);
                break;
            // A data type with no case here fails the whole rule load rather than being skipped.
            default:
                throw new CustomRuleLoadException("Unknown variable data type: " + dt.name());
            }
        }

        return result;
    }

    /**
     * 
     * @param ruleSetId
     * @param tree
     * @param title
     * @param criteriaMode
     * @return
     * @throws EvaluatorException
     * @throws IllegalOperationException
     */
    public boolean evaluateTitleFilter(Integer ruleSetId, RetTree tree, TitleExt title, CriteriaMode criteriaMode)
            throws EvaluatorException, IllegalOperationException {
        // A title whose criteria mode differs from the requested mode never passes, whatever the
        // tree holds.
        if (!title.getTitleCriteriaMode().equals(criteriaMode)) {
            return false;
        }

        if (!tree.hasCriteria()) {// Always true if there are no criteria
            return true;
        }

        RetNode node = tree.getRoot();

        // Only the pass flag is used; matched items from the tree are dropped.
        if (evaluateNode(node, title).passed()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Rule Set with Id: " + ruleSetId + " passed title filter.");
            }
            return true;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Rule Set with Id: " + ruleSetId + " failed title filter.");
            }
        }
        return false;

    }

    /**
     * 
     * @param node
     * @param title
     * @return
     * @throws EvaluatorException
     * @throws IllegalOperationException
     */
    public EvaluatorResults evaluateNode(RetNode node, TitleExt title) throws EvaluatorException,
            IllegalOperationException {
        // A missing node passes with no matched data, which is what lets a rule without conditions
        // fire.
        if (node == null) {
            return new EvaluatorResults(true);
        }

        // Leaf nodes carry one predicate; everything else is treated as a RetOperator with left
        // and right children.
        if (node instanceof RetOperand) {

            Predicate predicate = ((RetOperand) node).getPredicate();
            String xpath = predicate.getFieldLeft();
            String assetPath = predicate.getFieldLeftSectionType();
            FieldType fieldType = predicate.getFieldTypeLhs();

            // TitleExt decides from the field type, section path and xpath whether the predicate
            // is judged per asset instead of per field.
            boolean evalAsset = title.isEvaluateAsset(fieldType, assetPath, xpath);

            if (evalAsset) {
                List<Asset> assets = title.getAsset(assetPath);
                // With no assets at the path, the predicate is decided as if there were no data at
                // all.
                if (assets.size() == 0) {
                    return evaluatePredicateNoData(predicate);
                }

                return evaluatePredicateOnAssetWithAssets(predicate, assets, title);
            }

            // Only a positive ISEMPTY on asset fields goes to handleIsEmpty; NOT ISEMPTY falls
            // through to the general handlers below.
            if (predicate.getOperator().equals(LogicalOperator.ISEMPTY) && fieldType.equals(FieldType.ASSET)
                    && !predicate.getNot()) {
                return handleIsEmpty(xpath, assetPath, title);
            }

            // Order of these checks matters: FIELDINVALID and multi-field operators win over the
            // predicate's class, and a right-field predicate is checked before a complex one.
            if (predicate.getOperator().equals(LogicalOperator.FIELDINVALID)) {
                return handleFieldInvalid(predicate, title);
            }

            if (predicate.getOperator().isMultiField()) {
                return handleMultiField(predicate, title);
            }

            if (predicate instanceof PredicateRightField) {
                return evaluatePredicateRightField((PredicateRightField) predicate, title);
            }

            if (predicate instanceof PredicateComplex) {
                return evaluateComplex((PredicateComplex) predicate, title);
            }

            // Any remaining predicate compares the left field's values with the predicate's own
            // value.
            return evaluatePredicate(predicate, title);
        }

        // An empty result is what this method returns for a failing operator; it only gets passed
        // set by taking over a passing side below.
        EvaluatorResults result = new EvaluatorResults();
        RetOperator op = (RetOperator) node;

        // The left side is evaluated first; its matched data may become the result itself.
        EvaluatorResults left = evaluateNode(op.left, title);

        // OPT If this operator is an AND, and all we want from it is a true/false value,
        // we can bail out early if the left side fails since false AND <right> will
        // always be false
        if (op.getOperator().equals("AND") && !left.passed()) {
            // return early.
            return result;
        }

        // For any operator text other than "AND", the right side is evaluated even when the left
        // failed, giving OR behaviour.
        EvaluatorResults right = evaluateNode(op.right, title);

        // OPT If this operator is an AND, and all we want from it is a true/false value,
        // we can bail out early if the right side fails since left AND false will always
        // be false
        if (op.getOperator().equals("AND") && !right.passed()) {
            // return early.
            return result;
        }

        // OPT If we couldn't bail early then combine the results to make sure we have
        // the correct result
        if (left.passed() && right.passed()) {
            // Both sides passed: the left results object is reused and the right side's matches
            // are merged into it, so an OR with both sides true carries the matches of both.
            result = left;
            result.mergeResults(right);
        } else if (left.passed()) {
            // Only one side passed (possible for non-AND operators): that side's results, with its
            // matches, become the answer. Left failing and right passing yields the right side's
            // results unchanged.
            result = left;
        } else if (right.passed()) {
            result = right;
        }

        return result;

    }

    /**
     * 
     * @param predicate
     * @param title
     * @return
     * @throws EvaluatorException
     */
    private EvaluatorResults handleFieldInvalid(Predicate predicate, TitleExt title) throws EvaluatorException {
        String assetPath = predicate.getFieldLeftSectionType();
        String xpath = predicate.getFieldLeft();
        boolean not = predicate.getNot();

        // Asks TitleExt whether this path needs matched items recorded for the actions.
        boolean requiresMatched = title.requiresMatched(assetPath, xpath);

        // When the path has a known data type and no matched items are needed, the plain field
        // values are checked one by one.
        if (TitleExt.dataTypeLookup(FieldType.ASSET, assetPath, xpath) != null && !requiresMatched) {
            List<? extends IField> fields = title.getFields(FieldType.ASSET, assetPath, xpath);

            // No fields means no data: an invalid check fails and a NOT invalid check passes.
            if (fields.isEmpty()) {
                return new EvaluatorResults(not);
            }

            for (IField field : fields) {
                // XOR with the NOT flag: with not false an invalid field passes; with not true a
                // valid one does. Fields [valid, invalid] pass in both cases.
                if (not ^ StrictFieldValidator.isInvalidFieldValue(field)) {
                    return new EvaluatorResults(true);
                }
            }

            return new EvaluatorResults();
        }

        // Otherwise the check runs per field tree, so that whole trees can be recorded as matched
        // items.
        EvaluatorResults result = new EvaluatorResults(false);
        List<FieldTree> trees = title.getFieldTrees(assetPath, xpath);

        // No trees gives the NOT flag, as for the missing fields above.
        if (trees.isEmpty()) {
            return new EvaluatorResults(not);
        }

        // When matched items are needed, every tree that meets the condition is added; otherwise
        // the first one is enough.
        for (FieldTree tree : trees) {
            boolean invalid = StrictFieldValidator.isInvalidFieldTreeValues(tree);
            if (not ^ invalid) {
                if (requiresMatched) {
                    result.setPassed(true);
                    result.addMatchedItem(new MatchedItem(tree, assetPath));
                } else {
                    // we've found a matching field to set passed to true and no
                    // matched fields... can break here and return passed
                    result.setPassed(true);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Handles a Field Invalid predicate within a Complex Predicate.
     * 
     * @param predicate
     * @param asset
     * @return
     * @throws EvaluatorException
     */
    private boolean handleFieldInvalidEvalChild(Predicate predicate, Asset asset) throws EvaluatorException {

        // Only the last segment of the section path is kept, so a path a/b/c gives the list [c]
        // for the lookup on this asset.
        List<String> assetTypes = Arrays.asList(predicate.getFieldLeftSectionType().split("/"));
        assetTypes = assetTypes.subList(assetTypes.size() - 1, assetTypes.size());
        String xpath = predicate.getFieldLeft();

        List<FieldTree> trees = asset.getFieldTreeForXpath(assetTypes, xpath);
        if (trees.isEmpty()) {
            // No trees under the xpath in this asset gives the NOT flag, as in handleFieldInvalid.
            return predicate.getNot();
        }

        boolean not = predicate.getNot();
        // Any tree whose invalid state differs from the NOT flag makes the child pass.
        for (FieldTree t : trees) {
            if (not ^ StrictFieldValidator.isInvalidFieldTreeValues(t)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Handles a Field Invalid predicate within a Complex Predicate.
     * 
     * @param predicate
     * @param tree
     * @return
     * @throws EvaluatorException
     */
    private boolean handleFieldInvalidEvalChild(Predicate predicate, FieldTree tree) throws EvaluatorException {

        // The given tree is split into the sub-trees found at the predicate's xpath, and each
        // sub-tree is checked on its own.
        List<FieldTree> trees = TitleExt.breakApartFieldTree(Arrays.asList(tree), predicate.getFieldLeft());
        boolean not = predicate.getNot();

        if (trees.isEmpty()) {
            // No sub-trees means no data, so the NOT flag decides.
            return predicate.getNot();
        }

        for (FieldTree t : trees) {
            if (not ^ StrictFieldValidator.isInvalidFieldTreeValues(t)) {
                return true;
            }
        }

        return false;

    }

    /**
     * 
     * @param predicate
     * @param title
     * @return
     * @throws EvaluatorException
     */
    private EvaluatorResults handleMultiField(Predicate predicate, TitleExt title) throws EvaluatorException {
        EvaluatorResults result = new EvaluatorResults();
        // LICENSE fields are judged as a flat field list; all other field types are judged through
        // field trees.
        if (predicate.getFieldTypeLhs().equals(FieldType.LICENSE)) {
            result.setPassed(MultiFieldDeterminator.determineIFieldList(predicate,
                    title.getFields(predicate.getFieldTypeLhs(), predicate.getFieldLeftSectionType(),
                            predicate.getFieldLeft())));
        } else {
            result.setPassed(MultiFieldDeterminator.determineFieldTreeList(predicate,
                    title.getFieldTrees(predicate.getFieldLeftSectionType(), predicate.getFieldLeft())));
        }
        // Multi-field predicates only set the pass flag; they record no matched data.
        return result;
    }

    /**
     * 
     * @param predicate
     * @param title
     * @return
     * @throws EvaluatorException
     * @throws IllegalOperationException
     */
    private EvaluatorResults evaluatePredicateRightField(PredicateRightField predicate, TitleExt title)
            throws EvaluatorException, IllegalOperationException {

        // LHS
        String xpathLhs = predicate.getFieldLeft();
        String assetPathLhs = predicate.getFieldLeftSectionType();
        FieldType fieldTypeLhs = predicate.getFieldTypeLhs();
        boolean requiresMatchedLhs = false;

        // Each side's need for matched data is looked up on its own, because it decides whether
        // fields are tested singly below.
        if (title.requiresMatched(fieldTypeLhs, assetPathLhs, xpathLhs)) {
            requiresMatchedLhs = true;
        }
        List<? extends IField> fieldsLhs = title.getFields(fieldTypeLhs, assetPathLhs, xpathLhs);

        // RHS
        String xpathRhs = predicate.getFieldRight();
        String assetPathRhs = predicate.getFieldRightSectionType();
        FieldType fieldTypeRhs = predicate.getFieldTypeRhs();
        boolean requiresMatchedRhs = false;

        if (title.requiresMatched(fieldTypeRhs, assetPathRhs, xpathRhs)) {
            requiresMatchedRhs = true;
        }
        List<? extends IField> fieldsRhs = title.getFields(fieldTypeRhs, assetPathRhs, xpathRhs);

        EvaluatorResults evalResults = new EvaluatorResults();

        // When the left side needs matched data, each left field is tested on its own so that
        // exactly the passing ones can be recorded.
        if (requiresMatchedLhs && fieldsLhs.size() > 0) {
            for (IField fieldLhs : fieldsLhs) {
                // If the right side also needs matched data, every pair is tested. Left [a] with
                // right [x, y], where a matches both, records a once and then x and y.
                if (requiresMatchedRhs && fieldsRhs.size() > 0) {
                    boolean alreadyAddedLhs = false;
                    for (IField fieldRhs : fieldsRhs) {
                        if (evaluatePredicateRightFieldHelper(predicate, Arrays.asList(fieldLhs), Arrays.asList(fieldRhs))) {
                            evalResults.setPassed(true);
                            if (!alreadyAddedLhs) {
                                // The cast needs the fields to be Field instances; any other
                                // IField type would throw ClassCastException here.
                                evalResults.addMatchedField((Field) fieldLhs);
                                alreadyAddedLhs = true;
                            }

                            evalResults.addMatchedField((Field) fieldRhs);
                        }
                    }
                } else if (evaluatePredicateRightFieldHelper(predicate, Arrays.asList(fieldLhs), fieldsRhs)) {
                    evalResults.setPassed(true);
                    evalResults.addMatchedField((Field) fieldLhs);
                }
            }
        } else {
            // With no matched data needed on the left, one combined test over both whole lists
            // decides the result.
            evalResults.setPassed(evaluatePredicateRightFieldHelper(predicate, fieldsLhs, fieldsRhs));
        }

        return evalResults;
    }

    /**
     * 
     * @param predicate
     * @param fieldsLhs
     * @param fieldsRhs
     * @return
     */
    private Boolean evaluatePredicateRightFieldHelper(PredicateRightField predicate, List<? extends IField> fieldsLhs,
            List<? extends IField> fieldsRhs) throws EvaluatorException, IllegalOperationException {
        // With both sides empty, the determinator decides with two nulls, for example for a
        // comparison of two missing values.
        if (fieldsLhs.isEmpty() && fieldsRhs.isEmpty()) {
            return Determinator.determine(predicate, null, null);
        } else if (fieldsRhs.isEmpty()) { // need to test f1 and null
            for (IField fieldLhs : fieldsLhs) {
                if (Determinator.determine(predicate, fieldLhs, null)) {
                    return true;
                }
            }
        } else if (fieldsLhs.isEmpty()) { // need to test null and f2
            for (IField fieldRhs : fieldsRhs) {
                if (Determinator.determine(predicate, null, fieldRhs)) {
                    return true;
                }
            }
        } else {
            // NOT LISTCONTAINS requires every left/right pair to pass. Left [a, b], right [x],
            // with the pair b/x failing, gives false.
            if (predicate.getOperator().equals(LogicalOperator.LISTCONTAINS) && predicate.getNot()) {
                for (IField fieldLhs : fieldsLhs) {
                    for (IField fieldRhs : fieldsRhs) {
                        if (!Determinator.determine(predicate, fieldLhs, fieldRhs)) {
                            // just 1 instance of a failure means all fails when operator is LISTCONTAINS
                            return false;
                        }
                    }
                }

                return true;
            } else {
                // For every other operator, the first passing pair ends the search with true.
                for (IField fieldLhs : fieldsLhs) {
                    for (IField fieldRhs : fieldsRhs) {
                        if (Determinator.determine(predicate, fieldLhs, fieldRhs)) {
                            return true; // just 1 instance of a success means all
                                         // success
                        }
                    }
                }
            }
        }

        // Reached when a one-sided loop or the any-pair loop found no passing value.
        return false;
    }

    /**
     * 
     * @param xpath
     * @param assetPath
     * @param title
     * @return
     */
    private EvaluatorResults handleIsEmpty(String xpath, String assetPath, TitleExt title) {
        // Each asset at the path is checked; the predicate passes if at least one of them lacks a
        // value at the xpath.
        List<Asset> assets = title.getAsset(assetPath);

        EvaluatorResults res = new EvaluatorResults();

        for (Asset asset : assets) {

            // Fields are looked up with the asset's own type as the section path.
            List<Field> flds = asset.getAllFieldsForXpath(Arrays.asList(asset.getAssetType()), xpath);
            // if field does not exist or field value is empty then it is empty
            if (!flds.isEmpty() && !flds.get(0).getValue().isEmpty()) {
                continue;
            }

            res.setPassed(true);
            boolean requiresMatched = title.requiresMatched(assetPath, xpath);
            if (requiresMatched) {
                // If no tree with an empty value exists, the method returns at once and the
                // remaining assets are not looked at.
                List<FieldTree> trees = title.getFieldTreesWithEmptyValue(assetPath, xpath);
                if (trees.isEmpty()) {
                    return res;
                }
                for (FieldTree tree : trees) {
                    res.addMatchedItem(new MatchedItem(tree, assetPath));
                }
                // The field at xpath is given an empty value on this asset, and the Field that
                // comes back is recorded as matched so that actions have a field to work on.
                Field f = asset.updateFieldValue(xpath, "");
                res.addMatchedField(f);
            }
        }
        return res;
    }

    /**
     * 
     * @param predicate
     * @return
     * @throws EvaluatorException
     * @throws IllegalOperationException
     */
    private EvaluatorResults evaluatePredicateNoData(Predicate predicate) throws EvaluatorException,
            IllegalOperationException {
        EvaluatorResults result = new EvaluatorResults();

        // Multi-field predicates are decided with no fields at all.
        if (predicate.getOperator().isMultiField()) {
            result.setPassed(MultiFieldDeterminator.determine(predicate));
        } else if (predicate instanceof PredicateComplex) {
            PredicateComplex complexPredicate = (PredicateComplex) predicate;

            // A complex predicate starts as passed, and its children are ANDed against missing
            // data.
            result.setPassed(true);
            for (Predicate pred : complexPredicate.getChildren()) {
                if (pred.getOperator().isMultiField()) {
                    if (!MultiFieldDeterminator.determine(pred)) {
                        result.setPassed(false);
                    }
                } else if (pred.getOperator().equals(LogicalOperator.FIELDINVALID)) {
                    // A FIELDINVALID child with no data gives the NOT flag at once, ANDed with the
                    // children before it; the other children are not checked.
                    return new EvaluatorResults(result.passed() && pred.getNot());
                } else if (!Determinator.determine(pred)) { // children are ANDed, so one
                                                            // failing child fails the
                                                            // predicate
                    result.setPassed(false);
                }

            }
        } else {
            // A plain predicate is decided with no field, for example when a missing value is
            // compared.
            result.setPassed(Determinator.determine(predicate));
        }

        return result;
    }

    /**
     * 
     * @param predicate
     * @param assets
     * @param title
     * @return
     * @throws EvaluatorException
     * @throws IllegalOperationException
     */
    private EvaluatorResults evaluatePredicateOnAssetWithAssets(Predicate predicate, List<Asset> assets,
            TitleExt title) throws EvaluatorException, IllegalOperationException {
        EvaluatorResults result = new EvaluatorResults();

        // MultiField
        if (predicate.getOperator().isMultiField()) {
            result.setPassed(MultiFieldDeterminator.determineAssets(predicate, assets));
            return result;
        }

        // Every asset is tested, and each passing one is recorded. Three assets where only the
        // second passes gives a passed result holding that one asset.
        for (Asset asset : assets) {
            boolean passes = true;

            if (predicate instanceof PredicateComplex) {
                // A complex predicate is checked against each asset with all of its children
                // ANDed.
                passes = evaluateComplex((PredicateComplex) predicate, asset, title);
            } else {
                if (!Determinator.determine(predicate, asset)) {
                    passes = false;
                }
            }

            if (passes) {
                result.setPassed(passes);
                result.addMatchedAsset(asset);
            }
        }

        return result;
    }

    /**
     * 
     * @param asset
     * @param xpath
     * @return
     */
    private ArrayList<IField> getFieldsForXpath(Asset asset, String xpath) {
        ArrayList<IField> list = new ArrayList<IField>();
        // All of the asset's fields are scanned, with no filtering by section path.
        for (Field f : asset.getFields()) {
            // Whole path segments only, as in EvalUtil: "/a/b" takes "/a/b/c" but not "/a/bc".
            if ((f.getTtvXPath() + "/").startsWith(xpath + "/")) {
                list.add(f);
            }
        }

        return list;
    }

    /**
     * 
     * @param predicate
     * @param title
     * @return
     * @throws EvaluatorException
     * @throws IllegalOperationException
     */
    private EvaluatorResults evaluatePredicate(Predicate predicate, TitleExt title) throws EvaluatorException,
            IllegalOperationException {

        EvaluatorResults result = new EvaluatorResults();

        String xpathLhs = predicate.getFieldLeft();
        String assetPathLhs = predicate.getFieldLeftSectionType();
        FieldType fieldTypeLhs = predicate.getFieldTypeLhs();
        List<? extends IField> fieldsLhs = null;
        List<FieldTree> fieldTreesLhs = null;

        boolean requiresMatched = false;
        if (title.requiresMatched(fieldTypeLhs, assetPathLhs, xpathLhs)) {
            requiresMatched = true;
        }

        // When matched data is needed and the lookup finds no data type for the path, whole field
        // trees are used so that each passing tree can become a matched item.
        if (requiresMatched && (TitleExt.dataTypeLookup(fieldTypeLhs, assetPathLhs, xpathLhs) == null)) {
            fieldTreesLhs = title.getFieldTrees(assetPathLhs, xpathLhs);
        } else {
            fieldsLhs = title.getFields(fieldTypeLhs, assetPathLhs, xpathLhs);
        }

        if (fieldTreesLhs != null) {

            // Each tree is tested on its own fields under the xpath, and every tree that passes is
            // recorded.
            for (FieldTree ftree : fieldTreesLhs) {
                boolean passes = true;
                String xpath = predicate.getFieldLeft();

                List<IField> fields = EvalUtil.getFields(ftree, xpath, true);

                passes = evaluateComplexHelper(predicate, fields);

                if (passes) {
                    result.setPassed(passes);
                    result.addMatchedItem(new MatchedItem(ftree, predicate.getFieldLeftSectionType()));
                }
            }
        } else {
            if (requiresMatched) {
                // Matched data is needed: each passing field is recorded as a matched field.
                evaluateComplexHelperWMatched(predicate, fieldsLhs, result);
            } else {
                // No matched data is needed: only the pass flag is set, using the any-field or
                // all-fields rule of evaluateComplexHelper.
                result.setPassed(evaluateComplexHelper(predicate, fieldsLhs));
            }
        }

        return result;
    }

    /**
     * 
     * @param complexPredicate
     * @param asset
     * @param title
     * @return
     * @throws IllegalOperationException
     * @throws EvaluatorException
     */
    private boolean evaluateComplex(PredicateComplex complexPredicate, Asset asset, TitleExt title)
            throws IllegalOperationException, EvaluatorException {
        // Children are ANDed: the first child that fails makes the whole predicate fail for this
        // asset.
        for (Predicate pred : complexPredicate.getChildren()) {

            // Nested complex predicates are not evaluated; they fail the asset and an error is
            // logged.
            if (pred instanceof PredicateComplex) {
                logger.error("A complexPredicate within a complexPredicate is not allowed");
                return false;
            }

            // A child with an empty left field is judged against the asset as a whole rather than
            // against its fields.
            if (pred.getFieldLeft().isEmpty()) {
                if (pred.getOperator().isMultiField()) {
                    if (!MultiFieldDeterminator.determineAssets(pred, Arrays.asList(asset))) {
                        return false;
                    }
                } else if (!Determinator.determine(pred, asset)) {
                    return false;
                }
                continue;
            }
            if (pred.getOperator().equals(LogicalOperator.FIELDINVALID)) {
                if (!handleFieldInvalidEvalChild(pred, asset)) {
                    return false;
                }
                continue;
            }

            // The child's section path is cut so that it starts at the last segment of the complex
            // predicate's path. Parent [a, b] with child [a, b, c] gives start 1 and end 3, so [b,
            // c].
            if (pred.getOperator().isMultiField()) {
                List<String> assetTypes = pred.getFieldLeftSectionTypeAsList();
                List<String> baseSectionType = complexPredicate.getFieldLeftSectionTypeAsList();

                int start = baseSectionType.size() - 1;
                int end = assetTypes.size();
                assetTypes = assetTypes.subList(start, end);
                String xpath = pred.getFieldLeft();
                if (!MultiFieldDeterminator.determineFieldTreeList(pred,
                        TitleExt.getFieldTrees(asset, assetTypes, xpath))) {
                    return false;
                }
                continue;
            }

            // Fields are taken from the whole asset by xpath prefix, with whole path segments
            // only.
            List<IField> fieldsLhs = getFieldsForXpath(asset, pred.getFieldLeft());

            // A right-field child must pass against the right-side fields read from the whole
            // title, and then also pass the plain check on its left fields below.
            if (pred instanceof PredicateRightField) {
                if (!handlePredicateRightFieldInCompex(fieldsLhs, (PredicateRightField) pred, title)) {
                    return false;
                }
            }

            if (!evaluateComplexHelper(pred, fieldsLhs)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 
     * @param complexPredicate
     * @param title
     * @return
     * @throws IllegalOperationException
     * @throws EvaluatorException
     */
    private EvaluatorResults evaluateComplex(PredicateComplex complexPredicate, TitleExt title)
            throws IllegalOperationException, EvaluatorException {

        String assetPath = complexPredicate.getFieldLeftSectionType();
        String xpath = complexPredicate.getFieldLeft();
        // The field trees at the complex predicate's section path and xpath are the units the
        // children are tested on.
        List<FieldTree> fieldTrees = title.getFieldTrees(assetPath, xpath);

        // With no field trees, the children are tested as if there were no data, and the first
        // failing child fails the whole predicate. If all children pass, the predicate passes.
        if (fieldTrees.isEmpty()) {
            for (Predicate pred : complexPredicate.getChildren()) {
                if (pred.getOperator().isMultiField()) {
                    if (!MultiFieldDeterminator.determine(pred)) {
                        return new EvaluatorResults(false);
                    }
                } else if (pred.getOperator().equals(LogicalOperator.FIELDINVALID)) {
                    // A FIELDINVALID child ends the loop at once: its NOT flag is the answer, and
                    // the children after it are not checked.
                    return new EvaluatorResults(pred.getNot());
                } else {
                    if (!Determinator.determine(pred)) {
                        return new EvaluatorResults(false);
                    }
                }
            }
            return new EvaluatorResults(true);
        }

        // Decides below whether every passing tree is recorded or the first one is enough.
        boolean requiresMatched = title.requiresMatched(assetPath, xpath);
        EvaluatorResults evalResults = new EvaluatorResults();

        // loop over each fieldTree and then loop over subfields
        for (FieldTree ftree : fieldTrees) {
            boolean passed = true;

            for (Predicate pred : complexPredicate.getChildren()) {

                if (pred instanceof PredicateComplex) {
                    logger.error("A complexPredicate within a complexPredicate is not allowed");
                    return new EvaluatorResults(false);
                }

                if (pred.getOperator().isMultiField()) {
                    // Multi-field children are judged within this one tree.
                    if (!MultiFieldDeterminator.determineFieldTree(pred, ftree)) {
                        passed = false;
                        break;
                    }

                } else if (pred.getOperator().equals(LogicalOperator.FIELDINVALID)) {

                    // A FIELDINVALID child is checked on the sub-trees of this tree found at its
                    // xpath.
                    if (!handleFieldInvalidEvalChild(pred, ftree)) {
                        passed = false;
                        break;
                    }
                    continue;
                } else {

                    // The child's left fields are taken from this tree only.
                    List<IField> fieldsLhs = EvalUtil.getFields(ftree, pred.getFieldLeft(), true);

                    // The right side of a right-field child is read from the whole title, not from
                    // this tree.
                    if (pred instanceof PredicateRightField) {
                        if (!handlePredicateRightFieldInCompex(fieldsLhs, (PredicateRightField) pred, title)) {
                            passed = false;
                            continue;
                        }
                    }

                    if (!evaluateComplexHelper(pred, fieldsLhs)) {
                        passed = false;
                        break;

                    }
                }
            }

            // if all predicates passed, add this fieldTree to the result
            if (passed && requiresMatched) {
                evalResults.addMatchedItem(new MatchedItem(ftree, assetPath));
                evalResults.setPassed(true);
            } else if (passed) {
                evalResults.setPassed(true);
                return evalResults;
            }
        }

        return evalResults;
    }

    /**
     * 
     * @param fieldsLhs
     * @param predicate
     * @param title
     * @return
     * @throws EvaluatorException
     * @throws IllegalOperationException
     */
    private boolean handlePredicateRightFieldInCompex(List<IField> fieldsLhs, PredicateRightField predicate,
            TitleExt title) throws EvaluatorException, IllegalOperationException {
        // RHS
        String xpathRhs = predicate.getFieldRight();
        String assetPathRhs = predicate.getFieldRightSectionType();
        FieldType fieldTypeRhs = predicate.getFieldTypeRhs();
        // Right-side fields come from the whole title, so every tree or asset is compared against
        // the same right-hand values.
        List<? extends IField> fieldsRhs = title.getFields(fieldTypeRhs, assetPathRhs, xpathRhs);
        return evaluatePredicateRightFieldHelper(predicate, fieldsLhs, fieldsRhs);
    }

    /**
     * 
     * @param predicate
     * @param fields
     * @return
     */
    private boolean evaluateComplexHelper(Predicate predicate, List<? extends IField> fields)
            throws IllegalOperationException, EvaluatorException {
        // No fields: the predicate is decided with no value, for example to test missing data.
        if (fields.size() == 0) {
            if (!Determinator.determine(predicate)) {
                return false;
            }
        } else {
            // NOT LISTCONTAINS needs every field to pass; fields [a, b] with b failing give false.
            if (predicate.getOperator().equals(LogicalOperator.LISTCONTAINS) && predicate.getNot()) {
                for (IField field : fields) {
                    if (!Determinator.determine(predicate, field)) {
                        return false;
                    }
                }
            } else {
                // For every other operator, any passing field is enough; if none pass, the result
                // is false.
                for (IField field : fields) {
                    if (Determinator.determine(predicate, field)) {
                        return true;
                    }
                }

                return false;
            }
        }
        // Reached when the empty-data check passed or when every field passed NOT LISTCONTAINS.
        return true;
    }

    /**
     * Adds each passing field to the given results as a matched field and sets passed; if none
     * pass, the results are left as they were.
     */
    private void evaluateComplexHelperWMatched(Predicate predicate, List<? extends IField> fields,
            EvaluatorResults result) throws IllegalOperationException, EvaluatorException {
        // No fields: the pass flag is set from the no-value check alone, with nothing recorded.
        if (fields.size() == 0) {
            result.setPassed(Determinator.determine(predicate));
        } else {
            for (IField field : fields) {
                if (Determinator.determine(predicate, field)) {
                    result.addMatchedField((Field) field);
                    result.setPassed(true);
                }
            }
        }
    }

    /**
     * Passes the actions of the given rule to the Actionator.
     * 
     * @param rule
     * @param title
     * @param evalResults
     * @param result
     * @param ruleId
     * @param ruleSetId
     * @param ruleSetName
     */
    private void triggerAction(TreRule rule, TitleExt title, EvaluatorResults evalResults, RuleResults result,
            int ruleId, int ruleSetId, String ruleSetName) throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, ClassNotFoundException, InstantiationException {
        // The actions and their parameter values are only logged here; running them is left to the
        // Actionator.
        List<TreAction> actions = rule.getActions();
        for (TreAction action : actions) {
            logger.debug(action.getMethod());
            List<TreActionParameterValue> params = action.getParams();
            for (TreActionParameterValue param : params) {
                // Parameter logging is guarded so the concatenation is skipped unless TRACE is on.
                if (logger.isEnabledFor(Level.TRACE)) {
                    logger.trace(param.getValueId() + param.getName() + " " + param.getValue());
                }
            }
        }

        // The Actionator gets the evaluation results, so matched items, fields and assets can
        // steer what each action changes, and it writes into the shared RuleResults.
        Actionator.getActionator().actionate(actions, title, evalResults, result, ruleId, ruleSetId, ruleSetName);
    }
}
