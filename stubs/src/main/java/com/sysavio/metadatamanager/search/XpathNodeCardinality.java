// Stand-in for the metadata manager's schema entry: a node of an xpath and how often it may occur.
package com.sysavio.metadatamanager.search;

public class XpathNodeCardinality {

	private String nodeName;
	private int cardinality;

	public XpathNodeCardinality(String nodeName, int cardinality) {
		this.nodeName = nodeName;
		this.cardinality = cardinality;
	}

	public String getNodeName() {
		return nodeName;
	}

	public int getCardinality() {
		return cardinality;
	}

	public void setCardinality(int cardinality) {
		this.cardinality = cardinality;
	}
}
