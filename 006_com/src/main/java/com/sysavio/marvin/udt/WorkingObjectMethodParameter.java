/*
 * A serializable holder for one parameter's name, which stays null until it is set.
 */
package com.sysavio.marvin.udt;

import java.io.Serializable;

/**
 * A parameter of a {@link WorkingObjectMethod}.
 */
public class WorkingObjectMethodParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
