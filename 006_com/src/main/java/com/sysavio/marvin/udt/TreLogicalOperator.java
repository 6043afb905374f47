package com.sysavio.marvin.udt;

/**
 * The comparison of a {@link TrePredicate}'s left field with its right-hand side.
 */
public enum TreLogicalOperator {
    EQUAL, NOTEQUAL, LESSTHAN, GREATERTHAN, LESSTHANEQUAL, GREATERTHANEQUAL
}
