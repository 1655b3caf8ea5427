/*
 * Declares reading properties by EnvProperty or by raw string key, setting them, listing keys,
 * storing changes and giving the config directory.
 */
package org.velriren.ee.commons.installer;

import java.util.List;
import java.util.Set;

public interface EnvPropertiesManager {

    public String getProperty(EnvProperty key);

    public String getProperty(String key);

    public List<String> getProperties(EnvProperty... keys);

    public void setProperty(EnvProperty key, String value);

    public Set<String> getEnvPropsKeys();

    public void storeChanges() throws Exception;

    public String getConfigDir();

    public void setProperty(String key, String value);
}
