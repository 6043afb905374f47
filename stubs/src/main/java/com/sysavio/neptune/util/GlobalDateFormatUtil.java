// Stand-in for the platform's date formatting helper: formats a date with the given pattern.
package com.sysavio.neptune.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GlobalDateFormatUtil {

	private GlobalDateFormatUtil() {
	}

	/**
	 * @param pattern a SimpleDateFormat pattern, e.g. "yyyy-MM-dd"
	 */
	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
