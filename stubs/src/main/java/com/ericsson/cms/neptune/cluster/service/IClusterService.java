// Stand-in for the platform's cluster service contract: the Hazelcast member of this JVM.
package com.ericsson.cms.neptune.cluster.service;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

import java.net.InetSocketAddress;

public interface IClusterService {

    HazelcastInstance getInstance();

    Member getLocalMember();

    /**
     * @return true when the address is this JVM's member
     */
    boolean isLocalMember(InetSocketAddress address);
}
