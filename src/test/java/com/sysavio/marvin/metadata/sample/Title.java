package com.sysavio.marvin.metadata.sample;

/** The class of the sample schema's TitleComplexType. */
public class Title {
}
