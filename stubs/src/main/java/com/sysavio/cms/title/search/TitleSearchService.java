// Stand-in for the platform's title search: answers from the titles held by the title manager, by evaluating the criteria on each title's fields.
package com.sysavio.cms.title.search;

import com.ericsson.cms.criteria.ExpList;
import com.ericsson.cms.criteria.ExpNode;
import com.ericsson.cms.criteria.FieldType;
import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.ericsson.cms.criteria.SearchColumn;
import com.ericsson.cms.criteria.ret.RetNode;
import com.ericsson.cms.criteria.ret.RetOperand;
import com.ericsson.cms.criteria.ret.RetOperator;
import com.ericsson.cms.search.TitleSearchResult;
import com.ericsson.cms.sites.core.ISiteManager;
import com.sysavio.cms.title.search.entities.SiteType;
import com.sysavio.cms.titlefilter.CriteriaMode;
import com.sysavio.cms.titlefilter.TitleFilter;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.title.TitleManagerProxy;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Fields are read as text: a PMM_TITLE field is a property of the title ("documentId" is the
 * title's id) or else of its root asset (seriesDocumentId, seasonAssetId), dates as yyyy-MM-dd;
 * an ASSET field is every field at the xpath on the assets of the section type. Predicates
 * comparing with values are supported, with the operators EQUAL, NOTEQUAL, IN, NOTIN, CONTAINS,
 * DOESNOTCONTAIN, STARTSWITH, ENDSWITH, REGEX, GREATERTHAN(EQUAL), LESSTHAN(EQUAL), ISEMPTY and
 * ISNOTEMPTY. A field matches when any of its values matches any of the predicate's values; the
 * negative operators negate their positive one. Values that are both numbers compare as numbers,
 * others as text.
 */
@Stateless(name = "TitleSearchServiceProxy")
public class TitleSearchService implements ITitleSearchService {

	@EJB
	private TitleManagerProxy titleManager;

	@EJB
	private ISiteManager siteManager;

	public TitleSearchResult getSearchResults(TitleFilter filter, Object sorting, List<SearchColumn> columns) {
		TitleSearchResult result = new TitleSearchResult();
		for (Title title : titleManager.getAll()) {
			if (!title.isCopy() && inMode(title, filter.getCriteriaMode()) && matches(title, filter.getRootNode())) {
				List<List<String>> values = new ArrayList<List<String>>();
				if (columns != null) {
					for (SearchColumn column : columns) {
						values.add(values(title, column.getFieldType(), column.getSectionType(), column.getName()));
					}
				}
				result.getRows().add(new TitleSearchResult.SearchRow(title.getId(), values));
			}
		}
		return result;
	}

	public Collection<Long> geAllTitlesIds(TitleFilter filter, Set<Integer> siteIds, SiteType siteType) {
		Set<Long> ids = new LinkedHashSet<Long>();
		for (Title title : titleManager.getAll()) {
			if ((!title.isCopy() || onSites(title, siteIds)) && inMode(title, filter.getCriteriaMode())
					&& matches(title, filter.getRootNode())) {
				ids.add(title.getId());
			}
		}
		return ids;
	}

	public Collection<Long> getTitleIds(ExpNode criteria) {
		Set<Long> ids = new LinkedHashSet<Long>();
		for (Title title : titleManager.getAll()) {
			if (!title.isCopy() && matches(title, criteria)) {
				ids.add(title.getId());
			}
		}
		return ids;
	}

	public Collection<Long> getSiteTitleIds(ExpNode criteria, Set<Integer> siteIds, SiteType siteType) {
		Set<Long> ids = new LinkedHashSet<Long>();
		for (Title title : titleManager.getAll()) {
			if (title.isCopy() && onSites(title, siteIds) && matches(title, criteria)) {
				ids.add(title.getId());
			}
		}
		return ids;
	}

	public Collection<Long> getMasterTitleIdsFromES(ExpNode criteria) {
		return getTitleIds(criteria);
	}

	public Collection<Long> getSiteTitleIdsfromES(ExpNode criteria, Set<Integer> siteIds, SiteType siteType) {
		return getSiteTitleIds(criteria, siteIds, siteType);
	}

	private boolean onSites(Title title, Set<Integer> siteIds) {
		Integer siteId = siteManager.getDistributionSiteId(title.getId());
		return siteId != null && siteIds.contains(siteId);
	}

	/**
	 * SERIES selects series titles (root asset of type SERIES), MASTER the others.
	 */
	private boolean inMode(Title title, CriteriaMode mode) {
		boolean series = title.getAsset() != null && "SERIES".equalsIgnoreCase(title.getAsset().getAssetType());
		return (mode == CriteriaMode.SERIES) == series;
	}

	/**
	 * @param criteria null or empty: every title matches
	 */
	private boolean matches(Title title, ExpNode criteria) {
		return criteria == null || matches(title, criteria.getAsOptimizedTree().getRoot());
	}

	private boolean matches(Title title, RetNode node) {
		if (node == null) {
			return true;
		}
		if (node instanceof RetOperator) {
			if (ExpList.OR.equalsIgnoreCase(((RetOperator) node).getOperator())) {
				return matches(title, node.getLeft()) || matches(title, node.getRight());
			}
			return matches(title, node.getLeft()) && matches(title, node.getRight());
		}
		Predicate predicate = ((RetOperand) node).getPredicate();
		if (!(predicate instanceof PredicateRightValue)) {
			throw new UnsupportedOperationException("Title search supports only predicates with values, not "
					+ predicate.getClass().getSimpleName());
		}
		List<String> values = ((PredicateRightValue) predicate).getValue();
		boolean result = test(predicate.getOperator(),
				values(title, predicate.getFieldTypeLhs(), predicate.getFieldLeftSectionType(), predicate.getFieldLeft()),
				values == null ? Collections.<String>emptyList() : values, predicate.getIgnoreCase());
		return predicate.getNot() ? !result : result;
	}

	private boolean test(LogicalOperator operator, List<String> fieldValues, List<String> values, boolean ignoreCase) {
		switch (operator) {
		case ISEMPTY:
			return !test(LogicalOperator.ISNOTEMPTY, fieldValues, values, ignoreCase);
		case ISNOTEMPTY:
			for (String fieldValue : fieldValues) {
				if (!fieldValue.isEmpty()) {
					return true;
				}
			}
			return false;
		case NOTEQUAL:
			return !test(LogicalOperator.EQUAL, fieldValues, values, ignoreCase);
		case NOTIN:
			return !test(LogicalOperator.IN, fieldValues, values, ignoreCase);
		case DOESNOTCONTAIN:
			return !test(LogicalOperator.CONTAINS, fieldValues, values, ignoreCase);
		default:
			for (String fieldValue : fieldValues) {
				for (String value : values) {
					if (matches(operator, ignoreCase ? fieldValue.toLowerCase() : fieldValue,
							ignoreCase ? value.toLowerCase() : value)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	private boolean matches(LogicalOperator operator, String fieldValue, String value) {
		switch (operator) {
		case EQUAL:
		case IN:
			return compare(fieldValue, value) == 0;
		case CONTAINS:
			return fieldValue.contains(value);
		case STARTSWITH:
			return fieldValue.startsWith(value);
		case ENDSWITH:
			return fieldValue.endsWith(value);
		case REGEX:
			return fieldValue.matches(value);
		case GREATERTHAN:
			return compare(fieldValue, value) > 0;
		case GREATERTHANEQUAL:
			return compare(fieldValue, value) >= 0;
		case LESSTHAN:
			return compare(fieldValue, value) < 0;
		case LESSTHANEQUAL:
			return compare(fieldValue, value) <= 0;
		default:
			throw new UnsupportedOperationException("Title search does not support the operator " + operator);
		}
	}

	private int compare(String a, String b) {
		try {
			return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/**
	 * @return the title's values of the field as text, empty when it has none
	 */
	private List<String> values(Title title, FieldType fieldType, String sectionType, String name) {
		List<String> result = new ArrayList<String>();
		if (fieldType == FieldType.PMM_TITLE) {
			Object value = "documentId".equals(name) ? title.getId() : property(title, name);
			if (value == null && title.getAsset() != null) {
				value = property(title.getAsset(), name);
			}
			if (value instanceof Date) {
				result.add(new SimpleDateFormat("yyyy-MM-dd").format((Date) value));
			} else if (value != null) {
				result.add(value.toString());
			}
		} else if (fieldType == FieldType.ASSET) {
			if (title.getAsset() != null) {
				List<String> assetTypes = sectionType == null || sectionType.isEmpty()
						? Arrays.asList(title.getAsset().getAssetType()) : Arrays.asList(sectionType.split("/"));
				for (Field field : title.getAsset().getAllFieldsForXpath(assetTypes, name)) {
					if (field.getValue() != null) {
						result.add(field.getValue());
					}
				}
			}
		} else {
			throw new UnsupportedOperationException("Title search does not support fields of type " + fieldType);
		}
		return result;
	}

	/**
	 * @return the bean property's value, or null when the object has no such property
	 */
	private Object property(Object bean, String name) {
		try {
			for (PropertyDescriptor descriptor : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
				if (descriptor.getName().equals(name) && descriptor.getReadMethod() != null) {
					return descriptor.getReadMethod().invoke(bean);
				}
			}
			return null;
		} catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("Could not read " + name + " of " + bean, e);
		}
	}
}
