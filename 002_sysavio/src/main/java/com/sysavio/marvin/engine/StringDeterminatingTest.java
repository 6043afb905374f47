/*
 * Two exploratory tests: one builds StringDeterminating from a new predicate and a Field, and the
 * other prints a boolean.
 */
package com.sysavio.marvin.engine;

import com.sysavio.metadatamanager.model.Field;
import com.sysavio.watchpoint.pmm.entities.titlefilter.TrePredicate;

import org.junit.Test;

public class StringDeterminatingTest  {

	@Test
	public void testStringEmpty(){
		TrePredicate pred = new TrePredicate();
		Field field = new Field("tns://xpath","hello world");
		new StringDeterminating(pred, field);
		//TODO: this test is terrible and there are no assertions.
	}

	@Test
	public void testString(){
		int i=0;
		// With i at 0, the && short-circuits, so this prints false.
		boolean result = i!=0 && i!=1;
		
		System.out.println(result);
	}
}
