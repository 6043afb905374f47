/*
 * Reads rule events from the rulesds persistence unit as a stateless EJB, with each method limited
 * to the RulesManagement_View role. getEvents maps stored event names to TreEvent constants,
 * getEvent finds the single stored row for a name and returns the constant at its eventId, and
 * getRulesByEvent resolves a name through getEvent, then loads the stored event keyed by that
 * constant's ordinal and returns its rule sets.
 */
package com.sysavio.marvin.services;

import com.sysavio.cms.rules.service.category.EventRetrivalException;
import com.sysavio.cms.rules.service.category.IEventManager;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreEventWrapper;
import com.sysavio.marvin.udt.TreRuleSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class EventManagerImpl implements IEventManager {
	
	@PersistenceContext(unitName = "rulesds")
	private EntityManager entityManager;

	@RolesAllowed("RulesManagement_View")
	@TransactionAttribute
	@SuppressWarnings("unchecked")
	public List<TreEvent> getEvents() {
		Query query = entityManager.createQuery("select ev.name FROM TreEventWrapper ev order by eventId");
		List<TreEvent> events = new ArrayList<TreEvent>();
		for (String name : (List<String>) query.getResultList()) {
			// valueOf throws IllegalArgumentException when a stored name has no TreEvent constant
			// of that exact name, which fails the whole listing.
			events.add(TreEvent.valueOf(name));
		}
		return events;
	}

	@RolesAllowed("RulesManagement_View")
	@TransactionAttribute
	@SuppressWarnings("unchecked")
	public TreEvent getEvent(String eventName) throws EventRetrivalException {
		Query query = entityManager.createQuery("select ev FROM TreEventWrapper ev WHERE name = :ename");
		query.setParameter("ename", eventName);
		List<TreEventWrapper> events = (List<TreEventWrapper>)query.getResultList(); 
		if (events.size() == 1){
			// The stored eventId is used as an index into TreEvent.values(), so it must equal the
			// constant's ordinal; for example eventId 2 yields the third constant.
			return TreEvent.values()[events.get(0).getEventId()];
		}
		else if (events.size() >= 1) {
			throw new EventRetrivalException("There is more than one event with the name: " + eventName);
		}
		else {
			throw new EventRetrivalException("There are no events with the name: " + eventName);
		}
	}
	
	@RolesAllowed("RulesManagement_View")
	@TransactionAttribute
	public Set<TreRuleSet> getRulesByEvent(String eventName) throws EventRetrivalException {
		TreEventWrapper resultsEvent = entityManager.find(TreEventWrapper.class, getEvent(eventName).ordinal());
		return resultsEvent.getRules();
	}
}
