/*
 * Discovers REST endpoints and works out which entity each URL path variable refers to. discover()
 * builds the summary through doBuildSummary, which stores it in app, and then calls scan(), which
 * subclasses override. Subclasses pass their handler patterns to scanProcessHandlerMappings, which
 * fills each HandlerSummary and records per-pattern entities in entityMappings. solveMappings then
 * fills unresolved variables from prefix patterns, and finalMappings merges the result back into
 * each summary. Scanning dereferences discoverer and actionDescriptorRepositoryBuilder, so
 * setDiscoverers must run first. doBuildSummary must also run before any step that reads app.
 */
package org.velriren.ee.commons.discovery.api.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.velriren.ee.commons.LoggingUtils;
import org.velriren.ee.commons.app.ServiceLocator;
import org.velriren.ee.commons.discovery.BeanPropertyUtils;
import org.velriren.ee.commons.discovery.HandlerMethod;
import org.velriren.ee.commons.discovery.HandlerPattern;
import org.velriren.ee.commons.discovery.affordance.descriptor.ActionDescriptorRepository;
import org.velriren.ee.commons.discovery.affordance.descriptor.ActionDescriptorRepositoryBuilder;
import org.velriren.ee.commons.discovery.affordance.descriptor.AnnotableActionInputParameter;
import org.velriren.ee.commons.discovery.affordance.descriptor.parameter.ActionParameterType;
import org.velriren.ee.commons.discovery.affordance.descriptor.parameter.MethodParameterType;
import org.velriren.ee.commons.discovery.api.EndpointConfig;
import org.velriren.ee.commons.discovery.api.EndpointDiscoverer;
import org.velriren.ee.commons.discovery.api.HTTPMethodDiscoverer;
import org.velriren.ee.commons.discovery.api.MappingDiscoverer;
import org.velriren.ee.commons.discovery.api.ParamDiscoverer;
import org.velriren.ee.commons.discovery.api.RequestEndpointDiscoverer;
import org.velriren.ee.commons.discovery.api.model.EndpointDiscovererSummary;
import org.velriren.ee.commons.discovery.api.model.EndpointDiscovererSummaryBuilder;
import org.velriren.ee.commons.discovery.api.model.EntityVarInfo;
import org.velriren.ee.commons.discovery.api.model.HandlerSummary;
import org.velriren.ee.commons.discovery.api.model.HttpParameterType;
import org.velriren.ee.commons.discovery.api.model.InternalActionInputParameter;
import org.velriren.ee.commons.discovery.api.model.MethodParameter;
import org.velriren.ee.commons.discovery.api.model.RequestBodyInfo;
import org.velriren.ee.commons.discovery.entity.Entity;
import org.velriren.ee.commons.discovery.entity.EntityMapper;
import org.velriren.ee.commons.discovery.entity.TrustAssertionInfo;
import org.velriren.ee.commons.discovery.resolve.TypeManagerRepository;
import org.velriren.ee.commons.web.AntPathMatcher;
import org.velriren.ee.commons.web.RequestMethod;
import org.velriren.services.ActionDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation for the RESTful endpoint discoverer
 */
public abstract class AbstractEndpointDiscoverer implements EndpointDiscoverer {

    private static final Logger logger = LoggerFactory.getLogger(AbstractEndpointDiscoverer.class);
    /**
     * Keyed by URL pattern; each inner map goes from variable name to Entity, where null means not
     * yet resolved and the NO_VAR key holds an entity for a pattern that does not end in a
     * variable. TreeMap order puts a prefix such as "/users" before "/users/{id}", so
     * solveMappings visits parent patterns before their children.
     */
    protected Map<String, Map<String, Entity>> entityMappings = new TreeMap<String, Map<String, Entity>>();
    protected EndpointDiscovererSummary app;
    protected ParamDiscoverer discoverer;
    protected HTTPMethodDiscoverer methodDiscoverer;

    protected EndpointConfig config;
    /**
     * Sentinel key inside entityMappings values. solveMappings compares keys to it with ==, which
     * matches because only this constant is ever put under that key.
     */
    protected static final String NO_VAR = "_No_VaR_";

    /**
     * Filled by scanProcessHandlerMappings, keyed by handler method; if a method appears under
     * several patterns, the last one scanned is kept.
     */
    protected final Map<Method, HandlerPattern> patterns = new HashMap<Method, HandlerPattern>();
    private ActionDescriptorRepositoryBuilder actionDescriptorRepositoryBuilder;

