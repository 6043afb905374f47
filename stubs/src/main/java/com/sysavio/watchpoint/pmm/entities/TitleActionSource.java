// Stand-in for the title manager's record of who saved a title (application, user id, user name).
package com.sysavio.watchpoint.pmm.entities;

import java.io.Serializable;

/**
 * Source of a title save: the application, and the id and name of the user (id may be null).
 */
public class TitleActionSource implements Serializable {

	private static final long serialVersionUID = 1L;

	private String application;
	private Long userId;
	private String userName;

	public TitleActionSource(String application, Long userId, String userName) {
		this.application = application;
		this.userId = userId;
		this.userName = userName;
	}

	public String getApplication() {
		return application;
	}

	public Long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}
}
