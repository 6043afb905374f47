// Stand-in for the metadata configuration's genre option (a genre name that titles may carry).
package com.sysavio.watchpoint.pmm.entities.metadataconfig;

import java.io.Serializable;

public class Genre implements Serializable {

	private static final long serialVersionUID = 1L;

	private String genre;

	public Genre() {
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}
}
