/*
 * A writable part that accepts string data and may throw IOException.
 */
package org.velriren.ee.commons.analyzers;

import java.io.IOException;

public interface HttpPart {
	void write(String data) throws IOException;
}
