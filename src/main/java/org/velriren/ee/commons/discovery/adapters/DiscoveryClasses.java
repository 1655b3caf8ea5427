/*
 * Declares lookups for optional annotation and class types from JPA, Jackson, HATEOAS and the
 * Resource annotation, plus a flag for JPA presence.
 */
package org.velriren.ee.commons.discovery.adapters;

import java.lang.annotation.Annotation;

public interface DiscoveryClasses {

	/**
	 * INSTANCE is one shared SimpleDiscoveryClasses created when the interface initializes;
	 * AbstractHandlerMethod reads getResource from it.
	 */
	public static DiscoveryClasses INSTANCE = new SimpleDiscoveryClasses();

	public Class<? extends Annotation> getResource();

	public Class<? extends Annotation> getJsonCreator();

	public Class<? extends Annotation> getJsonIgnore();

	public Class<? extends Annotation> getJsonIgnoreProperties();

	public Class<? extends Annotation> getJsonProperty();

	public Class<?> getObjectNode();

	public Class<?> getHateoasResource();

	public boolean isJPA();

	public Class<? extends Annotation> getJPAId();

	public Class<? extends Annotation> getJPAEmbeddedId();

	public Class<? extends Annotation> getJPAEntity();

	public Class<? extends Annotation> getJPAIdClass();

}
