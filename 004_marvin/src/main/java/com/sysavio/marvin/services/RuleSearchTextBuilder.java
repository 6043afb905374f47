/*
 * Builds a PostgreSQL full-text search document for one rule set and can wrap it in an UPDATE
 * statement for the rule set table. build gathers four groups of text: identifiers (id, uuid,
 * action priorities, validation labels, update date), field paths from the filter and the rules,
 * localized labels read from resource bundles, and user-entered values such as names and condition
 * values. Each group becomes one or more to_tsvector('config','text') expressions, and the groups
 * are joined with the tsvector concatenation operator. One configured language setting of the form
 * "lang:config,lang:config" drives both the per-language bundles and the default text search
 * configuration. Services, the language map, the default configuration and the validation label
 * map are looked up on first use and cached in fields.
 */
package com.sysavio.marvin.services;

import com.ericsson.cms.criteria.ExpList;
import com.ericsson.cms.criteria.ExpNode;
import com.ericsson.cms.criteria.ExpValue;
import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateComplex;
import com.ericsson.cms.criteria.PredicateRightField;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.ericsson.cms.sites.core.ISiteManager;
import com.ericsson.cms.sites.core.mediapath.IMSOManager;
import com.ericsson.service.ICMLicenseManager;
import com.sysavio.cms.rules.customrules.CustomRule;
import com.sysavio.cms.titlefilter.TitleFilter;
import com.sysavio.content.contentclass.entities.ContentClass;
import com.sysavio.content.contentclass.service.ContentClassPersistenceException;
import com.sysavio.content.contentclass.service.IContentClassService;
import com.sysavio.marvin.engine.TitleExt;
import com.sysavio.marvin.exception.BuildRuleTextSearchDocumentException;
import com.sysavio.marvin.services.customrules.CustomRuleProvider;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreActionParameterValue;
import com.sysavio.marvin.udt.TreCustomRule;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreMsoOverrrideRuleSet;
import com.sysavio.marvin.udt.TreRule;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.marvin.udt.TreStandardRule;
import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.util.GlobalDateFormatUtil;
import com.sysavio.neptune.util.InjectionUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

public class RuleSearchTextBuilder {
    private final static Logger logger = Logger.getLogger(RuleSearchTextBuilder.class);
    private static final String KEYWORD_DELIMITER = " ";
    /**
     * Joins whole to_tsvector(...) expressions, so the output is an SQL expression rather than
     * plain text.
     */
    private static final String TS_DELIMITER = "||";
    private static final String XPATH_DELIMITER = "/";
    private static final String NEPTUNE_GROUP = "com.ericsson.cms.rules";
    private static final String NEPTUNE_SETTING = "languageConfiguration";
    private static final String LANGUAGE_DELIMITER = ",";
    private static final String CONFIGURATION_DELIMITER = ":";
    /**
     * Folder on disk that holds the ruleMessage property bundles; getLanguageMap loads them
     * through a class loader rooted here rather than the application classpath.
     */
    private static final String RULE_I18N_BASE_FOLDER = "/opt/tandbergtv/cms/conf/ruleMgmt/i18n";
    private static final String RULE_I18N_BASE_FILE = "ruleMessage";
    /**
     * A language entry whose language part is this word names the default text search
     * configuration and does not load a bundle.
     */
    private static final String DEFAULT_LANGUAGE = "default";
    private static final String IS_EMAIL_NOTIFY = "ruleset.isEmailNotify";
    private static final String RUN_ON_MASTER = "ruleset.runOnGlobal";
    private static final String TEMPLATE_NAME_PARAM = "templateName";
    private static final String LICENSE_ID_PARAM = "licenseId";
    private static final String PRIORITY_PARAM = "priority";
    private static final String MESSAGE_PARAM = "message";
    private static final String VALUE_PARAM = "value";
    private static final String VALUE2_PARAM = "value2";
    private static final String CONTENT_CLASS= "contentClassId";
    private static final String RULE_SET_FULL_TEXT_SEARCH_COLUMN = "tsv_ruleset";
    private static final String TABLE_RULE_SET = "tre_ruleset";
    private static final String RULE_SET_ID_COLUMN = "rulesetid";
    private static final String TS_DOC_VERSION_COLUMN = "ts_doc_version";
    private static final String SIMPLE_CONFIGURATION = "simple";
    /**
     * Bundle keys for events are built as this prefix plus the event enum name.
     */
    private static final String RULE_I18N_PREFIX = "ruleset.";
    private static final String SCHEDULE_EVENT = RULE_I18N_PREFIX + "SCHEDULE";
    private static final String VALIDATION_INFO_PARAM = "INFO";
    private static final String VALIDATION_ERROR_PARAM = "FAIL";
    private static final String VALIDATION_WARNING_PARAM = "WARN";
    
