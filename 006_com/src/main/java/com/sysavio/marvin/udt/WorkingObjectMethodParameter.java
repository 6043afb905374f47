package com.sysavio.marvin.udt;

import java.io.Serializable;

/**
 * A parameter of a {@link WorkingObjectMethod}.
 */
public class WorkingObjectMethodParameter implements Serializable {

	private static final long serialVersionUID = 1L;
}
