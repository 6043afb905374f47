package com.sysavio.cms.rules.service.category;

import java.util.List;

/**
 * A very simple processor for running rules from outside systems.
 * 
 */
public interface IEventHandlerJob {

    /**
     * Run the rule sets with the provided title ids.
     *
     * @param ruleSetIds The rule set ids.
     * @param titleIds A number of title ids.
     * @param correlationId The id associated with the request for logging.
     * @throws Exception If anything goes wrong the error will be returned to the caller.
     */
    public void runRules(final List<Integer> ruleSetIds, final List<Long> titleIds, String correlationId) throws Exception;
    
    /**
     * A callback wrapped version of the runRules call. (Async version)
     *
     * @param ruleSetIds The rule set ids.
     * @param titleIds A number of title ids.
     * @param correlationId The id associated with the request for logging.
     * @param callback Callback for exception handling.
     */
    public void runRulesAsync(List<Integer> ruleSetIds, List<Long> titleIds, String correlationId, EventHandlerCallback callback);
}
