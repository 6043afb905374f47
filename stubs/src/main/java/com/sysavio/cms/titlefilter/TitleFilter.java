// Stand-in for the platform title filter entity: the criteria tree and mode selecting the titles a rule set applies to.
package com.sysavio.cms.titlefilter;

import com.ericsson.cms.criteria.ExpNode;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Filter of titles: a criteria tree (null root = every title) and the kind of title it selects
 * (MASTER unless set). Persisted in table tre_titlefilter.
 */
public class TitleFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer titleFilterId;
	private CriteriaMode criteriaMode = CriteriaMode.MASTER;
	private ExpNode rootNode;

	public TitleFilter() {
	}

	public TitleFilter(ExpNode rootNode) {
		this.rootNode = rootNode;
	}

	@XmlAttribute
	public Integer getTitleFilterId() {
		return titleFilterId;
	}

	public void setTitleFilterId(Integer titleFilterId) {
		this.titleFilterId = titleFilterId;
	}

	public CriteriaMode getCriteriaMode() {
		return criteriaMode;
	}

	public void setCriteriaMode(CriteriaMode criteriaMode) {
		this.criteriaMode = criteriaMode;
	}

	public ExpNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(ExpNode rootNode) {
		this.rootNode = rootNode;
	}
}
