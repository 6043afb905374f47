/*
 * Stores numbered snapshots of rule sets as TreRuleSetRevision rows and reads them back through
 * JPA queries keyed by rule set id. saveRuleSetRevision writes the whole rule set as JSON with the
 * shared Jackson mapper, asks getLatestRevision for the highest number so far and persists a row
 * with the next number. getRuleSetByRevision reverses this by parsing the stored JSON back into a
 * TreRuleSet. The revision number is not stored anywhere else; each save derives it from the rows
 * already present.
 */
package com.sysavio.marvin.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.cms.rules.service.category.IRuleSetRevisionManager;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.marvin.udt.TreRuleSetRevision;
import com.sysavio.neptune.authorization.service.IAuthorizationService;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * Keeps the revisions of each rule set, numbered from 1: each holds the rule set as JSON, who saved
 * it, when and why.
 */
@Stateless
public class RuleSetRevisionManagerImpl implements IRuleSetRevisionManager {

    /**
     * Shared by all instances; with failure on unknown properties off, properties in stored JSON
     * that TreRuleSet does not map are skipped instead of failing the read.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @PersistenceContext(unitName = "rulesds")
    private EntityManager entityManager;

    /**
     * Supplies the user name recorded on each new revision.
     */
    @EJB
    private IAuthorizationService authorizationService;

    @Override
    @TransactionAttribute
    @SuppressWarnings("unchecked")
    public List<TreRuleSetRevision> getRuleSetRevisions(int ruleSetId) {
        // Ascending by revision, so the oldest revision comes first; a rule set without revisions
        // gives an empty list.
        Query query = entityManager.createQuery("SELECT r FROM TreRuleSetRevision r WHERE r.ruleSetId = :ruleSetId ORDER BY r.revision");
        query.setParameter("ruleSetId", ruleSetId);
        return query.getResultList();
    }

    @Override
    @TransactionAttribute
    public void saveRuleSetRevision(TreRuleSet ruleSet, String comment) throws JsonProcessingException {
        int ruleSetId = ruleSet.getRuleSetId();
        // Numbering example: with no rows the latest is 0 and the new row gets revision 1; after
        // revision 3 the next one is 4.
        TreRuleSetRevision revision = new TreRuleSetRevision.TreRuleSetRevisionBuilder().ruleSetId(ruleSetId)
                .revision(getLatestRevision(ruleSetId) + 1).username(authorizationService.getUserName()).createDate(new Date())
                .description(comment).ruleSetDetail(mapper.writeValueAsString(ruleSet)).build();
        entityManager.persist(revision);
    }

    @Override
    @TransactionAttribute
    public int getLatestRevision(int ruleSetId) {
        Query query = entityManager.createQuery("SELECT max(r.revision) FROM TreRuleSetRevision r WHERE r.ruleSetId = :ruleSetId");
        query.setParameter("ruleSetId", ruleSetId);
        // A max over no rows still returns one row whose value is null, which is why null is
        // mapped to 0.
        Number latest = (Number) query.getSingleResult();
        return latest == null ? 0 : latest.intValue();
    }

    @Override
    @TransactionAttribute
    public void deleteRuleSetRevisions(Integer ruleSetId) {
        // Removes every revision of the rule set in one bulk statement.
        Query query = entityManager.createQuery("DELETE FROM TreRuleSetRevision r WHERE r.ruleSetId = :ruleSetId");
        query.setParameter("ruleSetId", ruleSetId);
        query.executeUpdate();
    }

    @Override
    @TransactionAttribute
    public TreRuleSet getRuleSetByRevision(int revision, int ruleSetId) {
        Query query = entityManager.createQuery("SELECT r FROM TreRuleSetRevision r WHERE r.ruleSetId = :ruleSetId AND r.revision = :revision");
        query.setParameter("ruleSetId", ruleSetId);
        query.setParameter("revision", revision);
        // getSingleResult throws NoResultException when no row has this rule set id and revision.
        TreRuleSetRevision found = (TreRuleSetRevision) query.getSingleResult();
        try {
            return mapper.readValue(found.getRuleSetDetail(), TreRuleSet.class);
        } catch (IOException e) {
            // EJBException is a runtime system exception, so callers need not declare it, and the
            // container rolls back the transaction.
            throw new EJBException("Revision " + revision + " of rule set " + ruleSetId + " cannot be read", e);
        }
    }
}
