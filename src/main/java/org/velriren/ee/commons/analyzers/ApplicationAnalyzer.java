/*
 * Analyzer that receives onApplicationEvent callbacks pairing an Application with FOUND, FILTERED
 * or DESTROY.
 */
package org.velriren.ee.commons.analyzers;

import org.velriren.ee.commons.app.Application;

public interface ApplicationAnalyzer extends Analyzer {
	
	public static enum EventType {
		FOUND,FILTERED,DESTROY 
	}
	
	void onApplicationEvent(final EventType type, final Application app);

}
