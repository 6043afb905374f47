package com.sysavio.marvin.udt;

/**
 * The events a rule set can be run on. A rule set stores each event's ordinal in a
 * {@link TreEventWrapper}, and queries match the stored event name with {@link #name()}, so the
 * order and names of these constants are those of the event rows.
 */
public enum TreEvent {
    INGEST,
    TITLEUICREATE,
    TITLEUIUPDATE,
    NORMALIZED,
    SCHEDULE,
    TARGETED,
    PURGE
}
