// Stand-in for the metadata configuration's rating option: a rating value within a rating system.
package com.sysavio.watchpoint.pmm.entities.metadataconfig;

import java.io.Serializable;

public class Rating implements Serializable {

	private static final long serialVersionUID = 1L;

	private String rating;
	private String ratingSystem;

	public Rating() {
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getRatingSystem() {
		return ratingSystem;
	}

	public void setRatingSystem(String ratingSystem) {
		this.ratingSystem = ratingSystem;
	}
}
