// Stand-in for the platform's topic listener contract: receives the messages published on a cluster topic.
package com.ericsson.cms.neptune.cluster.service;

public interface ITopicMessageListener<T> {

    void onMessage(T message);
}
