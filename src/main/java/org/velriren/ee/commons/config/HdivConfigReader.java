/*
 * Exchanges an application's configuration with a remote side: read returns properties as a
 * name-to-value map, and send pushes the local configuration as a string.
 */
package org.velriren.ee.commons.config;

import java.util.Date;
import java.util.Map;

/**
 * Reads an application's remote configuration and sends the local one.
 */
public interface HdivConfigReader {

    /**
     * @param since only changes after this date, or everything when null
     */
    Map<String, Object> read(String application, Date since);

    void send(String application, String localHdivConfig);
}
