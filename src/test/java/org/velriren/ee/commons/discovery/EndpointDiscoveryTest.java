/*
 * Builds a small Spring-annotated application and the adapters a host would supply, runs endpoint
 * discovery over it, and checks the dashboard model and request matching. SpringMappings joins
 * class and method paths, SpringMethods reads HTTP methods, SpringParams turns path, query and
 * body annotations into parameter info, and SpringEndpoints scans the controllers and returns a
 * matcher. These adapters are wired through DiscovererRepository and
 * EndpointDiscovererSummaryBuilderImpl. The test then checks the entity and protection of each
 * variable, body field warnings, lookups through ApplicationHandlerImpl, and the devtool API
 * dashboard once a discoverer service is registered.
 */
package org.velriren.ee.commons.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.Entity;
import javax.persistence.Id;

import org.junit.jupiter.api.Test;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.velriren.ee.commons.agent.services.ApplicationDiscoverer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.Transaction;
import org.velriren.ee.commons.app.TransactionManager;
import org.velriren.ee.devtool.DevToolImpl;
import org.velriren.ee.commons.analyzers.HttpRequestAdapter;
import org.velriren.ee.commons.annotation.AnnotatedElementUtils;
import org.velriren.ee.commons.discovery.affordance.descriptor.parameter.ActionParameterType;
import org.velriren.ee.commons.discovery.affordance.descriptor.parameter.MethodParameterType;
import org.velriren.ee.commons.discovery.api.EndpointConfig;
import org.velriren.ee.commons.discovery.api.MappingDiscoverer;
import org.velriren.ee.commons.discovery.api.ParamDiscoverer;
import org.velriren.ee.commons.discovery.api.RequestEndpointDiscoverer;
import org.velriren.ee.commons.discovery.api.impl.AbstractEndpointDiscoverer;
import org.velriren.ee.commons.discovery.api.impl.AbstractHTTPMethodDiscoverer;
import org.velriren.ee.commons.discovery.api.impl.AbstractParamDiscoverer;
import org.velriren.ee.commons.discovery.api.impl.ApplicationHandlerImpl;
import org.velriren.ee.commons.discovery.api.impl.ClassLoaderInfo;
import org.velriren.ee.commons.discovery.api.impl.DelegateParamDiscoverer;
import org.velriren.ee.commons.discovery.api.impl.EndpointDiscovererSummaryBuilderImpl;
import org.velriren.ee.commons.discovery.api.model.EndpointDiscovererSummary;
import org.velriren.ee.commons.discovery.api.model.EndpointInfo;
import org.velriren.ee.commons.discovery.api.model.EntityVarInfo;
import org.velriren.ee.commons.discovery.api.model.HandlerSummary;
import org.velriren.ee.commons.discovery.api.model.HttpParameterInfo;
import org.velriren.ee.commons.discovery.api.model.HttpParameterType;
import org.velriren.ee.commons.discovery.api.model.MethodParameter;
import org.velriren.ee.commons.discovery.dashboard.model.DashboardInfo;
import org.velriren.ee.commons.discovery.dashboard.model.DashboardInfo.MappingInfo;
import org.velriren.ee.commons.discovery.dashboard.model.VarLocationInfo;
import org.velriren.ee.commons.web.AntPathMatcher;
import org.velriren.ee.commons.web.RequestMethod;
import org.velriren.services.SecureIdentifiable;
import org.velriren.services.TrustAssertion;

/**
 * Job 26: endpoints of a small Spring-annotated app discovered and requests mapped to them. The
 * framework adapters are the caller's, so the test holds them.
 */
class EndpointDiscoveryTest {

    // ---- the example app ----

    public static class Account implements SecureIdentifiable<Long> {
        /**
         * The id value is never used; the type and its SecureIdentifiable interface are what
         * discovery looks at.
         */
        public Long getId() { return 1L; }
    }

    public static class Address {
        public String getCity() { return ""; }
    }

    /**
     * User has a plain field, a Long next to a nested Account, a nested non-entity Address and a
     * string list, one for each body-field case checked below.
     */
    public static class User implements SecureIdentifiable<Long> {
        public Long getId() { return 1L; }
        public String getName() { return ""; }
        public Long getAccountId() { return 1L; }
        public Account getAccount() { return null; }
        public Address getAddress() { return null; }
        public List<String> getTags() { return null; }
    }

    public static class Order implements SecureIdentifiable<Long> {
        public Long getId() { return 1L; }
    }

    @Entity
    public static class Product {
        @Id
        Long id;
        public Long getId() { return id; }
    }

