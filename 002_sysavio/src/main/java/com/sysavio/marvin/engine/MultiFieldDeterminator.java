/*
 * Evaluates count and total-length predicates over collections: how many assets, fields or
 * matching tree nodes there are, or how many characters their values hold. Each public method
 * reads the limit from the first right-hand value as an int and chooses the comparison by
 * operator. It inverts the outcome when the predicate is negated. Tree-based counts follow the
 * left xpath through FieldTreeNode children, while lengths use the fields that EvalUtil.getFields
 * returns.
 */
package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.FieldTree;
import com.sysavio.metadatamanager.model.FieldTreeNode;
import com.sysavio.metadatamanager.model.IField;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class MultiFieldDeterminator {
	
	public static boolean determineAssets(Predicate predicate, List<Asset> assets) {
		int count = assets.size();
		// Only the first right-hand value is read, and a non-integer there throws
		// NumberFormatException. Only the three instance-count operators are handled. Any other
		// operator leaves result false, which a negated predicate turns into true.
		int rhsValue = Integer.parseInt(((PredicateRightValue)predicate).getValue().get(0));
		boolean result = false;
	
		LogicalOperator operator = predicate.getOperator();
		switch (operator) {
				case NUMINSTANCESEQUAL: result		=	count == rhsValue; break;
				case NUMINSTANCESGREATERTHAN: result		=	count > rhsValue; break;
				case NUMINSTANCESLESSTHAN: result		=	count < rhsValue; break;
		}
		
		if (predicate.getNot()) 
			return !result;
		else
			return result;
	}

	public static boolean determineFieldTreeList(Predicate predicate, List<FieldTree> fieldTrees){
		return determineHelper(predicate, fieldTrees);
	}

	public static boolean determineIFieldList(Predicate predicate, List<? extends IField> fields){
		int rhsValue = Integer.parseInt(((PredicateRightValue)predicate).getValue().get(0));
		LogicalOperator operator = predicate.getOperator();
		boolean result = false;
		String fieldLeft = predicate.getFieldLeft();
		switch (operator) {
			case NUMINSTANCESEQUAL: result		=	fields.size() == rhsValue; break;
			case NUMINSTANCESGREATERTHAN: result		=	fields.size() > rhsValue; break;
			case NUMINSTANCESLESSTHAN: result		=	fields.size() < rhsValue; break;
			// Counts and lengths here use the given fields directly, without resolving the left
			// xpath in a tree.
			case TOTALLENGTHEQUALS: result		=	getFieldLength(fieldLeft, fields) == rhsValue; break;
			case TOTALLENGTHGREATERTHAN: result		=	getFieldLength(fieldLeft, fields) > rhsValue; break;
			case TOTALLENGTHLESSTHAN: result		=	getFieldLength(fieldLeft, fields) < rhsValue; break;
		}
		
		if (predicate.getNot()) 
			return !result;
		else
			return result;
	}
	public static boolean determineFieldTree(Predicate predicate, FieldTree fieldTree){
		List<FieldTree> ftrees = new ArrayList<FieldTree>();
		ftrees.add(fieldTree);
		return determineHelper(predicate, ftrees);
	}
	public static boolean determine(Predicate predicate){
		// With no trees every instance count is 0, so NUMINSTANCESEQUAL with limit 0 is true.
		return determineHelper(predicate, new ArrayList<FieldTree>());
	}
	private static boolean determineHelper(Predicate predicate, List<FieldTree> fieldTrees){
		int rhsValue = Integer.parseInt(((PredicateRightValue)predicate).getValue().get(0));
		LogicalOperator operator = predicate.getOperator();
		boolean result = false;
		String fieldLeft = predicate.getFieldLeft();
		switch (operator) {
			case NUMINSTANCESEQUAL: result		=	getFieldCount(fieldLeft, fieldTrees) == rhsValue; break;
			case NUMINSTANCESGREATERTHAN: result		=	getFieldCount(fieldLeft, fieldTrees) > rhsValue; break;
			case NUMINSTANCESLESSTHAN: result		=	getFieldCount(fieldLeft, fieldTrees) < rhsValue; break;
			case TOTALLENGTHEQUALS: result		=	getLength(fieldLeft, fieldTrees) == rhsValue; break;
			case TOTALLENGTHGREATERTHAN: result		=	getLength(fieldLeft, fieldTrees) > rhsValue; break;
			case TOTALLENGTHLESSTHAN: result		=	getLength(fieldLeft, fieldTrees) < rhsValue; break;
		}
		
		if (predicate.getNot()) 
			return !result;
		else
			return result;
	}
	/**
	 * Sums matches across trees. The xpath's first token stands for the root, so matching starts
	 * with token 1 against the root's children.
	 */
	private static int getFieldCount(String fieldLeft, List<FieldTree> fieldTrees){
		int cnt = 0;
		for (FieldTree fieldTree : fieldTrees){
			FieldTreeNode root = fieldTree.getRootElement();
			List<String> tokens = tokenizeXpath(fieldLeft);
			cnt += getFieldCount(tokens, 1, root.getChildren());
		}
		return cnt;
	}
	private static int  getFieldCount(List<String> tokens, int pos, List<FieldTreeNode> nodes){
		int cnt = 0;
		for (FieldTreeNode child : nodes)
			if ((child.getName().equals(tokens.get(pos))) ||
					(tokens.get(pos).startsWith("@") && (tokens.get(pos).length() > 1) && 
					(tokens.get(pos).substring(1).equals(child.getName()))))
				if ((tokens.size() - 1 == pos))
					cnt += 1;
				else
					cnt += getFieldCount(tokens, pos + 1, child.getChildren());
		return cnt;
	}
	/**
	 * Splits on "/" with empty segments dropped and strips a leading "tns:" from each part, so
	 * "/tns:Title/tns:Actor" becomes [Title, Actor].
	 */
	private static List<String> tokenizeXpath(String xpath){
		List<String> tokens = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(xpath,"/",false);
		while (tokenizer.hasMoreTokens()){
			String part = tokenizer.nextToken();
			if (part.startsWith("tns:"))
				part = part.substring(4);
			tokens.add(part);
		}
		return tokens;
	}
	private static int getLength(String fieldLeft, List<FieldTree> fieldTrees){
		List<IField> fields = EvalUtil.getFields(fieldTrees, fieldLeft, false);
		return getFieldLength(fieldLeft, fields);
	}
	/**
	 * Adds the string length of each field value, so "ab" and "cde" give 5, and an empty list
	 * gives 0.
	 */
	private static int getFieldLength(String fieldLeft, List<? extends IField> fields){
		int length = 0;
		for (IField f: fields)
			length += f.getValue().length();
		return length;
	}

}
