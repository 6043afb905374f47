// Stand-in for the platform's configuration contract: settings by group.
package com.sysavio.neptune.configuration.service;

import java.util.Map;

import javax.ejb.Local;

@Local
public interface IConfigurationService {

    /**
     * @return the settings of the group, by key (String values); empty for an unknown group
     */
    Map<String, Object> getProperties(String group);
}