    private ICMLicenseManager cmLicenseManager;
    private IContentClassService contentClassService;
    private ISiteManager siteManager;
    private IMSOManager msoManager;
    private IConfigurationService configurationService;
    /**
     * Bundle for each configured language mapped to the text search configuration used for that
     * language; null until getLanguageMap fills it or the setter replaces it.
     */
    private Map<ResourceBundle,String> languangeMap;
    /**
     * Text search configuration used for language-neutral groups; filled on first use by
     * getDefaultConfiguration.
     */
    private String defaultConfiguration;
    /**
     * Action method signature mapped to a short severity token; filled on first use by
     * getValidationMethodMap.
     */
    private Map<String,String> validationMethodMap;

    /**
     * Groups are built in a fixed order and empty groups are dropped when joined; any exception
     * from any step, including lookup failures, reaches callers only as
     * BuildRuleTextSearchDocumentException.
     */
    public String build(TreRuleSet ruleSet) {
        try {
            String basicInfo = handleRuleSetBasicInfo(ruleSet);
            String xpathField = handleXpathField(ruleSet);
            String hardCodeValues = handleHardCodeValues(ruleSet);
            String userInputValues = handleUserInputValues(ruleSet);

            return combineTextSearch(Arrays.asList(basicInfo, xpathField, hardCodeValues, userInputValues));
        } catch (Exception ex) {
            throw new BuildRuleTextSearchDocumentException(ex);
        }
    }

    /**
     * The built document is inserted without quotes because build already returns an SQL
     * expression; for example id 12 and version 3 give "update tre_ruleset set
     * tsv_ruleset=to_tsvector(...) ,ts_doc_version=3 where rulesetid=12". A null latestVersion is
     * written as the word null.
     */
    public String buildUpdateFullTextSearchColumnSql(TreRuleSet ruleSet, Integer latestVersion) {
        return String.format("update %s set %s=%s ,%s=%d where %s=%d",
            TABLE_RULE_SET,
            RULE_SET_FULL_TEXT_SEARCH_COLUMN, build(ruleSet),
            TS_DOC_VERSION_COLUMN, latestVersion,
            RULE_SET_ID_COLUMN, ruleSet.getRuleSetId());
    }

    /**
     * Tokens go in this order: rule set id, uuid, then per rule its action priorities and
     * validation labels, then the update date as yyyy-MM-dd, all under the default configuration.
     * The uuid must be non-null or toString throws.
     */
    private String handleRuleSetBasicInfo(TreRuleSet ruleSet) {
        List<String> result = new ArrayList<>();

        result.add(String.valueOf(ruleSet.getRuleSetId()));
        result.add(ruleSet.getUuid().toString());
        List<TreRule> rules = ruleSet.getRules();
        if (!CollectionUtils.isEmpty(rules)) {
            for (TreRule rule : rules) {
                result.addAll(handleRuleBasicInfo(rule));
                result.addAll(handleRuleActionMethod(rule));
            }
        }
        if (ruleSet.getUpdateDate() != null) {
            result.add(GlobalDateFormatUtil.formatDate(ruleSet.getUpdateDate(), "yyyy-MM-dd"));
        }

        return toTextSearch(result);
    }

