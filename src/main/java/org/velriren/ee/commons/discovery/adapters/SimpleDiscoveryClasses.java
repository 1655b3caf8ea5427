/*
 * Resolves each optional type by name once, when an instance is constructed, and its getters only
 * return the stored results, so later calls do no lookups. Annotation types go through
 * AnnotationUtils.getAnnotationClassByName, plain classes through ClassUtils.forNameWithDefault,
 * and JPA presence through ClassUtils.isPresent.
 */
package org.velriren.ee.commons.discovery.adapters;

import java.lang.annotation.Annotation;

import org.velriren.ee.commons.ClassUtils;
import org.velriren.ee.commons.OptionalFeature;
import org.velriren.ee.commons.Packages;
import org.velriren.ee.commons.annotation.AnnotationUtils;

public class SimpleDiscoveryClasses implements DiscoveryClasses {

	/**
	 * Presence is judged from javax.persistence.Entity alone; isJPA returns this flag and does not
	 * consult the separately resolved JPA annotation fields below.
	 */
	private final boolean IS_JPA_PRESENT = ClassUtils.isPresent("javax.persistence.Entity");

	/**
	 * OptionalFeature.class is passed as the default argument of forNameWithDefault here and for
	 * OBJECT_NODE, so getHateoasResource and getObjectNode can return it instead of the named
	 * class.
	 */
	private final Class<?> HATEOAS_RESOURCE = ClassUtils.forNameWithDefault(
	        Packages.ORG_SPRINGFRAMEWORK.dotFormat(".hateoas.Resource"), OptionalFeature.class);

	private final Class<? extends Annotation> JPA_ID = AnnotationUtils.getAnnotationClassByName("javax.persistence.Id");
	private final Class<? extends Annotation> JPA_EMBEDDED_ID = AnnotationUtils
	        .getAnnotationClassByName("javax.persistence.EmbeddedId");
	private final Class<? extends Annotation> JPA_ENTITY = AnnotationUtils
	        .getAnnotationClassByName("javax.persistence.Entity");
	private final Class<? extends Annotation> JPA_ID_CLASS = AnnotationUtils
	        .getAnnotationClassByName("javax.persistence.IdClass");

	/**
	 * Jackson names are built by passing a suffix such as .annotation.JsonIgnore to
	 * Packages.COM_JACKSON.dotFormat.
	 */
	private final Class<? extends Annotation> JSON_IGNORE = AnnotationUtils
	        .getAnnotationClassByName(Packages.COM_JACKSON.dotFormat(".annotation.JsonIgnore"));
	private final Class<? extends Annotation> JSON_CREATOR = AnnotationUtils
	        .getAnnotationClassByName(Packages.COM_JACKSON.dotFormat(".annotation.JsonCreator"));
	private final Class<? extends Annotation> JSON_IGNORE_PROPERTIES = AnnotationUtils
	        .getAnnotationClassByName(Packages.COM_JACKSON.dotFormat(".annotation.JsonIgnoreProperties"));
	private final Class<? extends Annotation> JSON_PROPERTY = AnnotationUtils
	        .getAnnotationClassByName(Packages.COM_JACKSON.dotFormat(".annotation.JsonProperty"));

	private final Class<?> OBJECT_NODE = ClassUtils.forNameWithDefault(
	        Packages.COM_JACKSON.dotFormat(".databind.node.ObjectNode"), OptionalFeature.class);

	/**
	 * Resolved from javax.annotation.Resource; AbstractHandlerMethod.getReturnClass tests handler
	 * return types against this value through DiscoveryClasses.INSTANCE.
	 */
	private final Class<? extends Annotation> RESOURCE = AnnotationUtils.getAnnotationClassByName("javax.annotation.Resource");

	@Override
	public Class<? extends Annotation> getResource() {
		return RESOURCE;
	}

	@Override
	public Class<? extends Annotation> getJsonCreator() {
		return JSON_CREATOR;
	}

	@Override
	public Class<? extends Annotation> getJsonIgnore() {
		return JSON_IGNORE;
	}

	@Override
	public Class<? extends Annotation> getJsonIgnoreProperties() {
		return JSON_IGNORE_PROPERTIES;
	}

	@Override
	public Class<? extends Annotation> getJsonProperty() {
		return JSON_PROPERTY;
	}

	@Override
	public Class<?> getObjectNode() {
		return OBJECT_NODE;
	}

	@Override
	public Class<?> getHateoasResource() {
		return HATEOAS_RESOURCE;
	}

	@Override
	public Class<? extends Annotation> getJPAId() {
		return JPA_ID;
	}

	@Override
	public Class<? extends Annotation> getJPAEmbeddedId() {
		return JPA_EMBEDDED_ID;
	}

	@Override
	public Class<? extends Annotation> getJPAEntity() {
		return JPA_ENTITY;
	}

	@Override
	public Class<? extends Annotation> getJPAIdClass() {
		return JPA_ID_CLASS;
	}

	@Override
	public boolean isJPA() {
		return IS_JPA_PRESENT;
	}

}
