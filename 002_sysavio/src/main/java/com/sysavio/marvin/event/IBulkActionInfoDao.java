package com.sysavio.marvin.event;

import java.util.List;

/**
 * This keeps resumable progress for each correlation id. It covers titles still needing general
 * rules, pending content-processing rule sets for each title, and failed titles.
 */
public interface IBulkActionInfoDao {

    /**
     * Records a fresh request: the titles to run and the content-processing rule sets to use.
     */
    void saveState(String correlationId, List<Long> generalProcessingTitleIds, List<Integer> ruleSetId, boolean hasNormalRules);

    /**
     * Records content-processing rule sets still pending for one title.
     */
    void saveState(String correlationId, Long titleId, List<Integer> ruleSetId);

    BulkActionInfo getSavedState(String correlationId);

    /**
     * Saves the state of a request, with the workflow reference (request key) it was sent under.
     */
    void saveState(String correlationId, String workflowReferenceId, List<Long> generalProcessingTitleIds, List<Integer> ruleSetId, boolean hasNormalRules);

    /**
     * A request sent again under the workflow reference of an earlier one takes over its state:
     * it moves on when that one finished, else resumes it. Otherwise the state saved under the
     * correlation id is returned.
     */
    BulkActionInfo getSavedState(String correlationId, String workflowReferenceId);

    void deleteSavedStateContentProcessing(String correlationId, Long titleId, Integer ruleSetId);

    void deleteSavedStateGeneral(String correlationId, Long titleId);

    void setFinishedSavedState(String correlationId);

    void purgeSavedState();

    void setTitleFailed(String correlationId, Long titleId);
}