    /**
     * Collects the priority parameter of each action; actions without one, or with an empty value,
     * add nothing.
     */
    private List<String> handleRuleBasicInfo(TreRule rule) {
        List<String> basicInfos = new ArrayList<>();
        if (!CollectionUtils.isEmpty(rule.getActions())) {
            for (TreAction action : rule.getActions()) {

                List<TreActionParameterValue> parameterValues = action.getParams();
                String priority = getParameterValue(parameterValues, PRIORITY_PARAM);
                if (StringUtils.isNotEmpty(priority)) {
                    basicInfos.add(priority);
                }
            }
        }
        return basicInfos;
    }

    /**
     * Filter paths come first, then condition and action paths of the rules; ListUtils.union
     * returns a new list with both lists' elements in order, duplicates kept.
     */
    private String handleXpathField(TreRuleSet ruleSet) {
        TitleFilter filter = ruleSet.getFilter();
        List<String> filterField = new ArrayList<>();
        if (filter != null) {
            handleExpNode(filter.getRootNode(), filterField);
        }

        List<String> actions = handleXpathActionField(ruleSet);

        return toTextSearch(ListUtils.union(filterField, actions));
    }

    /**
     * Produces one to_tsvector per configured language, each using that language's configuration
     * and its bundle's wording for the flags, events and schedule the rule set has. For an event
     * named X the key read is ruleset.X; a missing key makes getString throw
     * MissingResourceException. A language with none of these yields an empty string that
     * combineTextSearch drops. getEvents must not return null.
     */
    private String handleHardCodeValues(TreRuleSet ruleSet) {
        List<String> lanLists = new ArrayList<>();
        for (Map.Entry<ResourceBundle, String> lanEntry : getLanguageMap().entrySet()) {
            List<String> lanList = new ArrayList<>();
            ResourceBundle bundle = lanEntry.getKey();
            if (ruleSet.getIsEmailNotify()) {
                lanList.add(bundle.getString(IS_EMAIL_NOTIFY));
            }
            if (ruleSet.isRunOnGlobal()) {
                lanList.add(bundle.getString(RUN_ON_MASTER));
            }
            for (TreEvent event : ruleSet.getEvents()) {
                lanList.add(bundle.getString(RULE_I18N_PREFIX + event.name()));
            }
            if (ruleSet.getScheduleRule() != null) {
                lanList.add(bundle.getString(SCHEDULE_EVENT));
            }

            lanLists.add(toTextSearch(lanEntry.getValue(), lanList));
        }

        return combineTextSearch(lanLists);
    }

    /**
     * The same input list is written once per distinct configuration, so languages sharing a
     * configuration produce a single copy; an empty language map yields an empty string. A null
     * rule name becomes an empty token in the join.
     */
    private String handleUserInputValues(TreRuleSet ruleSet) {
        List<String> inputList = new ArrayList<>();

        inputList.add(ruleSet.getRuleName());

        inputList.addAll(handleSiteName(ruleSet));
        inputList.addAll(handleMsoRuleSet(ruleSet));
        inputList.addAll(handleTitleFilterValues(ruleSet));

        // Parameter, condition and custom rule values are read only when the rule set has rules.
        List<TreRule> rules = ruleSet.getRules();
        if (!CollectionUtils.isEmpty(rules)) {
            inputList.addAll(handleStandardRuleParameter(rules));
            inputList.addAll(handleConditionValues(rules));
            inputList.addAll(handleCustomRule(rules));
        }

        Set<String> confs = new HashSet<>(getLanguageMap().values());
        List<String> configurationTextList = new ArrayList<>();
        for (String conf : confs) {
            String inputValues = toTextSearch(conf, inputList);
            configurationTextList.add(inputValues);
        }

        return StringUtils.join(configurationTextList, TS_DELIMITER);
    }

