/*
 * Checks that TreLogicalOperator.lookUp maps each of eleven operator names to the constant of the
 * same name, and that it throws IllegalArgumentException for an unknown name.
 */
package com.sysavio.marvin.udt;

import com.sysavio.watchpoint.pmm.entities.titlefilter.TreLogicalOperator;

import org.junit.Assert;
import org.junit.Test;

public class TestTreLogicalOperator {

	@Test
	public void testLookUp() {
		// The == test requires lookUp to return the very instance held in that static field, not
		// an equal copy.
		Assert.assertTrue(TreLogicalOperator.lookUp("EQUAL") == TreLogicalOperator.EQUAL);
		Assert.assertTrue(TreLogicalOperator.lookUp("LESSTHAN") == TreLogicalOperator.LESSTHAN);
		Assert.assertTrue(TreLogicalOperator.lookUp("GREATERTHAN") == TreLogicalOperator.GREATERTHAN);
		Assert.assertTrue(TreLogicalOperator.lookUp("LESSTHANEQUAL") == TreLogicalOperator.LESSTHANEQUAL);
		Assert.assertTrue(TreLogicalOperator.lookUp("GREATERTHANEQUAL") == TreLogicalOperator.GREATERTHANEQUAL);
		Assert.assertTrue(TreLogicalOperator.lookUp("ISEMPTY") == TreLogicalOperator.ISEMPTY);
		Assert.assertTrue(TreLogicalOperator.lookUp("NOTEQUAL") == TreLogicalOperator.NOTEQUAL);
		Assert.assertTrue(TreLogicalOperator.lookUp("AND") == TreLogicalOperator.AND);
		Assert.assertTrue(TreLogicalOperator.lookUp("OR") == TreLogicalOperator.OR);
		Assert.assertTrue(TreLogicalOperator.lookUp("NOT") == TreLogicalOperator.NOT);
		Assert.assertTrue(TreLogicalOperator.lookUp("XOR") == TreLogicalOperator.XOR);
	}

	@Test
	public void testLookUpFail() {
		// Stays false if lookUp returns normally, so the assertion fails; any other exception type
		// escapes the catch and errors the test.
		boolean exception = false;
		try {
			TreLogicalOperator.lookUp("JUNK");
		}
		catch(IllegalArgumentException e) {
			exception = true;
		}
		Assert.assertTrue(exception);
	}
}
