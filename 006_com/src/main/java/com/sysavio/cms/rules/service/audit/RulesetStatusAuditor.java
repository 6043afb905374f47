/*
 * Turns a rule set's enabled status into a small JSON audit record, and exposes one shared
 * instance through getInstance. auditEntity reads only the new entity and nests its enabled flag
 * under the entity type key. getEntityName labels the record by name and id.
 */
package com.sysavio.cms.rules.service.audit;

import com.ericsson.neptune.security.audit.AbstractAuditor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sysavio.marvin.udt.TreRuleSet;

/**
 * Auditor that intercepts the status change on a <code>TreRuleSet</code> object.
 * 
 */
public class RulesetStatusAuditor extends AbstractAuditor<TreRuleSet>{
	private static final String ENTITY_TYPE = "RuleSet";
	public static final RulesetStatusAuditor instance = new RulesetStatusAuditor();
	private ObjectMapper mapper = new ObjectMapper();
	
	private RulesetStatusAuditor() {
		super();
	}

	public static RulesetStatusAuditor getInstance() {
		return instance;
	}

	@Override
	protected String auditEntity(TreRuleSet oldEntity, TreRuleSet newEntity) {
		ObjectNode jsonNode = mapper.createObjectNode();
		ObjectNode statusNode = mapper.createObjectNode();
		// oldEntity is ignored, so the output shape is {"RuleSet":{"enable":true}} or false.
		statusNode.put("enable", newEntity.getEnabled());
		jsonNode.put(getEntityType(), statusNode);
		
		return jsonNode.toString();
	}

	protected String getEntityType() {
		return ENTITY_TYPE;
	}

	@Override
	protected String getEntityName(TreRuleSet newEntity) {
		// A null id is reported as -1, so a rule set named X without an id gives "X:-1".
		long id = newEntity.getRuleSetId() == null ? -1 : newEntity.getRuleSetId()
                .intValue();
		return newEntity.getRuleName() + ":" + id;
	}
}
