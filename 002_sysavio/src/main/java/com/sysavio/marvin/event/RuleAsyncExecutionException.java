package com.sysavio.marvin.event;

/**
 *
 * Custom exception to wrap errors in the rules run from inside a thread.
 *
 */
public class RuleAsyncExecutionException extends Exception {

    private static final long serialVersionUID = -6472178819367031755L;

    /**
     * Keeps the cause so the rule failure inside the thread stays visible to whoever catches this.
     */
    public RuleAsyncExecutionException(String msg, Exception e) {
        super(msg, e);
    }

    public RuleAsyncExecutionException(String msg) {
        super(msg);
    }

}
