/*
 * Static helpers that shift or set time values held in metadata Fields, changing each field in
 * place. "date" fields are moved through GregorianCalendar on their typed Date value, while "time"
 * fields hold "H:M:S" text that is turned into seconds, shifted, floored at zero and written back
 * padded to two digits. Time codes go through TimeCodeType and TimeCodeUtil, using a per-asset
 * frame rate for SMPTE values. Bad input is logged or skipped field by field rather than thrown,
 * except by getTimeSeconds.
 */
package com.sysavio.marvin.actions;

import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.TimeCodeType;
import com.sysavio.metadatamanager.util.TimeCodeUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TimeHelper {

	private static final Logger logger = Logger.getLogger(TimeHelper.class);

	/**
	 * The amount must be "H:M:S" text; if it is not, the error is logged and no field is touched.
	 * Each field's data type must be non-null, since equals is called on it.
	 */
	public static void addTime(String time, boolean subtract, List<Field> timeFields) {
		// validate time param
		int totalSecondsToAdd = 0;
		int multiplier = subtract ? -1 : 1;
		try {
			// For example "01:30:00" with subtract set gives -5400 seconds.
			totalSecondsToAdd = getTimeSeconds(time) * multiplier;
		} catch (IllegalArgumentException e) {
			logger.error(e);
			return;
		}
		for (Field field : timeFields) {
			if (field.getDataType().equals("date")) {
				if (!field.getParsable()) {
					continue;
				}
				GregorianCalendar fieldValue = new GregorianCalendar();
				fieldValue.setTime((Date) field.getTypedValue());
				fieldValue.add(Calendar.SECOND, totalSecondsToAdd);
				field.setTypedValue(fieldValue.getTime());
			} else if (field.getDataType().equals("time")) {
				try {
					// Try to parse and add in seconds
					try {
						int totalSeconds = getTimeSeconds(field.getValue());
						totalSeconds += totalSecondsToAdd;
						// A shift below zero stops at midnight: "00:10:00" minus "00:20:00" gives
						// -600, which becomes 0 and then "00:00:00".
						if (totalSeconds < 0) {
							totalSeconds = 0;
						}
						// Hours do not wrap at 24: 3725 seconds gives "01:02:05", and 90000
						// seconds gives "25:00:00".
						int fieldHours = totalSeconds / 3600;
						int fieldMins = (totalSeconds % 3600) / 60;
						int fieldSecs = (totalSeconds % 3600) % 60;
						field.setValue(enocdeTimeDigit(fieldHours) + ":" + enocdeTimeDigit(fieldMins) + ":" + enocdeTimeDigit(fieldSecs));
					}  catch (IllegalArgumentException e) {
						// swallow
					}
				} catch (NumberFormatException e) {
					// If we get here, the time field's value is not parsable time. 
					// Keep the current value and swallow the exception. Continue the loop.
				}
			}
		}
	}

	/**
	 * Shifts date fields by an amount of a calendar unit ("year", "month", "days", "hours",
	 * "minutes" or "seconds"), and time fields by the hours, minutes or seconds; other fields are
	 * left as they are.
	 */
	public static void addTime(int amount, String timeUnit, boolean subtract, List<Field> timeFields) {
		// Year, month and days leave unitSeconds at 0, so those units shift date fields only and
		// leave time fields unchanged.
		int calendarField;
		int unitSeconds = 0;
		if ("year".equals(timeUnit)) {
			calendarField = Calendar.YEAR;
		} else if ("month".equals(timeUnit)) {
			calendarField = Calendar.MONTH;
		} else if ("days".equals(timeUnit)) {
			calendarField = Calendar.DAY_OF_MONTH;
		} else if ("hours".equals(timeUnit)) {
			calendarField = Calendar.HOUR_OF_DAY;
			unitSeconds = 3600;
		} else if ("minutes".equals(timeUnit)) {
			calendarField = Calendar.MINUTE;
			unitSeconds = 60;
		} else if ("seconds".equals(timeUnit)) {
			calendarField = Calendar.SECOND;
			unitSeconds = 1;
		} else {
			logger.error("Invalid time unit for add time: " + timeUnit);
			return;
		}
		// The signed amount is used only for date fields; time fields pass the unsigned amount
		// along with the subtract flag, and the String overload applies the sign.
		int signedAmount = subtract ? -amount : amount;
		for (Field field : timeFields) {
			// Date fields that are unparsable or have a null typed value are skipped.
			if (field.getDataType().equals("date") && field.getParsable() && field.getTypedValue() != null) {
				GregorianCalendar fieldValue = new GregorianCalendar();
				fieldValue.setTime((Date) field.getTypedValue());
				fieldValue.add(calendarField, signedAmount);
				field.setTypedValue(fieldValue.getTime());
			} else if (field.getDataType().equals("time") && unitSeconds > 0) {
				// Converts the amount to "0:0:seconds" text, for example 2 hours becomes
				// "0:0:7200". A product beyond int range fails to parse there, so the field is
				// left unchanged after an error is logged.
				addTime("0:0:" + (long) amount * unitSeconds, subtract, Collections.singletonList(field));
			}
		}
	}

	/**
	 * The amount must pass isTimeCode, or only an error is logged. For each field, EOS on either
	 * side wins, then BOS; otherwise both values are converted to seconds and added or subtracted.
	 */
	public static void addTimeCode(String timeCode, Map<Long, String> frameRateMap,boolean subtract, List<Field> timeFields) {
		int multiplier = subtract ? -1 : 1;
		if(TimeCodeUtil.getInstance().isTimeCode(timeCode)){
			TimeCodeType addTimeCode = new TimeCodeType(timeCode);
			for (Field field : timeFields) {
				try{
					TimeCodeType currentTimeCode = new TimeCodeType(field.getValue());
					String value;
					if(currentTimeCode.isEOS() || addTimeCode.isEOS()){
						value = "EOS";
					}else{
						if(currentTimeCode.isBOS() || addTimeCode.isBOS()){
							value = "BOS";
						}
						else{
							Float totalNPTSeconds = null;
							int frameRate=0;
							if(currentTimeCode.isSMTPE() || addTimeCode.isSMTPE()){
								try{
									// A missing map entry makes parseInt(null) throw
									// NumberFormatException, so this field is skipped with a
									// logged error and the loop goes on.
									frameRate = Integer.parseInt(frameRateMap.get(Long.valueOf(field.getParentAsset().getId())));
									totalNPTSeconds = TimeCodeUtil.getInstance().getFixedPrecisionFloat(currentTimeCode.getFloatValue(frameRate) + (addTimeCode.getFloatValue(frameRate) * multiplier));
								}catch (NumberFormatException e) {
									logger.error("Frame Rate is missing or invalid for the Asset with Id "+field.getParentAsset().getId());
									continue;
								}
							}
							else
								totalNPTSeconds = TimeCodeUtil.getInstance().getFixedPrecisionFloat(currentTimeCode.getFloatValue() + (addTimeCode.getFloatValue() * multiplier));
							// A negative total is floored at zero seconds.
							if(totalNPTSeconds < 0){
								totalNPTSeconds= 0.0f;
							}
							// The output form follows the field's current code: SMPTE when the
							// field was SMPTE, even if only the added code was not, and plain
							// seconds text otherwise.
							if(currentTimeCode.isSMTPE()){
								value = TimeCodeUtil.getInstance().toSMPTE(totalNPTSeconds,frameRate);
							}
							else{
								value = String.valueOf(totalNPTSeconds);
							}
						}
					}
					field.setTypedValue(new TimeCodeType(value));
				} catch (NumberFormatException e) {
					// If we get here, the time code field's value is not parsable. 
					// Keep the current value and swallow the exception. Continue the loop.
				}
			}
		}
		else{
			logger.error("Input is not timecode type "+timeCode);
		}
	}

	/**
	 * Pads single digits with a leading zero, so 5 gives "05"; larger values are left as they are,
	 * so 123 gives "123".
	 */
	private static String enocdeTimeDigit(int digit) {
		if (digit < 10) {
			return "0" + digit;
		} else {
			return String.valueOf(digit);
		}
	}

	/**
	 * Replaces the clock part of each parsable field's typed Date and keeps its calendar day and
	 * milliseconds. The parts are not range-checked, so under the calendar's default lenient mode
	 * an hour of 25 rolls over to 01 on the next day. Any non-numeric part stops the method before
	 * any field is changed.
	 */
	public static void setTime(String time, List<Field> timeFields) {
		// validate time param
		String[] values = time.split(":");
		if (values.length != 3) {
			logger.error("Invalid time parameter for add time: " + time);
			return;
		}
		try {
			int hours = Integer.parseInt(values[0]);
			int mins = Integer.parseInt(values[1]);
			int secs = Integer.parseInt(values[2]);
			for (Field field : timeFields) {
				if (!field.getParsable()) {
					continue;
				}
				GregorianCalendar fieldValue = new GregorianCalendar();
				fieldValue.setTime((Date) field.getTypedValue());
				fieldValue.set(Calendar.HOUR_OF_DAY, hours);
				fieldValue.set(Calendar.MINUTE, mins);
				fieldValue.set(Calendar.SECOND, secs);
				field.setTypedValue(fieldValue.getTime());
			}
		} catch (NumberFormatException e) {
			logger.error("Invalid time parameter for add time: " + time);
			return;
		}
	}

	/**
	 * Parts are not range-checked: "1:02:03" gives 3723, "0:90:0" gives 5400 and "-1:0:0" gives
	 * -3600.
	 */
	public static int getTimeSeconds(String time) throws IllegalArgumentException {
		String[] values = time.split(":");
		if (values.length != 3) {
			throw new IllegalArgumentException("Invalid time parameter for add time: " + time);
		}
		try {
			int hours = Integer.parseInt(values[0]);
			int mins = Integer.parseInt(values[1]);
			int secs = Integer.parseInt(values[2]);
			return hours * 3600 + mins * 60 + secs;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid time parameter for add time: " + time);
		}
	}

	/**
	 * Returns the seconds since midnight in the default time zone; 13:05:09 gives 47109.
	 */
	public static int getTimeFromDate(Date date) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		int hours = gc.get(Calendar.HOUR_OF_DAY);
		int mins = gc.get(Calendar.MINUTE);
		int secs = gc.get(Calendar.SECOND);
		return hours * 3600 + mins * 60 + secs;
	}

}
