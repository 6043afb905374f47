// Stand-in for the metadata manager's schema helper: cardinality of every node along an asset path and xpath.
package com.sysavio.metadatamanager.search;

import com.sysavio.metadatamanager.util.DataTypeMappingReader;

import java.util.ArrayList;
import java.util.List;

public class SearchSchemaHelper {

	public SearchSchemaHelper() {
	}

	/**
	 * One entry per asset of the section type (a leading "NEW/" is skipped; assets count 1), then
	 * one per node of the xpath with its maximum occurrences from the metadata schema. Node names
	 * carry no predicate: "PACKAGE/TITLE" and "/Fields/Actor/Name" give PACKAGE, TITLE, Fields,
	 * Actor (unbounded), Name.
	 */
	public List<XpathNodeCardinality> getXpathCardinality(String sectionType, String xpath) {
		List<XpathNodeCardinality> nodes = new ArrayList<XpathNodeCardinality>();
		String section = sectionType.startsWith("NEW/") ? sectionType.substring(4) : sectionType;
		for (String assetType : section.split("/")) {
			if (!assetType.isEmpty()) {
				nodes.add(new XpathNodeCardinality(assetType, 1));
			}
		}
		DataTypeMappingReader schema = DataTypeMappingReader.getInstance();
		StringBuilder path = new StringBuilder();
		for (String token : xpath.split("/")) {
			if (token.isEmpty()) {
				continue;
			}
			String name = token.replaceAll("\\[[^\\]]*\\]", "").replace("tns:", "");
			path.append('/').append(name);
			nodes.add(new XpathNodeCardinality(name, schema.getCardinality(path.toString())));
		}
		return nodes;
	}
}
