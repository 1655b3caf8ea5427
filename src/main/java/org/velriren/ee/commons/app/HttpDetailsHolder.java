/*
 * Receives a list of HttpInfo entries through setHttpDetails.
 */
package org.velriren.ee.commons.app;

import java.util.List;

import org.velriren.ee.commons.analyzers.http.HttpInfo;

public interface HttpDetailsHolder {

	void setHttpDetails(List<HttpInfo> details);

}
