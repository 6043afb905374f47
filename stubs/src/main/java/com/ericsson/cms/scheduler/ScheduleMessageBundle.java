// Stand-in for the platform scheduler's message bundle (com/ericsson/cms/scheduler/messages.properties).
package com.ericsson.cms.scheduler;

import java.util.ResourceBundle;

public final class ScheduleMessageBundle {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.ericsson.cms.scheduler.messages");

    private ScheduleMessageBundle() {
    }

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }
}
