/*
 * Declares loading and saving of agent configuration, with remote and system settings saved
 * separately, plus timestamps for local, remote and overall updates; a loaded Config applies
 * itself.
 */
package org.velriren.ee.commons.agent.services;

import java.util.Date;
import java.util.Map;

public interface ConfigurationService {

    Config loadConfig() ;

    void saveConfig();

    void saveRemoteConfig(final Date lastRemoteUpdate, final Map<String, String> newRemoteConfiguration);

    void saveSystemConfig(final Map<String, String> newSystemConfiguration);

    Map<String, String> getConfig();

    Date getLastLocalUpdate();

    Date getLastRemoteUpdate();

    Date getLastUpdate();

    interface Config {
        void apply();
    }

}
