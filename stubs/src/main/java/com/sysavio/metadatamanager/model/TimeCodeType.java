// Stand-in for the metadata manager's time code value: SMPTE (HH:MM:SS:FF), NPT seconds, BOS or EOS.
package com.sysavio.metadatamanager.model;

import com.sysavio.metadatamanager.util.TimeCodeUtil;

/**
 * A time code read from text. SMPTE "01:00:00:12" counts frames, so its seconds depend on a frame
 * rate; NPT is seconds, either "3600.5" or "01:00:00.5". BOS (begin of stream) is 0 seconds and
 * EOS (end of stream) is later than any other time code.
 */
public class TimeCodeType {

	private final String value;
	private final boolean bos;
	private final boolean eos;
	private final boolean smpte;
	private final boolean npt;
	private float seconds;
	private int frames;

	/**
	 * @throws NumberFormatException if the text is not a time code
	 */
	public TimeCodeType(String value) {
		if (value == null) {
			throw new NumberFormatException("time code is null");
		}
		this.value = value.trim();
		TimeCodeUtil util = TimeCodeUtil.getInstance();
		bos = this.value.equalsIgnoreCase("BOS");
		eos = this.value.equalsIgnoreCase("EOS");
		smpte = util.isSMPTE(this.value);
		npt = util.isNPT(this.value);
		if (smpte) {
			String[] parts = this.value.split(":");
			seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
			frames = Integer.parseInt(parts[3]);
		} else if (npt) {
			String[] parts = this.value.split(":");
			if (parts.length == 3) {
				seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Float.parseFloat(parts[2]);
			} else {
				seconds = Float.parseFloat(this.value);
			}
		} else if (!bos && !eos) {
			throw new NumberFormatException("not a time code: " + value);
		}
	}

	public boolean isBOS() {
		return bos;
	}

	public boolean isEOS() {
		return eos;
	}

	public boolean isSMTPE() {
		return smpte;
	}

	public boolean isNTP() {
		return npt;
	}

	/**
	 * @return seconds; the frames of an SMPTE time code count at the given rate (ignored when it is 0)
	 */
	public Float getFloatValue(int frameRate) {
		if (eos) {
			return Float.MAX_VALUE;
		}
		if (bos) {
			return 0f;
		}
		if (smpte && frameRate > 0) {
			return seconds + (float) frames / frameRate;
		}
		return seconds;
	}

	/**
	 * @return seconds, without the frames of an SMPTE time code
	 */
	public Float getFloatValue() {
		return getFloatValue(0);
	}

	@Override
	public String toString() {
		return value;
	}
}