    /**
     * Creates the discoverer without an endpoint configurator
     */
    public AbstractEndpointDiscoverer() {
    }

    /**
     * Sets the endpoint configurator using a custom service locator
     * @param registry the registry
     */
    public AbstractEndpointDiscoverer(ServiceLocator registry) {
        // The registry may return null; setEndpointConfig then stores null and leaves the builder
        // flag untouched.
        setEndpointConfig(registry.getService(EndpointConfig.class));
    }

    /**
     * Sets the endpoint configurator
     * @param config the configurator
     */
    public void setEndpointConfig(EndpointConfig config) {
        this.config = config;
        if (config != null) {
            // The recursion flag is set through the builder class rather than an instance, so it
            // affects every ActionDescriptorRepositoryBuilder, not only this discoverer's builder.
            ActionDescriptorRepositoryBuilder.setRecurseSubEntities(config.isRecurseSubEntities());
        }
    }

    /**
     * Configures the main classes in charge of extracting information from the endpoints
     * @param mDiscoverer the mapping discoverer
     * @param discoverer the param discoverer
     * @param methodDiscoverer the HTTP method discoverer
     */
    public void setDiscoverers(MappingDiscoverer mDiscoverer,
                                ParamDiscoverer discoverer, HTTPMethodDiscoverer methodDiscoverer) {
        this.discoverer = discoverer;
        this.methodDiscoverer = methodDiscoverer;
        // The mapping discoverer is not kept in a field; only the builder holds it.
        actionDescriptorRepositoryBuilder = new ActionDescriptorRepositoryBuilder(mDiscoverer, discoverer, methodDiscoverer);
    }

    /**
     * Unforced extraction: path variables with neither an entity assertion nor an assertion
     * annotation are dropped unless they are boolean, so only annotated or boolean parameters come
     * back.
     */
    protected final Map<String, EntityVarInfo> extractVariables(String pattern, MethodParameter[] methodParameters) {
        return this.extractEntities(methodParameters, HttpParameterType.PATH_VARIABLE, false);
    }

    protected final <T extends Annotation> Map<String, EntityVarInfo> extractEntities(MethodParameter[] methodParameters,
                                                                             HttpParameterType type, boolean forced) {
        // LinkedHashMap keeps parameter declaration order; if two parameters share a name, the
        // later one replaces the earlier.
        Map<String,EntityVarInfo> params = new LinkedHashMap<String, EntityVarInfo>();
        for(MethodParameter param: methodParameters) {
            //skip parameters which dont have names
            String reqParam = discoverer.getParameterName(type, param);
            if(reqParam == null) {
                continue;
            }
            TrustAssertionInfo assertion = TrustAssertionInfo.get(param);

            if(assertion.isEntity()) {
                //mode 1 : customized assertion provided
                addParam(params, reqParam, param, assertion.toIdFor().toEntity());
                continue;
            }

            if(assertion.hasAnnotation()) {
                //mode 2 : no entity assertion provided, no entity should be resolved as an entity
                addParam(params, reqParam, param, Entity.NO_ENTITY);
                continue;
            }

            // Example: with forced false, an unannotated Long "id" is skipped and a boolean "flag"
            // is added with NO_ENTITY; with forced true, "id" is added with NO_ENTITY as well.
            if(!forced && !unsuitableTypeForID(param.getParameterType())) {
                //mode 3 : entity trust id mode based on the variable type
                continue;
            }
            // When forced (i.e.: for path parameters) add the parameter or any custom parameter that does
            // not map to a target entity var

            addParam(params, reqParam, param, Entity.NO_ENTITY);
        }
        return params;
    }

    /**
     * Wraps the parameter into an input descriptor under the HTTP name and replaces any earlier
     * entry with that name.
     */
    private static<T extends Annotation>  void addParam(Map<String, EntityVarInfo> params, String name, MethodParameter param, Entity entity) {
        MethodParameterType parameterType = new MethodParameterType(name, param);
        AnnotableActionInputParameter actionInputParameter = new AnnotableActionInputParameter(parameterType,
                null, name);
        EntityVarInfo info = new EntityVarInfo(actionInputParameter);
        info.setEntity(entity);
        params.put(name, info);
    }

    private static boolean unsuitableTypeForID(Class<?> parameterType) {
        // Covers both the boxed and the primitive boolean type.
        return parameterType.equals(Boolean.class) || parameterType.equals(boolean.class);
    }


