/*
 * Tests how getAsOptimizedTree turns filter expression trees into binary RetTree structures.
 * Helpers build TreExpValue leaves, each an EQUAL predicate on one value, and TreExpList nodes
 * that hold numbered leaves under one operator. Each test then walks the resulting tree and checks
 * node types, child links and field names. The assertions fix the expected shape: a one-item list,
 * or a nest of one-child lists, collapses to a single operand. A list of n items becomes a
 * right-leaning chain of n-1 operators, with each item on the left and the last two items paired.
 */
package com.sysavio.cms.marvin.services;

import com.sysavio.watchpoint.pmm.entities.titlefilter.TreExpList;
import com.sysavio.watchpoint.pmm.entities.titlefilter.TreExpNode;
import com.sysavio.watchpoint.pmm.entities.titlefilter.TreExpValue;
import com.sysavio.watchpoint.pmm.entities.titlefilter.TreLogicalOperator;
import com.sysavio.watchpoint.pmm.entities.titlefilter.TrePredicateRightValue;
import com.sysavio.watchpoint.pmm.entities.titlefilter.ret.RetNode;
import com.sysavio.watchpoint.pmm.entities.titlefilter.ret.RetOperand;
import com.sysavio.watchpoint.pmm.entities.titlefilter.ret.RetOperator;
import com.sysavio.watchpoint.pmm.entities.titlefilter.ret.RetTree;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestTreeConvert {

	@Test()
	public void testOneValueNode(){
		TreExpNode  node = getOneValueNode("field1", "EQUAL", "value1");
		RetTree tree = node.getAsOptimizedTree();

		Assert.assertTrue(tree.getRoot() instanceof RetOperand);
		Assert.assertTrue(tree.getRoot().getLeft()== null);
		Assert.assertTrue(tree.getRoot().getRight()== null);
	}

	@Test
	public void testOneValueNodePredicate()
	{
		TreExpNode node = getOneValueNode("field1", "EQUAL","value1");
		RetTree tree = node.getAsOptimizedTree();
		// The leaf must carry the predicate built by getOneValueNode, including its field name.
		Assert.assertTrue(((RetOperand)tree.getRoot()).getPredicate() != null);
		Assert.assertTrue(((RetOperand)tree.getRoot()).getPredicate().getFieldLeft() != null);
	}

	@Test
	public void testOneListNode(){
		int leafNodes = 4;
		TreExpNode node = getOneListNode(leafNodes, "AND");
		RetTree tree = node.getAsOptimizedTree();

		RetNode currNode = tree.getRoot();
		
		// Checks leafNodes-1 operators by following right links; with 4 leaves, the operators hold
		// field1, field2 and field3 on their left.
		for (int i=1;i<leafNodes;i++){
			Assert.assertTrue(currNode instanceof RetOperator);
			Assert.assertTrue(currNode.getLeft() != null);
			Assert.assertTrue(currNode.getRight() != null);
			Assert.assertTrue(currNode.getLeft() instanceof RetOperand);

			Assert.assertTrue(((RetOperand)currNode.getLeft()).getPredicate().getFieldLeft().equals("field"+i));
			Assert.assertTrue(currNode.getLeft().getLeft()== null);
			Assert.assertTrue(currNode.getLeft().getRight()== null);
			currNode = currNode.getRight();
		}

		//final leaf
		Assert.assertTrue(currNode instanceof RetOperand);
		// After three steps right, the walk reaches the fourth item, field4, which has no children
		// of its own.
		Assert.assertTrue(((RetOperand)currNode).getPredicate().getFieldLeft().equals("field"+leafNodes));
		Assert.assertTrue(currNode.getLeft()== null);
		Assert.assertTrue(currNode.getRight()== null);

	}

	@Test()
	public void testOneListNodeWithOneValue(){
		TreExpNode node = getOneListNode(1, "OR");
		RetTree tree = node.getAsOptimizedTree();

		// A one-item list yields no operator node, so the root is that item's operand.
		Assert.assertTrue(tree.getRoot() instanceof RetOperand);
		Assert.assertTrue(tree.getRoot().getLeft()== null);
		Assert.assertTrue(tree.getRoot().getRight()== null);
	}

	@Test()
	public void testOptimization(){
		// Builds AND over OR over AND over a one-item OR list; every level has exactly one child,
		// so the whole nest is expected to collapse to one operand.
		TreExpList node = new TreExpList();
		node.setOperator("AND");

		TreExpList node1 = new TreExpList();
		node1.setOperator("OR");

		TreExpList node2 = new TreExpList();
		node2.setOperator("AND");						
		node2.addItem(getOneListNode(1, "OR"));

		node1.addItem(node2);
		node.addItem(node1);

		RetTree tree = node.getAsOptimizedTree();
		Assert.assertTrue(tree.getRoot() instanceof RetOperand);
		Assert.assertTrue(tree.getRoot().getLeft()== null);
		Assert.assertTrue(tree.getRoot().getRight()== null);

	}

	@Test()
	public void testMultipleListNode(){
		// By the time the tree is built, list1 is AND[field1, list3, list2], list3 is AND[field1,
		// field2, list4], list4 is OR[field1, field2] and list2 is OR[field1].
		TreExpList list1 = getOneListNode(1,"AND");
		TreExpList list2 = getOneListNode(1,"OR");

		TreExpList list3 = getOneListNode(2,"AND");
		TreExpList list4 = getOneListNode(2,"OR");
		list3.addItem(list4);
		list1.addItem(list3);
		list1.addItem(list2);

		RetTree tree = list1.getAsOptimizedTree();
		RetNode node = tree.getRoot();
		
		Assert.assertTrue(node instanceof RetOperator && ((RetOperator)node).getOperator() == "AND");
		Assert.assertTrue(node.getLeft() instanceof RetOperand && ((RetOperand)node.getLeft()).getPredicate().getFieldLeft().equals("field1"));

		// The second operator of list1 pairs its last two items: list3 on the left, and list2
		// collapsed to its single field1 operand on the right.
		node = node.getRight();
		Assert.assertTrue(node instanceof RetOperator && ((RetOperator)node).getOperator() == "AND");
		Assert.assertTrue(node.getRight() instanceof RetOperand && ((RetOperand)node.getRight()).getPredicate().getFieldLeft().equals("field1"));

		// Descends into list3, whose expected chain is AND(field1, AND(field2, list4)).
		node = node.getLeft();
		Assert.assertTrue(node instanceof RetOperator && ((RetOperator)node).getOperator() == "AND");
		Assert.assertTrue(node.getLeft() instanceof RetOperand && ((RetOperand)node.getLeft()).getPredicate().getFieldLeft().equals("field1"));

		node = node.getRight();
		Assert.assertTrue(node instanceof RetOperator && ((RetOperator)node).getOperator() == "AND");
		Assert.assertTrue(node.getLeft() instanceof RetOperand && ((RetOperand)node.getLeft()).getPredicate().getFieldLeft().equals("field2"));

		// list4 has two items, so it becomes one OR operator with both operands as its children.
		node = node.getRight();
		Assert.assertTrue(node instanceof RetOperator && ((RetOperator)node).getOperator() == "OR");
		Assert.assertTrue(node.getLeft() instanceof RetOperand && ((RetOperand)node.getLeft()).getPredicate().getFieldLeft().equals("field1"));
		Assert.assertTrue(node.getRight() instanceof RetOperand && ((RetOperand)node.getRight()).getPredicate().getFieldLeft().equals("field2"));

	}

	/**
	 * Builds a list under the given operator with count leaves, named field1 up to fieldN and
	 * valued value1 up to valueN; a count of 0 leaves the list empty.
	 */
	private TreExpList getOneListNode(int count, String operator){
		TreExpList result = new TreExpList();
		result.setOperator(operator);

		for (int i=1;i<=count;i++){
			result.addItem(getOneValueNode("field"+i,"EQUAL", "value"+i));
		}

		return result;
	}

	/**
	 * Looks up the operator by name and wraps the single value in a list, because
	 * TrePredicateRightValue is built from a list of values.
	 */
	private TreExpNode getOneValueNode(String field, String OperatorName, String value){
		TreLogicalOperator op = TreLogicalOperator.lookUp(OperatorName);
		List<String> values = new ArrayList<String>();
		values.add(value);
		return new TreExpValue(new TrePredicateRightValue(field, "TITLE", values, op));
	}

}
