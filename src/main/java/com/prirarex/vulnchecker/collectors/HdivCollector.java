package com.prirarex.vulnchecker.collectors;

import com.prirarex.vulnchecker.Utils;
import com.prirarex.vulnchecker.beans.VulnerabilityCheckConfiguration;

import java.util.Iterator;

import org.velriren.ee.commons.client.Dependency;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.client.Vulnerability;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementacio base de collector con filtros por fechas compartidos por sus subclases.
 */
public abstract class  HdivCollector implements Collector {

	protected static final Logger log = LoggerFactory.getLogger(HdivCollector.class);

	protected final VulnerabilityCheckConfiguration config;

	public HdivCollector(VulnerabilityCheckConfiguration config) {
		this.config = config;
	}

	/**
	 * True when appName is not one of the configured names. With no names configured nothing is
	 * removed. A null appName is removed whenever names are configured.
	 */
	private boolean mustBeRemovedByAppName(String appName){
		if (config.getApplicationNames() == null || config.getApplicationNames().length==0) {
			return false;
		}
		for (int i=0; i<config.getApplicationNames().length; i++){
			if (config.getApplicationNames()[i].equals(appName)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Aplica filtros sobre los eventos de acuerdo a las fechas y al nombre de aplicacion
	 */
	protected void filter(Vulnerabilities v) {
		log.debug("There are [{}] attacks and [{}] vulnerabilities before apply date filter", v.getAttacks().size(), v.getVulnerabilities().size());
		// Entries are removed through the iterator so the list can change while it is walked.
		// Attacks and vulnerabilities go if their date falls outside the build dates or they
		// belong to another application.
		for(Iterator<Vulnerabilities.Attack> iter = v.getAttacks().listIterator(); iter.hasNext(); ) {
			Vulnerabilities.Attack attack = iter.next();
			log.debug("check attack date [{}] between [{}] and [{}]",attack.getEventDate(), config.getBuildInit(),config.getBuildEnd());
			if(!Utils.dateBetween(attack.getEventDate(),config.getBuildInit(),config.getBuildEnd())
					|| mustBeRemovedByAppName(attack.getAppName())){
				log.info("Removing attack appName [{}] and eventDate [{}]",attack.getAppName(),attack.getEventDate());
				iter.remove();
			}
		}
		for(Iterator<Vulnerability> iter = v.getVulnerabilities().listIterator(); iter.hasNext(); ) {
			Vulnerability vul = iter.next();
			log.debug("check vulnerability date [{}] between [{}] and [{}]",vul.getEventDate(), config.getBuildInit(),config.getBuildEnd());
			if(!Utils.dateBetween(vul.getEventDate(),config.getBuildInit(),config.getBuildEnd())
					|| mustBeRemovedByAppName(vul.getAppName())){
				log.debug("Removing vulnerability appName [{}] and eventDate [{}]",vul.getAppName(),vul.getEventDate());
				iter.remove();
			}
		}

		// Dependencies have no date, so only the application name filter applies to them.
		for(Iterator<Dependency> iter = v.getDependencies().listIterator(); iter.hasNext(); ) {
			Dependency dep = iter.next();
			if(mustBeRemovedByAppName(dep.getAppName())){
				log.debug("Removing dependency appName [{}] ",dep.getAppName());
				iter.remove();
			}
		}
		// The dependency count is not logged here, only attacks and vulnerabilities.
		log.debug("There are [{}] attacks and [{}] vulnerabilities after apply date filter", v.getAttacks().size(), v.getVulnerabilities().size());
	}

}