    /**
     * Applies to every rule that has actions, whatever its subtype. A licenseId is parsed with
     * Long.valueOf and replaced by the license name, so a non-numeric id throws
     * NumberFormatException; the other parameters are added as stored when non-empty.
     */
    private List<String> handleStandardRuleParameter(List<TreRule> rules) {
        List<String> result = new ArrayList<>();

        for (TreRule rule : rules) {
            if (CollectionUtils.isEmpty(rule.getActions())) {
                continue;
            }
            for (TreAction action : rule.getActions()) {
                List<TreActionParameterValue> parameterValues = action.getParams();
                String templateName = getParameterValue(parameterValues, TEMPLATE_NAME_PARAM);
                String licenseId = getParameterValue(parameterValues, LICENSE_ID_PARAM);
                String validationMessage = getParameterValue(parameterValues, MESSAGE_PARAM);
                String valueMessage = getParameterValue(parameterValues, VALUE_PARAM);
                String value2Message = getParameterValue(parameterValues, VALUE2_PARAM);

                if (StringUtils.isNotEmpty(templateName)) {
                    result.add(templateName);
                }
                if (StringUtils.isNotEmpty(licenseId)) {
                    result.add(getCmLicenseManager().findById(Long.valueOf(licenseId)).getName());
                }
                if (StringUtils.isNotEmpty(validationMessage)) {
                    result.add(validationMessage);
                }
                if (StringUtils.isNotEmpty(valueMessage)){
                    result.add(valueMessage);
                }
                if (StringUtils.isNotEmpty(value2Message)){
                    result.add(value2Message);
                }
            }
        }
        return result;
    }

    /**
     * Only the MSO override subtype contributes; each MSO id is replaced by its name, and a failed
     * lookup throws IllegalArgumentException.
     */
    private List<String> handleMsoRuleSet(TreRuleSet ruleSet) {
        List<String> result = new ArrayList<>();
        if (ruleSet instanceof TreMsoOverrrideRuleSet) {
            if (!CollectionUtils.isEmpty(((TreMsoOverrrideRuleSet) ruleSet).getMsos())) {
                ((TreMsoOverrrideRuleSet) ruleSet).getMsos().forEach(mso -> result.add(getMsoName(mso.getId())));
            }
        }
        return result;
    }

    /**
     * Null site entries are skipped; each site id is narrowed to int before the site manager
     * lookup and the site name is added.
     */
    private List<String> handleSiteName(TreRuleSet ruleSet) {
        List<String> result = new ArrayList<>();
        if (!CollectionUtils.isEmpty(ruleSet.getSites())) {
            ruleSet.getSites().stream().filter(Objects::nonNull)
                    .forEach(site -> result.add(getSiteManager().getSite(site.getId().intValue()).getName()));
        }

        return result;
    }

    /**
     * Returns an immutable empty list when there are no rules; callers only union it into a new
     * list. Standard rules add their condition paths first, then every rule's actions add the left
     * and right section type/xpath pairs built by combineXpath, skipping empty results.
     */
    private List<String> handleXpathActionField(TreRuleSet ruleSet) {
        List<String> result = new ArrayList<>();
        List<TreRule> rules = ruleSet.getRules();
        if (CollectionUtils.isEmpty(rules)) {
            return Collections.emptyList();
        }

        for (TreRule rule : rules) {
            if (rule instanceof TreStandardRule) {
                List<String> conditions = new ArrayList<>();
                handleExpNode(((TreStandardRule) rule).getConditions(),conditions);
                result.addAll(conditions);
            }

            if (CollectionUtils.isEmpty(rule.getActions())) {
                continue;
            }
            for (TreAction action : rule.getActions()) {
                List<TreActionParameterValue> parameterValues = action.getParams();
                String sectionType = getParameterValue(parameterValues, TitleExt.ActionParams.sectionType.name());
                String xpath = getParameterValue(parameterValues, TitleExt.ActionParams.xpath.name());
                String sectionTypeRhs = getParameterValue(parameterValues, TitleExt.ActionParams.sectionTypeRhs.name());
                String xpathRhs = getParameterValue(parameterValues, TitleExt.ActionParams.xpathRhs.name());

                String actionXpath = combineXpath(sectionType, xpath);
                String actionXpathRhs = combineXpath(sectionTypeRhs, xpathRhs);

                if (StringUtils.isNotEmpty(actionXpath)) {
                    result.add(actionXpath);
                }
                if(StringUtils.isNotEmpty(actionXpathRhs)){
                    result.add(actionXpathRhs);
                }
            }
        }
        return result;
    }

