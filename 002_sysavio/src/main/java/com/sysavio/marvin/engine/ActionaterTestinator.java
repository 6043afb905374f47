/*
 * Checks that Actionator.actionate returns a non-null RuleResults when given an empty action list,
 * a new Title and null as its last argument.
 */
package com.sysavio.marvin.engine;

import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.junit.Test;

public class ActionaterTestinator extends TestCase {

	@Test
	public void testActionate() throws Exception{
		Actionator actionator = new Actionator();
		List<TreAction> actions = new ArrayList<TreAction>();
		Title title = new Title();
		RuleResults rr = actionator.actionate(actions,title,null);
		assertNotNull(rr);
	}

}
