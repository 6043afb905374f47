package com.sysavio.marvin.metadata.sample;

/** The class of the sample schema's PackageComplexType. */
public class Package {
}
