/*
 * Enumerates the action groups, each tied to a key string that toString returns instead of the
 * constant name.
 */
package com.sysavio.marvin.actions;

/**
 * Defines the available Indexes
 *
 */
public enum Index {
    VALIDATION("ValidationActions"),
    NORMALIZATION("NormalizationActions"),
    PROCESSING("ProcessingActions"),
    PRIORITIZATION("PrioritizationActions"),
    LICENSING("LicensingActions");


    private String key;

    private Index(String key){this.key = key;}

    public String toString(){return key;}

}
