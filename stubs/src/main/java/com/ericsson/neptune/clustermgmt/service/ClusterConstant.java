// Stand-in for the platform's cluster constants.
package com.ericsson.neptune.clustermgmt.service;

public final class ClusterConstant {

    /** Classpath resource of the cluster (Hazelcast) configuration. */
    public static final String CLUSTER_CONFIG_PATH = "META-INF/cluster-hazelcast.xml";

    private ClusterConstant() {
    }
}
