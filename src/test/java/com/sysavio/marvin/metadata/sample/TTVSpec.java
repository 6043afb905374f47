package com.sysavio.marvin.metadata.sample;

/** The class of the sample schema's TTVSpecComplexType. */
public class TTVSpec {
}
