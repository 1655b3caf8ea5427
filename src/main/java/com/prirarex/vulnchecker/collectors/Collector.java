package com.prirarex.vulnchecker.collectors;

import java.io.PrintStream;

import org.velriren.ee.commons.client.Vulnerabilities;

/**
 * Source of an application's attacks, vulnerabilities and dependencies. ERROR is one shared
 * instance returned on unhandled failures.
 */
public interface Collector {

	/**
	 * Devuelve los ataques y vulnerabilidades de una aplicacion
	 * @param out salida donde se escriben los mensajes de progreso
	 */
	Vulnerabilities findAll(PrintStream out);

	/**
	 * Simmbolo del collector ERROR usado para errores de forma no controlada
	 */
	public static final Vulnerabilities ERROR = new Vulnerabilities();
}
