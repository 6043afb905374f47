// Stand-in for the platform's configuration bean (cms/ConfigurationService/local): settings read from configuration.properties.
package com.sysavio.neptune.configuration.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ejb.Stateless;

/**
 * A setting is the line "group/key=value" of configuration.properties on the classpath, read at
 * each call; a system property of the same name "group/key" takes precedence.
 */
@Stateless(name = "ConfigurationService")
public class ConfigurationService implements IConfigurationService {

    @Override
    public Map<String, Object> getProperties(String group) {
        Properties settings = new Properties();
        try (InputStream in = ConfigurationService.class.getClassLoader().getResourceAsStream("configuration.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        settings.putAll(System.getProperties());

        String prefix = group + "/";
        Map<String, Object> result = new HashMap<String, Object>();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                result.put(name.substring(prefix.length()), settings.getProperty(name));
            }
        }
        return result;
    }
}
