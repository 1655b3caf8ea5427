package org.velriren.ee.commons.analyzers;

import java.util.Map;

import org.velriren.ee.commons.threat.VulnerabilityType;

public interface Analyzer {
	
	String CMD_RESET = "RESET";
	
	String DELAYED_EXECUTION_CALLBACK = "HDIV_DELAYED_EXECUTION_CALLBACK";

	/**
	 * Analyzers indexes analyzers by this id. If two share an id, getAnalyzer returns the one
	 * registered later.
	 */
	VulnerabilityType getId();
	
	ProtectionType canBlock();
	
	boolean canDetect();
	
	AnalyzerStatus getStatus();
	
	/**
	 * Perform a command with context params
	 * 
	 * @param cmd
	 * @param params
	 */
	void command(String cmd, Map<String, String> params);
	

}
