/*
 * Holds the shared part of a handler method: subclasses fill returnType and parameters and supply
 * getMethod, and this base serves the parameters, works out the return class and bases identity on
 * the reflected method.
 */
package org.velriren.ee.commons.discovery;

import java.lang.reflect.ParameterizedType;

import org.velriren.ee.commons.discovery.adapters.DiscoveryClasses;
import org.velriren.ee.commons.discovery.api.model.MethodParameter;
import org.velriren.ee.commons.discovery.entity.EntityMapper;
import org.velriren.ee.commons.discovery.resolve.TypeManagerRepository;

public abstract class AbstractHandlerMethod implements HandlerMethod {

	protected MethodParameter returnType;
	protected MethodParameter[] parameters;

	/**
	 * Return the method parameters for this handler method.
	 */
	@Override
	public MethodParameter[] getMethodParameters() {
		return this.parameters;
	}

	/**
	 * Return the method return type for this handler method.
	 */
	@Override
	public Class<?> getReturnClass() {
		Class<?> clazz = null;
		// When the declared return type is assignable to the Resource type from DiscoveryClasses,
		// the class comes from the first generic argument of the method's generic return type.
		if (DiscoveryClasses.INSTANCE.getResource().isAssignableFrom(this.returnType.getParameterType())) {
			// Description of getActualTypeArguments
			// Returns an array of Type objects representing the actual type
			// arguments to this type.
			try {
				clazz = (Class<?>) ((ParameterizedType) getMethod().getGenericReturnType()).getActualTypeArguments()[0];
			}
			catch (Exception e) {
				clazz = this.returnType.getParameterType();
			}
		}
		else {
			clazz = this.returnType.getParameterType();
		}
		
		if (EntityMapper.isSecureIdContainer(clazz)) {
			return clazz;
		}
		
		// Classes that are not secure-id containers are resolved by TypeManagerRepository, which
		// receives this handler rather than the class computed above.
		return TypeManagerRepository.instance.getReturnClass(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the method feeds the hash, which keeps it consistent with equals; equals also
		// requires the same runtime class.
		result = prime * result + getMethod().hashCode();

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AbstractHandlerMethod other = (AbstractHandlerMethod) obj;
		if (!getMethod().equals(other.getMethod())) {
			return false;
		}

		return true;
	}

}
