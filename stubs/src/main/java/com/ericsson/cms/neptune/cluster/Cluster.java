// Stand-in for the platform's cluster entry point: starts one embedded Hazelcast member per JVM, on first use.
package com.ericsson.cms.neptune.cluster;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.hazelcast.config.ClasspathXmlConfig;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

import java.net.InetSocketAddress;

public final class Cluster {
    private static IClusterService service;

    private Cluster() {
    }

    /**
     * @param configPath classpath resource of the Hazelcast configuration; read by the first
     *            call only
     */
    public static synchronized IClusterService getService(String configPath) {
        if (service == null) {
            Config config = new ClasspathXmlConfig(configPath);
            // Separate runs on one machine keep apart by group name (system property rules.cluster.group).
            config.getGroupConfig().setName(System.getProperty("rules.cluster.group", config.getGroupConfig().getName()));
            service = new HazelcastService(Hazelcast.newHazelcastInstance(config));
        }
        return service;
    }

    private static class HazelcastService implements IClusterService {
        private final HazelcastInstance instance;

        HazelcastService(HazelcastInstance instance) {
            this.instance = instance;
        }

        @Override
        public HazelcastInstance getInstance() {
            return instance;
        }

        @Override
        public Member getLocalMember() {
            return instance.getCluster().getLocalMember();
        }

        @Override
        public boolean isLocalMember(InetSocketAddress address) {
            return getLocalMember().getSocketAddress().equals(address);
        }
    }
}
