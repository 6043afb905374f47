// Stand-in for the metadata manager's time code helper: recognises and formats SMPTE and NPT time codes.
package com.sysavio.metadatamanager.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TimeCodeUtil {

	private static final TimeCodeUtil INSTANCE = new TimeCodeUtil();

	private TimeCodeUtil() {
	}

	public static TimeCodeUtil getInstance() {
		return INSTANCE;
	}

	/** SMPTE: hours, minutes, seconds and frames, "01:02:03:04". */
	public boolean isSMPTE(String value) {
		return value != null && value.matches("\\d{1,3}:\\d{2}:\\d{2}:\\d{2}");
	}

	/** NPT: seconds "3723.5", or "01:02:03" / "01:02:03.5". */
	public boolean isNPT(String value) {
		return value != null && (value.matches("\\d+(\\.\\d+)?") || value.matches("\\d{1,3}:\\d{2}:\\d{2}(\\.\\d+)?"));
	}

	/** SMPTE, NPT, BOS or EOS. */
	public boolean isTimeCode(String value) {
		return value != null
				&& (isSMPTE(value) || isNPT(value) || value.equalsIgnoreCase("BOS") || value.equalsIgnoreCase("EOS"));
	}

	/** Rounds to milliseconds, dropping float noise such as 1.0000001. */
	public Float getFixedPrecisionFloat(float value) {
		return new BigDecimal(Float.toString(value)).setScale(3, RoundingMode.HALF_UP).floatValue();
	}

	/** Seconds as SMPTE at the given frame rate; 3723.48 at 25 gives "01:02:03:12". */
	public String toSMPTE(Float seconds, int frameRate) {
		long totalFrames = frameRate > 0 ? Math.round(seconds * frameRate) : (long) Math.floor(seconds);
		int rate = frameRate > 0 ? frameRate : 1;
		long frames = frameRate > 0 ? totalFrames % rate : 0;
		long totalSeconds = totalFrames / rate;
		return String.format("%02d:%02d:%02d:%02d", totalSeconds / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60, frames);
	}
}