    /**
     * Extract the entity or NO_ENTITY object from the class
     * @param paramClass the class to inspect
     * @param defaultValue the value to return as default value
     * @return the Extracted class
     */
    public static Entity getEntity(Class<?> paramClass, Entity defaultValue) {
        // A null class or one that is not a secure-id container yields defaultValue, which may
        // itself be null.
        if(paramClass!=null && EntityMapper.isSecureIdContainer(paramClass)) {
            return EntityMapper.getMappedEntity(paramClass).toEntity();
        }
        return defaultValue;
    }

    /**
     * Extract the entity with status id or NO_ENTITY object from the class
     * @param paramClass the class to inspect
     * @param defaultValue the value to return as default value
     * @return the Extracted class
     */
    public static Entity getEntityWithId(Class<?> paramClass, Entity defaultValue) {
        if(paramClass!=null && EntityMapper.isSecureIdentifiable(paramClass)) {
            return EntityMapper.getMappedEntity(paramClass).toEntity();
        }
        return defaultValue;
    }

    /**
     * Extract the underlying's class wrapped element
     *
     * @param paramClass the class to inspect
     * @return the Extracted class
     */
    public static Class<?> getTargetClass(Class<?> paramClass) {
        return TypeManagerRepository.instance.getTargetClass(paramClass);
    }

    /**
     * Extract the real returned instance from JAX-RS containers
     * or proxy for custom types
     * @param parameter the parameter
     * @return the type
     */
    public static Class<?> getParamClass(MethodParameter parameter) {
        // Secure-id container types are returned as declared instead of being unwrapped by the
        // type manager.
        if(EntityMapper.isSecureIdContainer(parameter.getParameterType())) {
            return parameter.getParameterType();
        }
        return TypeManagerRepository.instance.getParamClass(parameter);
    }

    @SuppressWarnings("unchecked")
    protected RequestBodyInfo extractBodyInfo(HandlerMethod method) {
        // The first parameter for which the param discoverer reports a BODY parameter wins, and
        // only its first ActionParameterType is used; the method returns null when no parameter
        // qualifies.
        for(MethodParameter parameter: method.getMethodParameters()) {
            List<ActionParameterType> hparameters =discoverer.getParameters(parameter, HttpParameterType.BODY);
            if(hparameters!=null && !hparameters.isEmpty()) {
                ActionParameterType aparameter  = hparameters.get(0);
                Class<?> parameterType = getParamClass(method.getMethodParameters()[parameter.getParameterIndex()]);
                // Records the body's index, the total parameter count, the resolved class and the
                // entity from validation info, falling back to NO_ENTITY.
                return new RequestBodyInfo(parameter.getParameterIndex(), method.getMethodParameters().length,
                        parameterType,
                        aparameter.getEntityValidationInfo() != null?aparameter.getEntityValidationInfo().getEntity():Entity.NO_ENTITY,
                        (ActionParameterType)aparameter);
            }
        }
        return null;
    }

    protected ActionDescriptorRepository extractActionDescriptors(HandlerMethod method) {
        // An array of nulls, one per parameter, serves as placeholder arguments for linkTo.
        Object[] param = new Object[method.getMethodParameters().length];
        return actionDescriptorRepositoryBuilder.linkTo(method.getBeanType(), method.getMethod(), param);
    }

    protected void finalMappings(){
        // Reads app, so doBuildSummary must have run.
        for(HandlerSummary summary: app.getSummaries()) {
            finalMappings(summary);
        }
    }

    public final void finalMappings(HandlerSummary handlerSummary){
        handlerSummary.setReturned();
        handlerSummary.setPathVariables(preparePathVariables(handlerSummary));
    }

