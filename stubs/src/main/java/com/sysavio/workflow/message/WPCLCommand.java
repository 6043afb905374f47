// Stand-in for a workflow command: a command name with named parameters, in the order added.
package com.sysavio.workflow.message;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class WPCLCommand implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public WPCLCommand(String name) {
		this.name = name;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
