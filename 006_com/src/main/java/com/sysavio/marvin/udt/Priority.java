package com.sysavio.marvin.udt;

/**
 * The work priority a PRIORITIZATION rule gives a title.
 */
public enum Priority {
    LOW, MEDIUM, HIGH
}