    /**
     * Starts from the stored entities for the summary's pattern and overlays them on a forced
     * path-variable extraction. Example: for "/users/{id}" with stored {id: null, NO_VAR: User},
     * NO_VAR is dropped and id becomes NO_ENTITY. If the method has an "id" parameter, its info
     * gets that entity; otherwise a PATH_VARIABLE_NOT_DEFINED entry is added.
     */
    private Map<String, EntityVarInfo> preparePathVariables(HandlerSummary summary) {
        Map<String, Entity> pathVariables = new HashMap<String, Entity>();

        Map<String, Entity> entities = entityMappings.get(summary.getHandlerPattern().getPattern());
        if(entities!=null) {
            pathVariables.putAll(entities);
        }
        else if(!summary.getHandlerPattern().getVariableNames().isEmpty()) {
            // An error is logged only when the pattern has variables but nothing was recorded; a
            // pattern without variables and without a mapping is silent.
            logger.error("No path variable entities for pattern: {}", summary.getHandlerPattern().getPattern());
        }

        // NO_VAR describes the pattern itself, not a URL variable, so it must not show up as a
        // path variable.
        pathVariables.remove(NO_VAR);
        Map<String, EntityVarInfo> pathVariablesInfoMethod =
                extractEntities(summary.getHandlerPattern().getHandlerMethod().getMethodParameters(), HttpParameterType.PATH_VARIABLE, true);

        //copy information to Method definitions
        for(Map.Entry<String, Entity>entityInfo: pathVariables.entrySet()) {
            if(entityInfo.getValue()==null) {
                entityInfo.setValue(Entity.NO_ENTITY);
            }
            EntityVarInfo info = pathVariablesInfoMethod.get(entityInfo.getKey());
            if(info==null) {
                pathVariablesInfoMethod.put(entityInfo.getKey(), new EntityVarInfo(entityInfo.getKey(),
                        EntityVarInfo.PATH_VARIABLE_NOT_DEFINED,
                        entityInfo.getValue(),
                        HttpParameterType.PATH_VARIABLE));

            } else {
                info.setEntity(entityInfo.getValue());
            }
        }
        return pathVariablesInfoMethod;
    }

    /**
     * Resolves the path variables attempting to linkTo the source class
     * @param summary the summary
     */
    protected void resolveLastPathVariable(HandlerSummary summary) {
        // The last variable is resolved non-explicitly, so it can also come from a GET return type
        // or POST body; earlier variables are taken only from parameter annotations. With no
        // variables, NO_VAR is looked up, which for a GET stores the returned entity under NO_VAR.
        List<String> pathVariables = summary.getHandlerPattern().getVariableNames();
        if(!pathVariables.isEmpty()) {
            Map<String,Entity> entities = new HashMap<String, Entity>();
            entities.putAll(findEntityClass(summary, pathVariables.get(pathVariables.size() - 1), false));
            for(int i = 0; i< pathVariables.size() - 1; i++){
                entities.putAll(findEntityClass(summary, pathVariables.get(i), true));
            }
            addSingleControllerMapping(summary.getHandlerPattern().getPattern(), pathVariables, entities);
        } else {
             addSingleControllerMapping(summary.getHandlerPattern().getPattern(), pathVariables, findEntityClass(summary, NO_VAR, false));
        }
    }

    /**
     * Every variable gets an entry, null when unresolved. size is 1, or 2 when NO_VAR is present,
     * and an existing mapping is replaced only if entities reaches that size. Example: {id: E}
     * gives 1 >= 1 and replaces; {NO_VAR: X} gives 1 >= 2 and does not. A first registration for a
     * pattern is always stored.
     */
    protected void addSingleControllerMapping(String pattern, List<String> variables, Map<String, Entity> entities) {
        int size = 1;
        Map<String, Entity> variableMappings = new LinkedHashMap<String, Entity>();
        for (String variable : variables) {
            if (entities.containsKey(variable)) {
                variableMappings.put(variable, entities.get(variable));
            } else {
                variableMappings.put(variable, null);
            }
        }
        if (entities.containsKey(NO_VAR)) {
            variableMappings.put(NO_VAR, entities.get(NO_VAR));
            size++;
        }
        if (!entityMappings.containsKey(pattern) || entities.size() >= size) {
            entityMappings.put(pattern, variableMappings);
        }
    }