    @RequestMapping("/users")
    public static class UserController {
        /**
         * The path variable name comes from the Java parameter here, while delete names it in the
         * annotation; both come out as id.
         */
        @GetMapping("/{id}")
        public User get(@PathVariable Long id) { return null; }

        @DeleteMapping("/{id}")
        public void delete(@PathVariable("id") Long id) { }

        @GetMapping("/{id}/orders/{orderId}")
        public Order order(@PathVariable Long id, @PathVariable Long orderId) { return null; }

        /**
         * Three query parameters: a String, a boolean, and a Long declared through TrustAssertion
         * as an id for User.
         */
        @GetMapping
        public List<User> find(@RequestParam String name, @RequestParam boolean active,
                @RequestParam @TrustAssertion(idFor = User.class) Long owner) { return null; }

        /**
         * The User body type is flattened into its fields by discovery.
         */
        @PostMapping
        public User create(@RequestBody User user) { return user; }
    }

    @RequestMapping("/products")
    public static class ProductController {
        @GetMapping("/{pid}")
        public Product get(@PathVariable Long pid) { return null; }
    }

    // ---- the framework adapters a host would hand in ----

    static RequestMapping requestMapping(java.lang.reflect.AnnotatedElement element) {
        // findMergedAnnotation also finds RequestMapping through the composed GetMapping,
        // PostMapping and DeleteMapping annotations, so one lookup serves every handler.
        return AnnotatedElementUtils.findMergedAnnotation(element, RequestMapping.class);
    }

    static class SpringMappings implements MappingDiscoverer {
        public String getMapping(Class<?> controller) {
            RequestMapping mapping = requestMapping(controller);
            // Only the first path is used, and an empty string stands for none, so a bare
            // @GetMapping adds nothing to the class path.
            return mapping != null && mapping.value().length > 0 ? mapping.value()[0] : "";
        }

        public String getMapping(Method method) {
            RequestMapping mapping = requestMapping(method);
            return mapping != null && mapping.value().length > 0 ? mapping.value()[0] : "";
        }

        public String getMapping(Class<?> controller, Method method) {
            // The class path comes first, then the method path, for example /users +
            // /{id}/orders/{orderId}.
            return getMapping(controller) + getMapping(method);
        }
    }

    static class SpringMethods extends AbstractHTTPMethodDiscoverer {
        protected List<RequestMethod> doGetMethods(Method m) {
            List<RequestMethod> methods = new ArrayList<RequestMethod>();
            // Spring's RequestMethod values are converted by name into the agent's own enum.
            for (org.springframework.web.bind.annotation.RequestMethod method : requestMapping(m).method()) {
                methods.add(RequestMethod.valueOf(method.name()));
            }
            return methods;
        }
    }

    static class SpringParams extends AbstractParamDiscoverer {
        /**
         * Takes the first recognised annotation. A path variable or request parameter uses its
         * annotation name, or the given Java name when that is empty, and a body is always named
         * body. Returns null when no annotation matches.
         */
        static HttpParameterImpl info(Annotation[] annotations, String name, Class<?> type) {
            for (Annotation a : annotations) {
                if (a instanceof PathVariable) {
                    PathVariable p = (PathVariable) a;
                    return new HttpParameterImpl(HttpParameterType.PATH_VARIABLE, p.value().isEmpty() ? name : p.value(), p.required(), type);
                }
                if (a instanceof RequestParam) {
                    RequestParam p = (RequestParam) a;
                    return new HttpParameterImpl(HttpParameterType.PARAM, p.value().isEmpty() ? name : p.value(), p.required(), type);
                }
                if (a instanceof RequestBody) {
                    return new HttpParameterImpl(HttpParameterType.BODY, "body", ((RequestBody) a).required(), type);
                }
            }
            return null;
        }

        public HttpParameterInfo getParameterInfo(Annotation[] annotations) {
            // Annotations alone carry no Java name or type, so both are passed as null.
            return info(annotations, null, null);
        }

        public List<ActionParameterType> getParameters(MethodParameter p, HttpParameterType type) {
            HttpParameterImpl info = info(p.getParameterAnnotations(), p.getParameterName(), p.getParameterType());
            // Returns a MethodParameterType only when the parameter is of the requested kind, so a
            // path variable is never also listed as a query parameter.
            return info != null && info.getType() == type ? Collections.<ActionParameterType>singletonList(new MethodParameterType(info, p))
                    : Collections.<ActionParameterType>emptyList();
        }

        public String getParameterName(HttpParameterType type, MethodParameter p) {
            HttpParameterImpl info = info(p.getParameterAnnotations(), p.getParameterName(), p.getParameterType());
            return info != null && info.getType() == type ? info.getName() : null;
        }
    }