    /**
     * Collects the right-hand literal values of the filter's predicates, not their field paths.
     */
    private List<String> handleTitleFilterValues(TreRuleSet ruleSet) {
        List<String> values = new ArrayList<>();
        TitleFilter filter = ruleSet.getFilter();
        if (filter != null) {
            ExpNode rootNode = filter.getRootNode();
            handleExpNodeValue(rootNode, values);
        }
        return values;
    }

    /**
     * Only standard rules have conditions; custom rules contribute through handleCustomRule
     * instead.
     */
    private List<String> handleConditionValues(List<TreRule> rules) {
        List<String> result = new ArrayList<>();
        for (TreRule rule : rules) {
            if (rule instanceof TreStandardRule) {
                List<String> ruleCondition = new ArrayList<>();
                handleExpNodeValue(((TreStandardRule) rule).getConditions(), ruleCondition);
                result.addAll(ruleCondition);
            }
        }
        return result;
    }

    /**
     * All custom rule names, class name followed by one localized name per language bundle, are
     * added before any parameter values; rules with a null parameter list and parameters with a
     * null value are skipped.
     */
    private List<String> handleCustomRule(List<TreRule> rules) {
        List<String> result = new ArrayList<>();

        List<TreCustomRule> customRules = rules.stream().filter(rule->rule instanceof TreCustomRule).map(rule->(TreCustomRule)rule).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(customRules)){
            customRules.stream().forEach(customRule->result.addAll(handleCustomRuleName(customRule)));

            customRules.stream()
                .map(TreCustomRule::getParameters)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(param->param.getValue()!=null)
                .forEach(param->result.add(param.getValue()));
        }


