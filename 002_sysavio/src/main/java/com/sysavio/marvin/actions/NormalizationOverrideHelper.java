package com.sysavio.marvin.actions;

import com.ericsson.cms.criteria.FieldType;
import com.sysavio.marvin.engine.EvaluatorResults;
import com.sysavio.marvin.engine.PoserField;
import com.sysavio.marvin.engine.TitleExt;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.IField;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Copies fields matched by a rule's left-hand side into the right-hand side's section, re-rooting
 * each xpath and rebuilding its index list, then attaches the copies to every target asset.
 */
public class NormalizationOverrideHelper {

	public void override(FieldType fieldType, 
			List<? extends IField> fields, 
			String sectionTypeRhs, 
			String rootxpathRhs, 
			String xpathRhs, 
			Boolean forMatchedRhs, 
			EvaluatorResults evalResults, 
			TitleExt titleExt, 
			int cardinality, 
			int pivotPoint,
			String xpathLhs) throws Exception {

		// With no source fields nothing is built or attached.
		if (fields.size() == 0) {
			return;
		}
		
		// Build the base indices
		List<Integer> index = new ArrayList<Integer>();
		// One index per element level of the RHS path, all starting at 1; e.g.
		// "/Fields/Categories/Category" splits into 4 parts (the leading "" included), giving
		// [1,1,1].
		int startIndexCount = xpathRhs.split("/").length - 1;
		if (xpathRhs.contains("/@")) {
			startIndexCount--; // for some reason, attributes are counted as part of the parent element
		}
		for (int i = 0; i < startIndexCount; i++) {
			index.add(1);
		}

		// We'll need a list to hold all the fields we are going to add later.
		List<Field> fieldsToAdd = new ArrayList<Field>();
		
		// Going to keep a list to keep track of when the incrementing level ends.
		// Once the cardinality boundary is crossed we reset back to indices passed in.
		Map<String, List<Integer>> theFieldIndexInList = new HashMap<String, List<Integer>>();

		// A break on reaching cardinality stops the whole loop, so at most cardinality source
		// fields are copied; a cardinality at or below zero or at or above the field count never
		// stops it.
		for (int i = 0; i < fields.size(); i++) {
			IField field = fields.get(i);
			if (field instanceof Field) {
				// The field has been pre-formatted for us with the proper xpath and indexing.  
				// Just adjust the leading path according to how the rule's RHS/LHS is defined
				String indexKey = getIndexKey(xpathLhs, field.getIndices());
				List<Integer> startIndex;

				if (theFieldIndexInList.containsKey(indexKey)){
					startIndex = theFieldIndexInList.get(indexKey);
				} else {
					// If we get here and the cardinality point is hit and we haven't created any previous lists then it 
					// means that this is the first time through the loop.  This case goes through the same loop that creates multiple 
					// assets is if multiple assets should be created but the expression value for the RHS was only 1 value.
					if (cardinality == i) {
						break;
					}
					// Each new group after the first bumps the pivot level, so every group goes to
					// the next sibling; index is changed in place and carries over to later
					// groups.
					if(pivotPoint > 0 && i > 0) {
						index.set(pivotPoint, index.get(pivotPoint) + 1);
					}
					startIndex = index;

					// keep track of this list as we may be able to reuse it again
					theFieldIndexInList.put(indexKey, cloneIndices(startIndex));
				}

				Field newField = new Field();
				newField.setTtvXPath(correctXpath(xpathLhs, xpathRhs, field.getTtvXPath()));
				newField.setValue(field.getValue());

				// apply any needed offset to the base index
				List<Integer> indexToUse = cloneIndices(startIndex);
				correctIndex(xpathLhs, field.getTtvXPath(), field.getIndices(), indexToUse);
				newField.setIndices(indexToUse);

				fieldsToAdd.add(newField);
			} else {
				// Fall back to logic that will just take the field and copy it to the RHS's xpath
				if (cardinality == i) {
					break;
				}
				if(pivotPoint > 0 && i > 0) {
					index.set(pivotPoint, index.get(pivotPoint) + 1);
				}
				// When the RHS path has a known asset data type, only PoserField values are
				// copied, straight onto the RHS xpath; other field kinds are dropped here.
				if (TitleExt.dataTypeLookup(FieldType.ASSET, sectionTypeRhs, xpathRhs) != null && field.getDataType() != null) {
					// grab asset path and break apart to assign the indices
					if (field instanceof PoserField) {
						String value = field.getValue();
						Field newField = new Field();
						newField.setTtvXPath(xpathRhs);
						newField.setIndices(cloneIndices(index));
						newField.setValue(value);
						fieldsToAdd.add(newField);
					}
				} else {
					// Otherwise the value is treated as an XML fragment and each leaf and
					// attribute becomes its own field under the RHS path.
					fieldsToAdd.addAll(breakApartXmlField(field.getValue(), xpathRhs, index));
				}			
			}
		}

		// Now we have to attach these fields to the appropriate assessts
		List<Asset> assets;
		// Matched assets are used only for a matched RHS with no root xpath; otherwise every asset
		// of the section gets the fields.
		if (forMatchedRhs && rootxpathRhs.isEmpty()) {
			assets = evalResults.getMatchedAssets(sectionTypeRhs);
		} else {
			assets = titleExt.getAsset(sectionTypeRhs);
		}

		for (int i = 0; i < assets.size(); i++) {
			Asset asset = assets.get(i);
			for (Field f : fieldsToAdd) {
				// The first asset receives the built instances; each later asset gets its own copy
				// so no Field object is attached to two assets.
				if (i > 0) {
					f = cloneField(f);
				}	
				asset.addField(f);	
			}
		}
	}