    static class SpringEndpoints extends AbstractEndpointDiscoverer {
        final MappingDiscoverer mappings;
        final Class<?>[] controllers;

        SpringEndpoints(MappingDiscoverer mappings, Class<?>... controllers) {
            this.mappings = mappings;
            this.controllers = controllers;
        }

        /**
         * Collects a HandlerPattern for every declared method carrying a mapping, then runs the
         * base class's four processing steps on that list in a fixed order before building the
         * matcher.
         */
        @Override
        protected RequestEndpointDiscoverer scan(EndpointDiscovererSummary app) {
            final List<HandlerPattern> found = new ArrayList<HandlerPattern>();
            for (Class<?> controller : controllers) {
                for (Method m : controller.getDeclaredMethods()) {
                    if (requestMapping(m) != null) {
                        found.add(new HandlerPattern(new CustomHandlerMethod(controller, m), mappings.getMapping(controller, m), this));
                    }
                }
            }
            scanProcessHandlerMappings(found);
            solveMappings();
            finalMappings();
            finalSetup();
            final AntPathMatcher matcher = new AntPathMatcher();
            // The returned discoverer takes the first pattern whose Ant-style path matches and
            // whose HTTP methods include the request's, and extracts its path variables; when
            // nothing matches it returns null.
            return (request, path) -> {
                for (HandlerPattern hp : found) {
                    if (matcher.match(hp.getPattern(), path)
                            && methodDiscoverer.getMethods(hp.getMethod()).contains(RequestMethod.valueOf(((HttpRequest) request).getMethod()))) {
                        return new EndpointInfo(hp, extractUriTemplateVariables(hp, path));
                    }
                }
                return null;
            };
        }
    }

    // ---- the job ----

    @Test
    void discoversEndpointsAndMapsRequests() {
        // The same mappings and methods instances are shared by the repository, the endpoint
        // scanner and the builder.
        SpringMappings mappings = new SpringMappings();
        SpringMethods methods = new SpringMethods();
        // Parameters go through a delegate whose only member is the Spring adapter.
        DiscovererRepository repo = DiscovererRepository.newInstance(mappings,
                new DelegateParamDiscoverer(Arrays.<ParamDiscoverer>asList(new SpringParams())), methods);
        SpringEndpoints endpoints = new SpringEndpoints(mappings, UserController.class, ProductController.class);
        // as a host's ServiceLocator would: the default config recurses into sub-entities
        endpoints.setEndpointConfig(EndpointConfig.EMPTY);
        repo.setEndpoint(endpoints);
        EndpointDiscovererSummaryBuilderImpl builder = new EndpointDiscovererSummaryBuilderImpl(endpoints, methods);

        // prepareData runs on the discovered model before any of the lookups below.
        DashboardInfo info = builder.discoverAll();
        info.prepareData();

        // Each var check reads entity/protection. The id path variable counts as a User id on
        // every /users handler, delete included, and orderId counts as an Order.
        assertEquals("User/entity", var(mapping(info, "/users/{id}", "GET").getEntities(), "id"));
        assertEquals("User", mapping(info, "/users/{id}", "GET").getReturnType().getEntity().toString());
        assertEquals("User/entity", var(mapping(info, "/users/{id}", "DELETE").getEntities(), "id"));
        MappingInfo order = mapping(info, "/users/{id}/orders/{orderId}", "GET");
        assertEquals("User/entity", var(order.getEntities(), "id"));
        assertEquals("Order/entity", var(order.getEntities(), "orderId"));
        assertEquals("Product/entity", var(mapping(info, "/products/{pid}", "GET").getEntities(), "pid"));

        // The String is NoEntity with blacklist, the boolean is NoEntity with whitelist, and the
        // TrustAssertion parameter is a User entity.
        List<EntityVarInfo> params = mapping(info, "/users", "GET").getParameters();
        assertEquals("NoEntity/blacklist", var(params, "name"));
        assertEquals("NoEntity/whitelist", var(params, "active"));
        assertEquals("User/entity", var(params, "owner"));

        MappingInfo create = mapping(info, "/users", "POST");
        assertEquals("User", create.getBody().getEntity().toString());
        List<EntityVarInfo> fields = create.getBodyDetailEntities();
        // Body fields come back in name order, and the nested Address appears as its property
        // address.city rather than as one field.
        assertEquals(Arrays.asList("account", "accountId", "address.city", "id", "name", "tags"), names(fields));
        assertEquals("Account/entity", var(fields, "account"));
        // accountId gets a warning starting with "Id nested User", and tags, a list of strings,
        // gets the warning about collections holding entities.
        assertTrue(warning(fields, "accountId").startsWith("Id nested User"));
        assertTrue(warning(fields, "tags").contains("Collection should store entities"));

        List<String> entities = new ArrayList<String>();
        // The model is also read by key: entities and warnings are fetched by name and cast to
        // their list types.
        for (DashboardInfo.EntityInfo entity : (List<DashboardInfo.EntityInfo>) info.get("entities")) {
            entities.add(entity.getClassName());
        }
        assertTrue(entities.containsAll(Arrays.asList("Account", "Order", "Product", "User")), entities.toString());
        List<String> warned = new ArrayList<String>();
        for (VarLocationInfo warning : (List<VarLocationInfo>) info.get("warnings")) {
            warned.add(warning.getName());
        }
        assertTrue(warned.containsAll(Arrays.asList("accountId", "tags")), warned.toString());

        // The handler is built from the test object's class loader info, getRM and discoverAll
        // from the builder, and the summary built for these endpoints.
        ApplicationHandlerImpl<EndpointDiscovererSummary> handler = new ApplicationHandlerImpl<EndpointDiscovererSummary>(
                new ClassLoaderInfo(this), builder::getRM, builder::discoverAll, builder.build(endpoints));
        HandlerSummary found = handler.find(request("GET", "/users/42"));
        assertEquals("/users/{id}", found.getHandlerPattern().getPattern());
        assertEquals("get", found.getHandlerPattern().getMethod().getName());
        assertEquals("delete", handler.find(request("DELETE", "/users/42")).getHandlerPattern().getMethod().getName());
        // The path variables are copied into a TreeMap so the printed order is fixed:
        // /users/5/orders/9 gives {id=5, orderId=9}.
        assertEquals("{id=5, orderId=9}",
                new TreeMap<String, String>(builder.getRM().find(request("GET", "/users/5/orders/9"), "/users/5/orders/9").getPathVariables()).toString());
        // A path that no pattern matches gives null.
        assertNull(handler.find(request("GET", "/nope")));

        // the devtool's API tab shows the app once the host registers its discoverer
        ServiceRegistryFactory.get().registerService(ApplicationDiscoverer.class, new ApplicationDiscoverer() {
            @Override
            public DashboardInfo findAll(Application app) {
                return handler.getFullDetail();
            }

            @Override
            public boolean onRequest(HttpRequest request, Application app) {
                return false;
            }
        });
        // The transaction gives the devtool this application as its current one while the API
        // dashboard is rendered as JSON text.
        try (Transaction t = TransactionManager.transaction(Applications.getApplication("discovery-app"))) {
            String api = new DevToolImpl().getDevToolInfo("/hdiv-devtool/configuration/api_dashboard");
            assertTrue(api.contains("\"mapping\":\"/users/{id}/orders/{orderId}\""), api);
        } finally {
            ServiceRegistryFactory.get().unregisterService(ApplicationDiscoverer.class);
        }
    }