        return result;
    }

    /**
     * Depth-first walk of the expression tree; any node that is not an ExpValue is treated as an
     * ExpList, and children are visited in list order.
     */
    private void handleExpNode(ExpNode node,List<String> expressions){
        if(node == null){
            return;
        }
        if (node instanceof ExpValue) {
            handlePredicate(((ExpValue)node).getPredicate(),expressions);
        } else {
            for(ExpNode childNode:((ExpList)node).getNodes()){
                handleExpNode(childNode,expressions);
            }
        }
    }

    /**
     * A field-to-field predicate adds both sides' paths, a complex predicate recurses into its
     * children, and any other predicate adds only its left path. Empty strings from combineXpath
     * are kept and only add spaces to the joined text.
     */
    private void handlePredicate(Predicate predicate, List<String> expressions) {
        if (predicate == null) {
            return;
        }
        if (predicate instanceof PredicateRightField) {
            expressions.add(combineXpath(predicate.getFieldLeftSectionType(), predicate.getFieldLeft()));
            expressions.add(combineXpath(((PredicateRightField) predicate).getFieldRightSectionType(), ((PredicateRightField) predicate).getFieldRight()));
        }else if (predicate instanceof PredicateComplex) {
            for(Predicate p:((PredicateComplex)predicate).getChildren()){
                handlePredicate(p,expressions);
            }
        } else {
            expressions.add(combineXpath(predicate.getFieldLeftSectionType(), predicate.getFieldLeft()));
        }
    }

    /**
     * Same traversal as handleExpNode, but collecting values instead of paths.
     */
    private void handleExpNodeValue(ExpNode rootNode, List<String> values) {
        if (rootNode == null) {
            return;
        }

        if (rootNode instanceof ExpValue) {
            handlePredicateValue(((ExpValue) rootNode).getPredicate(), values);
        } else {
            for(ExpNode childNode:((ExpList)rootNode).getNodes()){
                handleExpNodeValue(childNode,values);
            }
        }
    }

    /**
     * Only right-value predicates carry literals; field-to-field predicates add nothing here, and
     * complex predicates are walked recursively.
     */
    private void handlePredicateValue(Predicate predicate, List<String> values) {
        if (predicate == null) {
            return;
        }
        if (predicate instanceof PredicateRightValue) {
            values.addAll(handlePredicateValue((PredicateRightValue)predicate));
        }

        if (predicate instanceof PredicateComplex) {
            for(Predicate p:((PredicateComplex)predicate).getChildren()){
                handlePredicateValue(p,values);
            }
        }
    }

    /**
     * The data type is checked before the field name, so a date-typed value is always truncated
     * and never looked up as a content class. Boolean values are skipped entirely, and content
     * class ids are replaced by class names.
     */
    private List<String> handlePredicateValue(PredicateRightValue predicate) {
        List<String> values = new ArrayList<>();

        PredicateRightValue rightValue = predicate;
        List<String> valueList = rightValue.getValue();
        String dataType = rightValue.getDataType();
        if ("boolean".equals(dataType)) {
            return values;
        } else if ("date".equals(dataType)) {
            valueList = handlePredicateDate(valueList);
        } else if(CONTENT_CLASS.equals(rightValue.getFieldLeft())){
            valueList = handlePredicateContentClass(valueList);
        }
        if (!CollectionUtils.isEmpty(valueList)) {
            values.addAll(valueList);
        }
        return values;
    }

    /**
     * Keeps only the first ten characters, the yyyy-MM-dd part, so a timestamp such as
     * yyyy-MM-ddTHH:mm:ss becomes its date; values shorter than ten characters are dropped.
     * valueList must be non-null here.
     */
    private List<String> handlePredicateDate(List<String> valueList) {
        List<String> dateList = new ArrayList<>();
        for (String date : valueList) {
            if (StringUtils.isNotEmpty(date) && date.length() >= "yyyy-MM-dd".length()) {
                dateList.add(date.substring(0, "yyyy-MM-dd".length()));
            }
        }
        return dateList;
    }

    /**
     * Empty ids are skipped; an unparseable or unknown id throws IllegalArgumentException from
     * getContentClassName.
     */
    private List<String> handlePredicateContentClass(List<String> valueList) {
        List<String> contentClassNameList = new ArrayList<>();
        for (String contentClassId : valueList) {
            if (StringUtils.isNotEmpty(contentClassId)) {
                contentClassNameList.add(getContentClassName(contentClassId));
            }
        }
        return contentClassNameList;
    }

    /**
     * Adds the class name, then the custom rule's name in the locale of each language bundle; the
     * provider must return an instance for the class name or getName fails.
     */
    private List<String> handleCustomRuleName(TreCustomRule customRule) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isNotEmpty(customRule.getClassName())) {
            result.add(customRule.getClassName());
            CustomRule cr = CustomRuleProvider.getInstance().getCustomRuleInstance(customRule.getClassName());
            Set<ResourceBundle> resources = getLanguageMap().keySet();
            for (ResourceBundle resource : resources) {
                result.add(cr.getName(resource.getLocale()));
            }
        }
        return result;
    }
    
    /**
     * Turns each action's method signature into INFO, FAIL or WARN when it is one of the known
     * validation methods; any other method adds nothing.
     */
    private List<String> handleRuleActionMethod(TreRule rule){
    	List<String> result = new ArrayList<>();
    	if (!CollectionUtils.isEmpty(rule.getActions())) {
    		rule.getActions().stream()
    		.filter(action -> !StringUtils.isEmpty(action.getMethod()))
    		.map(TreAction::getMethod)
    		.forEach(method ->{
    			if (getValidationMethodMap().containsKey(method)){
    				result.add(getValidationMethodMap().get(method));
    			}
    		});
    	}
    	return result;
    }
    /**
     * NumberFormatException from parsing and persistence failures are logged and rethrown as
     * IllegalArgumentException, which build then wraps.
     */
    private String getContentClassName(String contentClassId) {
        try {
            ContentClass contentClass = getContentClassService().getContentClassById(Long.valueOf(contentClassId));
            return contentClass.getName();
        } catch (NumberFormatException | ContentClassPersistenceException e) {
            logger.error("invalid content class Id " + contentClassId, e);
            throw new IllegalArgumentException("invalid content class Id " + contentClassId, e);
        }
    }

    /**
     * Any failure, including a null MSO from the lookup, is logged and rethrown as
     * IllegalArgumentException.
     */
    private String getMsoName(Integer id) {
        try {
            return getMsoManager().getMSOById(id).getMsoName();
        } catch (Exception e) {
            logger.error("fail to get mso by Id " + id, e);
            throw new IllegalArgumentException("invalid mso id " + id, e);
        }
    }

    /**
     * With section "s": field "f" gives "s/f", field "/f" gives "s/f", an empty field gives "s";
     * an empty section gives "" whatever the field, so a path without a section type is never
     * indexed.
     */
    private String combineXpath(String fieldSectionType, String field) {
        if (StringUtils.isEmpty(fieldSectionType)) {
            return "";
        }

        if (StringUtils.isNotEmpty(field) && !field.startsWith(XPATH_DELIMITER)) {
            return fieldSectionType + XPATH_DELIMITER + field;
        } else {
            return fieldSectionType + (StringUtils.isEmpty(field) ? "" : field);
        }
    }

    /**
     * Returns the value of the first parameter with the given name, or "" when the list is empty
     * or no name matches. A matching parameter whose value is null makes findFirst throw
     * NullPointerException.
     */
    private String getParameterValue(List<TreActionParameterValue> paramList, String paramName) {
        if (CollectionUtils.isEmpty(paramList)) {
            return "";
        }
        Optional<String> paramValue = paramList.stream().filter(actionParam -> paramName.equals(actionParam.getName()))
                .map(TreActionParameterValue::getValue).findFirst();

        return paramValue.orElse("");
    }

    /**
     * Used for language-neutral groups: identifiers and field paths.
     */
    private String toTextSearch(List<String> textList) {
        return toTextSearch(getDefaultConfiguration(), textList);
    }

    /**
     * An empty or null list yields "", which combineTextSearch later drops.
     */
    private String toTextSearch(String configuration, List<String> textList) {
        if (CollectionUtils.isEmpty(textList)) {
            return "";
        }
        // single quotes are doubled so the text can sit inside an SQL string literal
        List<String> escapedTextList = textList.stream().map(text->StringUtils.replace(text,"'","''")).collect(Collectors.toList());
        // For example configuration english with texts a and it's gives to_tsvector('english','a
        // it''s'); tokens are separated by single spaces.
        return String.format("to_tsvector('%s','%s')", configuration, StringUtils.join(escapedTextList, KEYWORD_DELIMITER));
    }

    /**
     * Null and empty parts are removed before joining, so an all-empty input yields "" and no
     * stray delimiters appear.
     */
    private String combineTextSearch(List<String> textSerch) {
        List<String> keywordList = textSerch.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());

        return StringUtils.join(keywordList, TS_DELIMITER);
    }

    /**
     * Reads the language setting, for example "default:simple,en:english,fr:french", and loads the
     * ruleMessage bundle for each non-default language with the configuration after the colon:
     * here en maps to english and fr to french. An entry without a colon, a null setting or a
     * missing bundle makes this throw. The class loader is closed after loading; the bundles keep
     * the contents they already read.
     */
    private Map<ResourceBundle,String> getLanguageMap() {
        if (languangeMap == null) {
            languangeMap = new HashMap<>();
            String languageSetting = (String) getConfigurationService().getProperties(NEPTUNE_GROUP)
                    .get(NEPTUNE_SETTING);

            String[] languagesConfs = languageSetting.split(LANGUAGE_DELIMITER);

            File propertiesFolder = new File(RULE_I18N_BASE_FOLDER);
            URL[] urls = null;
            try {
                urls = new URL[] { propertiesFolder.toURI().toURL() };
            } catch (MalformedURLException e) {
                logger.error("fail to get the i18n folder " + RULE_I18N_BASE_FOLDER, e);
                throw new IllegalArgumentException("fail to get rule i18n folder " + RULE_I18N_BASE_FOLDER, e);
            }

            try(URLClassLoader loader = new URLClassLoader(urls)) {
            	Arrays.stream(languagesConfs)
               .map(lanConf -> lanConf.split(CONFIGURATION_DELIMITER))
               .filter(lanConfArr->!DEFAULT_LANGUAGE.equals(lanConfArr[0]))
               .forEach(lanConfArr -> {
                    Locale locale = new Locale(lanConfArr[0]);
                    languangeMap.put(ResourceBundle.getBundle(RULE_I18N_BASE_FILE, locale, loader), lanConfArr[1]);
               });
            } catch (IOException e) {
                throw new UncheckedIOException("fail to open rule i18n folder " + RULE_I18N_BASE_FOLDER, e);
            }
        }

        return languangeMap;
    }

    /**
     * Replaces the lazily built map, so the configured language setting and the i18n folder are
     * not read afterwards.
     */
    public void setLanguangeMap(Map<ResourceBundle,String> languangeMap) {
        this.languangeMap = languangeMap;
    }

    /**
     * With the example setting above this returns simple; when no default entry exists it also
     * falls back to simple. The value is cached only once non-empty.
     */
    private String getDefaultConfiguration() {
        if (StringUtils.isEmpty(defaultConfiguration)) {
            String languageSetting = (String) getConfigurationService().getProperties(NEPTUNE_GROUP)
                    .get(NEPTUNE_SETTING);

            String[] languagesConfs = languageSetting.split(LANGUAGE_DELIMITER);

            Optional<String[]> defaultMap = Arrays.stream(languagesConfs)
                    .map(lanConf->lanConf.split(CONFIGURATION_DELIMITER))
                    .filter(lanConfArr->DEFAULT_LANGUAGE.equals(lanConfArr[0]))
                    .findFirst();
            String[] defaultArr = defaultMap.orElse(new String[] {DEFAULT_LANGUAGE,SIMPLE_CONFIGURATION });
            defaultConfiguration = defaultArr[1];
        }

        return defaultConfiguration;
    }

    /**
     * Each service getter looks the service up once by its lookup name through InjectionUtil and
     * caches it in the matching field.
     */
    private ICMLicenseManager getCmLicenseManager() {
        if (cmLicenseManager == null) {
            cmLicenseManager = (ICMLicenseManager) InjectionUtil.injectInstance("cms/CMLicenseManager/local",
                ICMLicenseManager.class);
        }

        return cmLicenseManager;
    }

    private IContentClassService getContentClassService() {
        if (contentClassService == null) {
            contentClassService = InjectionUtil.injectInstance("cms/ContentClassService/local",
                    IContentClassService.class);
        }
        return contentClassService;
    }

    private ISiteManager getSiteManager() {
        if (siteManager == null) {
            siteManager = InjectionUtil.injectInstance("cms/SiteManager/local", ISiteManager.class);
        }

        return siteManager;
    }

    private IMSOManager getMsoManager() {
        if (msoManager == null) {
            msoManager = InjectionUtil.injectInstance("cms/MSOManager/local", IMSOManager.class);
        }

        return msoManager;
    }

    /**
     * Read by both getLanguageMap and getDefaultConfiguration for the language setting.
     */
    private IConfigurationService getConfigurationService() {
        if (configurationService == null) {
            configurationService = InjectionUtil
                    .injectInstance("cms/ConfigurationService/local", IConfigurationService.class);
        }
        return configurationService;
    }
    
    /**
     * Keys must match TreAction.getMethod exactly, including the parameter list in parentheses.
     */
    private Map<String, String> getValidationMethodMap(){
    	if (validationMethodMap == null){
        	validationMethodMap = new HashMap<>();
        	validationMethodMap.put("com.sysavio.marvin.actions.ValidationActions.raiseInfo(String)", VALIDATION_INFO_PARAM);
        	validationMethodMap.put("com.sysavio.marvin.actions.ValidationActions.raiseError(String)", VALIDATION_ERROR_PARAM);
        	validationMethodMap.put("com.sysavio.marvin.actions.ValidationActions.raiseWarning(String)", VALIDATION_WARNING_PARAM);
        }
        return validationMethodMap;
    }
}
