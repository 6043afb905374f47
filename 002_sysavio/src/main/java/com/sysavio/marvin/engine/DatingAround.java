/*
 * Scratch program that truncates the current time to the start of its day. It also parses each
 * string in dates with the W3C DateParser and prints the results.
 */
package com.sysavio.marvin.engine;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.util.DateParser;
import org.w3c.util.InvalidDateException;

public class DatingAround {
	private static String[] dates = {""};

	public static void main(String[] args) {
		Date date = new Date();
		date = firstDateHell(date);
		testDateStrings();
		System.out.println(date);
	}
	
	/**
	 * Zeroes hour, minute, second and millisecond in the default time zone, giving local midnight
	 * of the same day.
	 */
	private static Date firstDateHell(Date date){
		  Calendar cal = GregorianCalendar.getInstance();
		  cal.setTime(date );
		  cal.set(Calendar.HOUR_OF_DAY, 0);
		  cal.set(Calendar.MINUTE, 0);
		  cal.set(Calendar.SECOND, 0);
		  cal.set(Calendar.MILLISECOND, 0);
		  return cal.getTime();
	}

	private static void testDateStrings(){		
		try {
			for(String s: dates){
				System.out.println(DateParser.parse(s)+""+s.isEmpty());
			}
		} catch (InvalidDateException e) {
			e.printStackTrace();
		}
	}

}