    private static HttpRequestAdapter request(String method, String uri) {
        // With an empty context path, the URI is matched as it is given.
        HttpRequestAdapter request = new HttpRequestAdapter();
        request.setContextPath("");
        request.setMethod(method);
        request.setUri(uri);
        return request;
    }

    private static MappingInfo mapping(DashboardInfo info, String pattern, String method) {
        for (MappingInfo mapping : info.getMappings()) {
            if (mapping.getMapping().equals(pattern) && mapping.getMethod().equals(method)) {
                return mapping;
            }
        }
        // The error names the method and the pattern that could not be found, so the test report
        // shows which mapping was expected.
        throw new AssertionError("no mapping " + method + " " + pattern);
    }

    private static EntityVarInfo find(List<EntityVarInfo> vars, String name) {
        for (EntityVarInfo var : vars) {
            if (var.getName().equals(name)) {
                return var;
            }
        }
        // The message lists every name present, to show what discovery produced instead.
        throw new AssertionError("no " + name + " in " + names(vars));
    }

    /** "entity/protection" */
    private static String var(List<EntityVarInfo> vars, String name) {
        EntityVarInfo var = find(vars, name);
        return var.getEntity() + "/" + var.getProtection();
    }

    private static String warning(List<EntityVarInfo> vars, String name) {
        EntityVarInfo var = find(vars, name);
        // An empty string stands for no warning, so the startsWith and contains checks fail as
        // assertions rather than throwing.
        return var.getWarning() != null ? var.getWarning().getMessage() : "";
    }

    private static List<String> names(List<EntityVarInfo> vars) {
        List<String> names = new ArrayList<String>();
        for (EntityVarInfo var : vars) {
            names.add(var.getName());
        }
        return names;
    }
}
