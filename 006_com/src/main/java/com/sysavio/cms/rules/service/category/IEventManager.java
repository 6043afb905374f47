package com.sysavio.cms.rules.service.category;

import com.sysavio.marvin.udt.TreEvent;

import java.util.List;

import javax.ejb.Local;

@Local
public interface IEventManager {

    // Get the list of all available TRE events
    List<TreEvent> getEvents();

    /**
     * Throws EventRetrivalException when the named event cannot be retrieved.
     */
    TreEvent getEvent(String eventName) throws EventRetrivalException;
}
