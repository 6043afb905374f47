/*
 * Tests DateDeterminating comparisons between a TrePredicate and a date-typed Field. Fixed-date
 * cases build a predicate with data type "date" that holds a yyyy-MM-dd string, then assert equal
 * or greaterThan. Relative cases build a "string" predicate that holds an integer offset, then
 * check greaterThanToday or lessThanToday. Fields and predicates share the same yyyy-MM-dd
 * pattern, so parsed dates fall at midnight in the default time zone.
 */
package com.sysavio.marvin.engine;

import com.sysavio.metadatamanager.model.Field;
import com.sysavio.watchpoint.pmm.entities.titlefilter.TrePredicate;
import com.sysavio.watchpoint.pmm.entities.titlefilter.TrePredicateRightValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class DateDeterminatingTest {

	@Test
	public void testDateEqualTrue() throws Exception
	{
		TrePredicate pred = getDatePredicate("2009-09-13");
		Field field = getDateField("2009-09-13");
		DateDeterminating det = new DateDeterminating(pred, field);
		
		Assert.assertTrue(det.equal());
	}

	@Test
	public void testDateEqualFalse() throws Exception
	{
		TrePredicate pred = getDatePredicate("2009-09-13");
		Field field = getDateField("2009-09-12");
		DateDeterminating det = new DateDeterminating(pred, field);
		
		Assert.assertTrue(!det.equal());
	}
	
	@Test
	public void testDateNotEqual() throws Exception
	{
		TrePredicate pred = getDatePredicate("2009-09-13");
		Field field = getDateField("2009-09-12");
		DateDeterminating det = new DateDeterminating(pred, field);
		
		Assert.assertTrue(!det.equal());
	}

	@Test
	public void testDateGreaterThan() throws Exception
	{
		// The field date is one day after the predicate date, so greaterThan is expected to hold.
		TrePredicate pred = getDatePredicate("2009-09-12");
		Field field = getDateField("2009-09-13");
		DateDeterminating det = new DateDeterminating(pred, field);
		
		Assert.assertTrue(det.greaterThan());
	}
	
	

	@Test
	public void testDateGreaterThanToday() throws Exception
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Starts 120 hours before now, so the first loop, stepping a day at a time, covers four
		// days ago through today with offset -1.
		cal.add(Calendar.HOUR, -5*24);
		
		for (int i=0;i<5;i++){
			cal.add(Calendar.HOUR, 24);
			testGreaterThan(getStringFromDate(cal.getTime()), -1);
		}
	
		// Resets to now, so the second loop covers tomorrow through five days ahead with offset 1.
		cal.setTime(new Date());
		
		for (int i=0;i<5;i++){
			cal.add(Calendar.HOUR, 24);
			testGreaterThan(getStringFromDate(cal.getTime()), 1);
		}
		

	}

	
	/**
	 * Prints the field date, the offset, the value and comparison dates that DateDeterminating
	 * derives, and the greaterThanToday result; the result is printed, not asserted.
	 */
	private void testGreaterThan(String date, int n) throws Exception{
		System.out.println("TESTCASE: Field='"+date+"' n="+n);
		
		TrePredicate pred = getDatePredicate(n);
		Field field = getDateField(date);
		DateDeterminating det = new DateDeterminating(pred, field);
		
		String cmp =  getStringFromDate(det.getComparison());
		String val =  getStringFromDate(det.getValue());
		
		System.out.println("    "+val+" > "+cmp+" -> "+det.greaterThanToday());
	}
	
	private void testLessThan(String date, int n) throws Exception{
		System.out.println("TESTCASE: Field='"+date+"' n="+n);
		
		TrePredicate pred = getDatePredicate(n);
		Field field = getDateField(date);
		DateDeterminating det = new DateDeterminating(pred, field);
		
		String cmp =  getStringFromDate(det.getComparison());
		String val =  getStringFromDate(det.getValue());
		
		System.out.println("    "+val+" < "+cmp+" -> "+det.lessThanToday());
	}

	@Test
	public void testDateLessThanToday() throws Exception
	{
		// Offset 1 against a fixed field date is expected to make lessThanToday true.
		TrePredicate pred = getDatePredicate(1);
		Field field = getDateField("2009-09-13");
		DateDeterminating det = new DateDeterminating(pred, field);
		
		Assert.assertTrue(det.lessThanToday());
	}
	
	
	private Date getDateFromString(String date) throws ParseException{
		// Yields midnight of that day in the default time zone; a string whose start does not
		// match the pattern throws ParseException.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.parse(date);
	}
	
	private String getStringFromDate(Date date) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}
	
	private Field getDateField(String date) throws ParseException{
		Field field = new Field();
		field.setDataType("date");
		field.setTypedValue(getDateFromString(date));
		return field;
	}
	
	private TrePredicateRightValue getDatePredicate(String date){
		TrePredicateRightValue pred = new TrePredicateRightValue();
		pred.setDataType("date");
		pred.addValue(date);
		
		return pred;
	}
	
	/**
	 * Relative predicates use data type "string" and store the integer as its decimal text, so -1
	 * becomes "-1".
	 */
	private TrePredicateRightValue getDatePredicate(Integer relative){
		TrePredicateRightValue pred = new TrePredicateRightValue();
		pred.setDataType("string");
		pred.addValue(relative.toString());
		
		return pred;
	}
	
}