    /**
     * Only the first action descriptor from linkTo with null arguments is used. If there is none,
     * or any exception occurs, an empty map is returned.
     */
    protected Map<String, Entity> findEntityClass(HandlerSummary summary,  String pathVariableName, boolean explicit) {
        String pattern = summary.getHandlerPattern().getPattern();
        Class<?> type = summary.getHandlerPattern().getHandlerMethod().getBeanType();
        Method m = summary.getHandlerPattern().getMethod();
        Class<?>[] types = m.getParameterTypes();
        try {
            ActionDescriptorRepository affordance = actionDescriptorRepositoryBuilder.linkTo(type, m, new Object[types.length]);
            Iterator iterator = affordance.iterator();
            if(iterator.hasNext()) {
                ActionDescriptor<InternalActionInputParameter> actionDescriptor = (ActionDescriptor) iterator.next();
                //need to find the entity associated to the variable with the same name
                Map<String, EntityVarInfo> entities = extractVariables(pattern, summary.getHandlerPattern().getHandlerMethod().getMethodParameters());
                Map<String, Entity> entityMapped = new HashMap<String, Entity>();
				for (Map.Entry<String, EntityVarInfo> parameterEntity : entities.entrySet()) {
					// Entities found on parameters with the same name are added as mandatory, so
					// they are stored under the variable name and take precedence over the
					// inferred ones below.
					if (parameterEntity.getKey().equals(pathVariableName)) {
						addEntity(entityMapped, pattern, pathVariableName, parameterEntity.getValue().getEntity(), true);
					}
				}
                if(!explicit) {
                    if(actionDescriptor.getHttpMethod().equals(RequestMethod.GET.toString())) {
                        InternalActionInputParameter param = (InternalActionInputParameter) actionDescriptor.getActionInputParameter(pathVariableName);
                        Entity entity = getEntityWithId(summary.getHandlerPattern().getHandlerMethod().getReturnClass(), null);
                        if(entity !=null && param != null) {
                            //has an secure Id mapping
                            EntityMapper.EntityInfo info = EntityMapper.getEntityInfo(entity.id.getTypeAsClass());
                            Class<?> paramType = BeanPropertyUtils.primitiveToWrapper(param.getParameterType());
                            // Example: the return entity has a Long id but the path variable is
                            // declared int; the wrapper is Integer, which differs from Long, so
                            // the entity is dropped.
                            if(info.getIdType() != null && !info.getIdType().equals(paramType)) {
                                entity = null;
                            }
                        }
                        // Not mandatory: stored under the variable name only if the pattern ends
                        // with "}" or "}/", otherwise under NO_VAR.
                        addEntity(entityMapped, pattern, pathVariableName, entity, false);
                    }

                    if(actionDescriptor.getHttpMethod().equals(RequestMethod.POST.toString()) && actionDescriptor.getRequestBody()!=null) {
                        addEntity(entityMapped, pattern, pathVariableName, getEntityWithId(((InternalActionInputParameter) actionDescriptor.getRequestBody()).getParameterType(), null), false);
                    }
                }
                return entityMapped;
            }
        } catch (Exception e) {
            // The exception itself is not logged, only the pattern.
            logger.error("Error solving pattern: {}", pattern);
        }

        return Collections.emptyMap();
    }

    /**
     * Add the entity mapping object to the entities
     * @param entities the entity list
     * @param pattern the current pattern (requested)
     * @param name the parameter name
     * @param entity the entity to map
     * @param mandatory if the entity is mandatory
     */
    protected final void addEntity(Map<String, Entity> entities, String pattern, String name, Entity entity, boolean mandatory) {
        // A null entity is ignored, and the first entity stored under a key is kept. Example: for
        // pattern "/users", a non-mandatory User is stored under NO_VAR, while for "/users/{id}"
        // it is stored under "id".
        if (entity != null) {
            if (mandatory || pattern.endsWith("}/") || pattern.endsWith("}")) {
                if (!entities.containsKey(name)) {
                    entities.put(name, entity);
                }
            } else if (!entities.containsKey(NO_VAR)) {
                entities.put(NO_VAR, entity);
            }
        }
    }

