// Stand-in for the platform's distributed topic: a Hazelcast topic of the cluster member.
package com.sysavio.watchpoint.pmm.util;

import com.ericsson.cms.neptune.cluster.Cluster;
import com.ericsson.cms.neptune.cluster.service.ITopicMessageListener;
import com.ericsson.neptune.clustermgmt.service.ClusterConstant;
import com.hazelcast.core.ITopic;

/**
 * Messages published here reach the listeners of every member, this one included.
 */
public class DistributedTopic<T> {
    private final String name;
    private ITopic<T> topic;

    public DistributedTopic(String name) {
        this.name = name;
    }

    /**
     * @return the name to register this topic under: the topic name
     */
    public String getServiceName() {
        return name;
    }

    /**
     * Joins the cluster topic; call before subscribe and publish.
     */
    public void start() {
        topic = Cluster.getService(ClusterConstant.CLUSTER_CONFIG_PATH).getInstance().getTopic(name);
    }

    public void subscribe(final ITopicMessageListener<T> listener) {
        topic.addMessageListener(message -> listener.onMessage(message.getMessageObject()));
    }

    public void publish(T message) {
        topic.publish(message);
    }
}
