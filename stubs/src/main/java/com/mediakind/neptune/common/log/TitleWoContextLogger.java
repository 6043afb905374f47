// Stand-in for the platform's logger wrapper: a child of the wrapped log4j logger, so every event goes to the wrapped logger's level and appenders.
package com.mediakind.neptune.common.log;

import org.apache.log4j.Logger;

public class TitleWoContextLogger extends Logger {

	public TitleWoContextLogger(Logger logger) {
		super(logger.getName());
		// No level and no appenders of its own: the effective level and the appenders are
		// those of the wrapped logger and its ancestors.
		this.repository = logger.getLoggerRepository();
		this.parent = logger;
	}
}
