package com.sysavio.marvin.udt;

/**
 * The data types of metadata fields that actions and conditions work on.
 */
public enum DataTypes {
    STRING, LONG, FLOAT, BOOLEAN, DATE, TIME, TIMECODE, COMPLEX
}