    /**
     * Only patterns holding at least one real variable are visited, and only null entries are
     * filled. Example for "/users/{id}/orders": shortenedPattern is "/users". The lookup tries
     * "/users"[NO_VAR], then "/users/{id}"[id], then "/users/{id}/"[id], then the pattern up to
     * the next variable, and finally falls back to NO_ENTITY.
     */
    public final void solveMappings() {
        for(Map.Entry<String, Map<String, Entity>> mapping: entityMappings.entrySet()) {
            Map<String, Entity> pathEntities = mapping.getValue();
            if(pathEntities.size()>1 || (!pathEntities.containsKey(NO_VAR) && !pathEntities.isEmpty()) ) {
                for(Map.Entry<String, Entity> mapping2: pathEntities.entrySet()) {
                    //just solve variables
                    if(!validPattern(pathEntities) || mapping2.getKey() == NO_VAR || mapping2.getValue()!=null ) {
                        continue;
                    }

                    String variable = "{" + mapping2.getKey() + "}";
                    // Cuts off the slash before "{var}" and everything after it.
                    String shortenedPattern = mapping.getKey().substring(0, mapping.getKey().indexOf(variable) - 1 );
                    Entity entity = null;
                    if((entity = findEntity(shortenedPattern, NO_VAR))!=null) {
                        mapping2.setValue(entity);
                        continue;
                    }
                    if((entity = findEntity(shortenedPattern + "/" + variable, mapping2.getKey()))!=null) {
                        mapping2.setValue(entity);
                        continue;
                    }
                    if((entity = findEntity(shortenedPattern + "/" + variable + "/", mapping2.getKey()))!=null) {
                        mapping2.setValue(entity);
                        continue;
                    }
                    //check recursive variable mapping
                    int nextVar = mapping.getKey().indexOf('{', (shortenedPattern + "/" + variable + "/").length());
                    if(nextVar!=-1) {
                        String path = mapping.getKey().substring(0, nextVar -1);
                        if(entityMappings.containsKey(path)) {
                            mapping2.setValue(entityMappings.get(path)
                                    .get(mapping2.getKey()));
                        }
                    }

                    if(mapping2.getValue()==null) {
                        mapping2.setValue(Entity.NO_ENTITY);
                    }
                }
            }
        }
    }

    /**
     * Returns null both when the pattern or variable is missing and when it is mapped to null.
     */
    private Entity findEntity(String pattern, String varName) {
         if(entityMappings.containsKey(pattern) && entityMappings.get(pattern).containsKey(varName)) {
             return entityMappings.get(pattern).get(varName);
         }
        return null;
    }

    /**
     * Executes pending infomation of the mappings
     */
    protected final void finalSetup() {
        this.app.finalSetup();
    }

    private boolean validPattern(Map<String, Entity> value) {
        return value.size() > 1 || !value.containsKey(NO_VAR) && !value.isEmpty();
    }

    @Override
    public RequestEndpointDiscoverer discover(EndpointDiscovererSummaryBuilder builder) {
        logger.debug("Starting discovery...");
        // scan gets the summary that doBuildSummary has just stored in app.
        RequestEndpointDiscoverer discoverer =  this.scan(doBuildSummary(builder));
        logger.debug("Discovery finished.");
        return discoverer;
    }

    protected RequestEndpointDiscoverer scan(EndpointDiscovererSummary app) {
        // The base version discovers nothing; subclasses return the real discoverer.
        return null;
    }

    public EndpointDiscovererSummary doBuildSummary(EndpointDiscovererSummaryBuilder builder) {
        // The builder receives this discoverer, and the built summary is kept in app for later
        // steps.
        app = builder.build(this);
        return app;
    }

    /**
     * For each pattern, path variables are first set by forced extraction and replaced later by
     * finalMappings. Body info and descriptors are added next, and resolveLastPathVariable records
     * entityMappings, which solveMappings and finalMappings read afterwards.
     */
    protected void scanProcessHandlerMappings(List<HandlerPattern> details) {
        logger.debug("Scanning handler mappings:{}", Integer.valueOf(details.size()));
        for(HandlerPattern pattern: details) {
            patterns.put(pattern.getMethod(), pattern);
            HandlerSummary summary = app.getSummary(pattern);
            summary.setPathVariables(extractEntities(pattern.getHandlerMethod().getMethodParameters(), HttpParameterType.PATH_VARIABLE, true));
            summary.setBodyInfo(extractBodyInfo(pattern.getHandlerMethod()));
            summary.setActionDescriptors(extractActionDescriptors(pattern.getHandlerMethod()));
            summary.setReturned();
            resolveLastPathVariable(summary);
        }
        logger.debug("Handler mappings finished");
    }



    protected Map<String, String> extractUriTemplateVariables(HandlerPattern pattern, String path) {

        String finalPath=path;
        // Example: pattern "/a/{id}/" and path "/a/5" become "/a/5/", so the trailing slash does
        // not stop the match.
        if(pattern.getPattern().endsWith("/") && !finalPath.endsWith("/")){
            finalPath = finalPath + "/";
        }

        return new AntPathMatcher().extractUriTemplateVariables(pattern.getPattern(), finalPath);
    }

    protected void error(String message, Throwable e) {
        logger.error(message, e);
    }

    protected org.velriren.ee.commons.agent.services.Logger getLogger() {
        // Adapts this class's SLF4J logger to the agent's Logger type.
        return LoggingUtils.toLogger(logger);
    }


}
