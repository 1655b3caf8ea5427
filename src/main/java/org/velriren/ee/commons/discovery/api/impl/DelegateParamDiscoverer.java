/*
 * Chains parameter discoverers so that, for each of the three lookups, the first finder in list
 * order that produces a result decides. Later finders are not consulted once one has answered, so
 * list order sets priority.
 */
package org.velriren.ee.commons.discovery.api.impl;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.List;

import org.velriren.ee.commons.discovery.affordance.descriptor.parameter.ActionParameterType;
import org.velriren.ee.commons.discovery.api.ParamDiscoverer;
import org.velriren.ee.commons.discovery.api.model.HttpParameterInfo;
import org.velriren.ee.commons.discovery.api.model.HttpParameterType;
import org.velriren.ee.commons.discovery.api.model.MethodParameter;

public class DelegateParamDiscoverer implements ParamDiscoverer {
    private final List<ParamDiscoverer> finders;

    public DelegateParamDiscoverer(List<ParamDiscoverer> finders) {
        this.finders = finders;
    }

    @Override
    public List<ActionParameterType> getParameters(MethodParameter mparameter, HttpParameterType type) {
        for (ParamDiscoverer finder : finders) {
            List<ActionParameterType> parameter = finder.getParameters(mparameter, type);
            // Null and empty both mean no match here. A complete miss yields an empty list rather
            // than null, unlike the other two lookups.
            if (parameter != null && !parameter.isEmpty()) {
                return parameter;
            }
        }
        return Collections.emptyList();
    }

    @Override
    public HttpParameterInfo getParameterInfo(Annotation[] anns) {
        for (ParamDiscoverer finder : finders) {
            HttpParameterInfo parameter = finder.getParameterInfo(anns);
            if (parameter != null) {
                return parameter;
            }
        }
        // Null signals that no finder recognized the annotations.
        return null;
    }

    @Override
	public String getParameterName(HttpParameterType type, MethodParameter parameter) {
		for (ParamDiscoverer finder : finders) {
			String name = finder.getParameterName(type, parameter);
			if (name != null) {
				return name;
			}
		}
		// Null when no finder can name the parameter.
		return null;
	}

}
