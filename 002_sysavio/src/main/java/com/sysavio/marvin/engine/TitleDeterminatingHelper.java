/*
 * Picks a determinator for a predicate by matching its left-hand field name, ignoring case,
 * against three title fields, and pairs the predicate with that field's value from the given
 * title; any other field name raises EvaluatorException.
 */
package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.Predicate;
import com.sysavio.watchpoint.pmm.entities.Title;

public class TitleDeterminatingHelper 
{
	public static final String TITLE_ID = "id";
	public static final String TITLE_STATUS = "status";
	public static final String CONTENT_CLASS = "contentClassId";
	
	public static IDeterminating getDeterminator(Predicate predicate, Title title)
	throws EvaluatorException
	{
		String lhsField = predicate.getFieldLeft();
		
		if (lhsField.equalsIgnoreCase(TITLE_ID)) {
			return new LongDeterminating(predicate, title.getId());
		} else if (lhsField.equalsIgnoreCase(TITLE_STATUS)) {
			// Status is passed in its string form, so the predicate compares it as text.
			return new StringDeterminating(predicate, title.getStatus().toString());
		} else if (lhsField.equalsIgnoreCase(CONTENT_CLASS)) {
			return new LongDeterminating(predicate, title.getContentClassId());
		} else {
			throw new EvaluatorException("Encountered unsupported field in determinator. Field = " + lhsField);
		}
	}

}