	/**
	 * Swaps the LHS prefix for the RHS prefix; current must start with sourceStart, otherwise
	 * substring cuts the wrong part or throws.
	 */
	private String correctXpath(String sourceStart, String destinationStart, String current) {
		if (sourceStart.equals(current)){
			return destinationStart;
		}
		StringBuffer sb = new StringBuffer(destinationStart);
		sb.append(current.substring(sourceStart.length()));
		return sb.toString();
	}

	/**
	 * Builds a comma-joined key from the indices for the LHS element levels; e.g. "/A/B" with
	 * indices [2,3,1] gives "2,3".
	 */
	private String getIndexKey(String sourceStart, List<Integer> currentIndex) {
		int subListEnd = sourceStart.split("/").length - 1;
		if (sourceStart.contains("/@")) {
			subListEnd--; // for some reason, attributes are counted as part of the parent element
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < subListEnd; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(currentIndex.get(i));
		}
		return sb.toString();
	}

	/**
	 * Appends the indices below the LHS prefix to indexStart; a field sitting exactly on the LHS
	 * path adds nothing.
	 */
	private void correctIndex(String sourceStart, String current, List<Integer> currentIndex, List<Integer> indexStart) {
		if (sourceStart.equals(current)){
			return;
		}
		int subListStart = sourceStart.split("/").length - 1;
		List<Integer> subList = currentIndex.subList(subListStart, currentIndex.size());
		indexStart.addAll(subList);
	}

	/**
	 * The clone shares the original's index list object, not a copy of it.
	 */
	private Field cloneField(Field field) {
		Field clone = new Field();
		clone.setTtvXPath(field.getTtvXPath());
		clone.setIndices(field.getIndices());
		clone.setValue(field.getValue());
		return clone;
	}

	/**
	 * Parses the text as characters, so no charset is involved; malformed XML throws out of
	 * override.
	 */
	private List<Field> breakApartXmlField(String xml, String xpathStart, List<Integer> indexStart) throws Exception {
		List<Field> fields = new ArrayList<Field>();
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// Keep external entities and external DTDs from being loaded
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Element rootElement = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		breakApartXmlFieldRec(rootElement, xpathStart, indexStart, fields);
		return fields;
	}

	/**
	 * Walks child elements depth first, giving repeated siblings 1-based positions per name, so
	 * the second Category gets index 2.
	 */
	private void breakApartXmlFieldRec(Node currNode, String xpath, List<Integer> index, List<Field> fields) {
		NodeList childNodes = currNode.getChildNodes();
		Map<String, Integer> fieldTracker = new HashMap<String, Integer>();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);
			String childNodeName = childNode.getNodeName();
			Integer fieldCount = fieldTracker.get(childNodeName);
			if (fieldCount == null) {
				fieldCount = 1;
			} else {
				fieldCount++;
			}
			fieldTracker.put(childNodeName, fieldCount);
			List<Integer> childIndex = cloneIndices(index);
			childIndex.add(fieldCount);
			// A node whose only child is text becomes one leaf field with the parent's index, and
			// its attributes follow below; mixed text between elements is skipped.
			if (childNodeName.equals("#text") && childNodes.getLength() == 1) {
				Field field = new Field();
				field.setTtvXPath(xpath);
				field.setValue(currNode.getTextContent());
				field.setIndices(cloneIndices(index));
				fields.add(field);
				break;
			} else if (!childNodeName.equals("#text")) {
				breakApartXmlFieldRec(childNode, xpath + "/" + childNodeName, childIndex, fields);
			}
		}
		// Attributes take the element's own index, because an attribute adds no level of its own.
		NamedNodeMap attributes = currNode.getAttributes();
		if (attributes.getLength() > 0) {
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				Field field = new Field();
				field.setTtvXPath(xpath + "/@" + attribute.getNodeName());
				field.setValue(attribute.getTextContent());
				field.setIndices(cloneIndices(index));
				fields.add(field);
			}

		}	
	}

	private List<Integer> cloneIndices(List<Integer> indices) {
		List<Integer> result = new ArrayList<Integer>();

		for (Integer index : indices) {
			result.add(index);
		}
		return result;
	}

	/**
	 * Manual run of the XML split on a sample fragment; the result is not printed.
	 */
	public static void main(String[] args) throws Exception {
		new NormalizationOverrideHelper().breakApartXmlField(getXml(), "/Fields/Categories", Arrays.asList(1,1));
	}

	private static String getXml() {
		return ("<Categories>/t/r/n"
				+ "<Category>/t/r/n"
				+ "<Text>Tier3/Premium Channels/HBO On Demand/HBO Movies/All Movies</Text>/t/r/n"
				+ "</Category>"
				+ "<Category><Text>Tier3/Premium Channels/HBO On Demand/HBO Movies/Drama</Text></Category>"
				+ "</Categories>");
	}


}
