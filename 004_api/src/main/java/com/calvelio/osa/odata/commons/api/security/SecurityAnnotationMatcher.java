/*
 * Decides whether the current request may reach an OData repository or service operation by
 * checking values from its RequestInfo against allowed sets declared in Secured* annotations or
 * overridden by domain configuration properties. The constructor parses properties under the
 * security.service.secured prefix into three lookup maps for repositories, operations and aliases.
 * matchSecuredRepository and matchSecuredOperation gather the class-level and method-level configs
 * that apply. match then expands aliases and checks each principal kind in turn, throwing
 * OsaAuthorizationException on the first failure. Configs built from annotations are cached in the
 * same maps on first use, so later requests reuse them, and lookups that may insert entries are
 * synchronized.
 */
package com.calvelio.osa.odata.commons.api.security;

import com.calvelio.osa.common.odata.api.SecurityToken;
import com.calvelio.osa.common.odata.api.message.CorrelationId;
import com.calvelio.osa.common.odata.api.message.RequestInfo;
import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.commons.exceptions.OsaAuthorizationException;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.annotations.Secured;
import com.calvelio.osa.odata.commons.core.annotations.SecuredDelete;
import com.calvelio.osa.odata.commons.core.annotations.SecuredGet;
import com.calvelio.osa.odata.commons.core.annotations.SecuredOperation;
import com.calvelio.osa.odata.commons.core.annotations.SecuredPatch;
import com.calvelio.osa.odata.commons.core.annotations.SecuredPost;
import com.calvelio.osa.odata.commons.core.annotations.SecuredPut;
import com.calvelio.osa.odata.commons.core.server.ServiceOperations;
import com.calvelio.osa.odata.commons.core.server.repository.Repository;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides RequestInfo field values validation for OSA OData service/repository
 * class and for it operation or http methods by corresponding Secured*
 * annotations. This class provide caching of accumulated data from
 * DomainConfiguration and class annotations for each of OSA OData service/
 * repository classes.
 */
public class SecurityAnnotationMatcher {

    private static final Logger LOG = LoggerFactory.getLogger(SecurityAnnotationMatcher.class);

    /**
     * Prefix of domain configuration keys, e.g.:
     * security.service.secured.[repository/operation/alias].[aliasename/entityset/operationclass].[get/post/.../operationmethod].authority=[value1,value2]
     */
    private static final String SECURED_CONFIG_KEY = "security.service.secured";

    /**
     * The first segment after the prefix selects which map a property feeds; any other value is
     * logged and skipped.
     */
    private static final String REPOSITORY = "repository";
    private static final String OPERATION = "operation";
    private static final String ALIAS = "alias";

    /**
     * Used with 401 when authorities or roles are required but the request carries no token; the
     * other two messages go with 403.
     */
    private static final String FAILURE_NO_SECURITY_TOKEN = "Where is no SecurityToken in the request.";
    private static final String FAILURE_SECURITY_TOKEN_DOESNT_MATCH = "SecurityToken principal validation fails.";
    private static final String FAILURE_REQUEST_INFO_DOESNT_MATCH = "RequestInfo principal validation fails.";

    /**
     * Keyed by lowercased entity-set name; each entry holds class-level and per-HTTP-method
     * configs, filled first from domain properties and then lazily from annotations.
     */
    private Map<String, SecuredServiceConfig> securedRepositoriesConfig = new HashMap<>();
    /**
     * Keyed by lowercased operation-set name; per-method configs inside are keyed by lowercased
     * Java method name.
     */
    private Map<String, SecuredServiceConfig> securedOperationsConfig = new HashMap<>();
    /**
     * Keyed by lowercased alias name; filled only from domain properties, never from annotations,
     * and read by collectAliases.
     */
    private Map<String, SecuredAnnotationConfig> securedAliasesConfig = new HashMap<>();

    /**
     * Properties are read once here, so changes to the domain configuration after construction are
     * not picked up; the maps are only extended later, never reparsed.
     */
    public SecurityAnnotationMatcher(DomainConfiguration domainConfiguration) {
        parseDomainConfiguration(domainConfiguration);
    }

    /**
     * Collecting all properties with keys in format
     * security.service.secured.[repository/operation/alias].[entityset/operationclass/aliasename].[...].principal
     * 
     * @param domainConfiguration configuration to read the properties from
     */
    private void parseDomainConfiguration(DomainConfiguration domainConfiguration) {

        Properties domainProps = domainConfiguration.getEffectiveProperties();
        for (Map.Entry<Object, Object> entry : domainProps.entrySet()) {

            // Keys are lowercased so that key types, service names and method names match
            // case-insensitively; the casts assume every property key and value is a String.
            String key = ((String) entry.getKey()).toLowerCase();
            String value = (String) entry.getValue();

            // Blank values are skipped, so a property cannot create an empty config for a target.
            if (StringUtils.isBlank(value) || !key.startsWith(SECURED_CONFIG_KEY)) {
                continue;
            }

            // Receives the value at the end; each branch either assigns it or continues before
            // setConfigurationValue is reached.
            SecuredAnnotationConfig securedAnnotationConfig = null;
            // Drops the prefix and its dot, then splits on dots. Example:
            // security.service.secured.repository.orders.get.role gives [repository, orders, get,
            // role], while security.service.secured.repository.orders.role gives [repository,
            // orders, role].
            String[] shortKey = key.substring(SECURED_CONFIG_KEY.length() + 1).split("\\.");
            // A key type, a name and a principal are the minimum; shorter keys are logged and
            // ignored.
            if (shortKey.length < 3) {
                LOG.warn("Secured annotation configuration key is invalid: {} = {}.", key, value);
                continue;
            }
            String keyType = shortKey[0];
            if (REPOSITORY.equals(keyType) || OPERATION.equals(keyType)) {
                // Matched later against the lowercased mapped entity-set or operation-set name of
                // the annotated class.
                String serviceName = shortKey[1];
                Map<String, SecuredServiceConfig> securedConfig = REPOSITORY.equals(keyType)
                        ? securedRepositoriesConfig
                        : securedOperationsConfig;

                SecuredServiceConfig serviceConfig = securedConfig.get(serviceName);
                if (serviceConfig == null) {
                    serviceConfig = new SecuredServiceConfig();
                    securedConfig.put(serviceName, serviceConfig);
                }

                // Exactly three segments means [type, name, principal]: a class-level setting,
                // used wherever the class carries @Secured.
                if (shortKey.length == 3) {
                    securedAnnotationConfig = serviceConfig.serviceConfig;
                    if (securedAnnotationConfig == null) {
                        securedAnnotationConfig = new SecuredAnnotationConfig();
                        serviceConfig.serviceConfig = securedAnnotationConfig;
                    }
                }
                else {
                    // For repositories the third segment names an HTTP method resolved by
                    // ODataHttpMethod.fromString; for operations it is the Java method name,
                    // already lowercased like the key used in getSecuredOperationConfig. The
                    // principal is always taken from the last segment.
                    if (REPOSITORY.equals(keyType)) {
                        ODataHttpMethod httpMethod = ODataHttpMethod.fromString(shortKey[2]);
                        securedAnnotationConfig = serviceConfig.httpMethodConfig.get(httpMethod);
                        if (securedAnnotationConfig == null) {
                            securedAnnotationConfig = new SecuredAnnotationConfig();
                            serviceConfig.httpMethodConfig.put(httpMethod, securedAnnotationConfig);
                        }
                    }
                    else {
                        String methodName = shortKey[2];
                        securedAnnotationConfig = serviceConfig.operationMethodConfig.get(methodName);
                        if (securedAnnotationConfig == null) {
                            securedAnnotationConfig = new SecuredAnnotationConfig();
                            serviceConfig.operationMethodConfig.put(methodName, securedAnnotationConfig);
                        }
                    }
                }
            }
            else if (ALIAS.equals(keyType)) {
                // Alias keys read alias.<name>.<principal>; the config is later pulled in by any
                // annotation or config whose alias principal names it.
                String aliaseName = shortKey[1];
                securedAnnotationConfig = securedAliasesConfig.get(aliaseName);
                if (securedAnnotationConfig == null) {
                    securedAnnotationConfig = new SecuredAnnotationConfig();
                    securedAliasesConfig.put(aliaseName, securedAnnotationConfig);
                }
            }
            else {
                LOG.warn("Secured annotation configuration key is invalid: {} = {}.", key, value);
                continue;
            }
            // Several properties for one target accumulate in the same config, one principal each.
            securedAnnotationConfig.setConfigurationValue(key, value);
        }
    }

    /**
     * Creates an empty entry on first request so that annotation-derived configs have a place to
     * be cached; synchronized because concurrent requests may insert.
     */
    private synchronized SecuredServiceConfig getRepositoryConfig(String serviceName) {
        SecuredServiceConfig serviceConfig = securedRepositoriesConfig.get(serviceName);
        if (serviceConfig == null) {
            serviceConfig = new SecuredServiceConfig();
            securedRepositoriesConfig.put(serviceName, serviceConfig);
        }
        return serviceConfig;
    }

    /**
     * Same as getRepositoryConfig, for the operations map.
     */
    private synchronized SecuredServiceConfig getOperationsConfig(String serviceName) {
        SecuredServiceConfig serviceConfig = securedOperationsConfig.get(serviceName);
        if (serviceConfig == null) {
            serviceConfig = new SecuredServiceConfig();
            securedOperationsConfig.put(serviceName, serviceConfig);
        }
        return serviceConfig;
    }

    /**
     * Validate RequestInfo principal for methods of ServiceOperations.
     * 
     * @param sevice {@link ServiceOperations}
     * @param method {@link Method}
     */
    public void matchSecuredOperation(ServiceOperations sevice, Method method)
            throws OsaAuthorizationException {

        // Lowercased to match the lowercased configuration keys.
        String serviceName = Utils.getMappedOperationSetName(sevice.getClass()).toLowerCase();
        SecuredServiceConfig serviceConfig = getOperationsConfig(serviceName);

        // The class-level config applies only when the class has @Secured; domain properties for
        // the class alone do not activate it.
        Secured secured = sevice.getClass().getAnnotation(Secured.class);
        // SecuredAnnotationConfig does not override equals, so membership is by identity and each
        // cached instance appears once.
        Set<SecuredAnnotationConfig> annotationConfigs = new HashSet<SecuredAnnotationConfig>();
        if (secured != null) {
            annotationConfigs.add(serviceConfig.getServiceConfig(secured));
        }
        // Null unless the method carries @SecuredOperation.
        SecuredAnnotationConfig methodConfig = serviceConfig.getSecuredOperationConfig(method);
        if (methodConfig != null) {
            annotationConfigs.add(methodConfig);
        }
        // With no applicable annotation no check runs and the call proceeds.
        if (!annotationConfigs.isEmpty()) {
            match(annotationConfigs);
        }
    }

    /**
     * Validate RequestInfo principal for methods of Repository.
     * 
     * @param sevice {@link Repository}
     * @param httpMethod {@link ODataHttpMethod}
     */
    public void matchSecuredRepository(Repository<?, ?> sevice, ODataHttpMethod httpMethod)
            throws OsaAuthorizationException {

        String serviceName = Utils.getMappedEntitySetName(sevice.getClass()).toLowerCase();
        SecuredServiceConfig serviceConfig = getRepositoryConfig(serviceName);

        Secured secured = sevice.getClass().getAnnotation(Secured.class);
        Set<SecuredAnnotationConfig> annotationConfigs = new HashSet<SecuredAnnotationConfig>();
        if (secured != null) {
            annotationConfigs.add(serviceConfig.getServiceConfig(secured));
        }

        SecuredAnnotationConfig methodConfig = null;
        // Only these five methods have method-level annotations; any other value keeps only the
        // class-level config.
        if (ODataHttpMethod.GET.equals(httpMethod)) {
            methodConfig = serviceConfig.getSecuredHttpMethodConfig(ODataHttpMethod.GET,
                    sevice.getClass().getAnnotation(SecuredGet.class));
        }
        else if (ODataHttpMethod.POST.equals(httpMethod)) {
            methodConfig = serviceConfig.getSecuredHttpMethodConfig(ODataHttpMethod.POST,
                    sevice.getClass().getAnnotation(SecuredPost.class));
        }
        else if (ODataHttpMethod.PUT.equals(httpMethod)) {
            methodConfig = serviceConfig.getSecuredHttpMethodConfig(ODataHttpMethod.PUT,
                    sevice.getClass().getAnnotation(SecuredPut.class));
        }
        else if (ODataHttpMethod.PATCH.equals(httpMethod)) {
            methodConfig = serviceConfig.getSecuredHttpMethodConfig(ODataHttpMethod.PATCH,
                    sevice.getClass().getAnnotation(SecuredPatch.class));
        }
        else if (ODataHttpMethod.DELETE.equals(httpMethod)) {
            methodConfig = serviceConfig.getSecuredHttpMethodConfig(ODataHttpMethod.DELETE,
                    sevice.getClass().getAnnotation(SecuredDelete.class));
        }

        if (methodConfig != null) {
            annotationConfigs.add(methodConfig);
        }
        if (!annotationConfigs.isEmpty()) {
            match(annotationConfigs);
        }
    }

    private void match(Set<SecuredAnnotationConfig> annotationConfigs)
            throws OsaAuthorizationException {

        // Runs first so alias configs contribute to the value sets collected below.
        collectAliases(annotationConfigs);

        // Taken from the current service context rather than passed in, so the caller must be
        // handling a request.
        RequestInfo requestInfo = Context.getServiceContext().getRequestInfo();

        Set<String> authorities = collectPrincipalValues(annotationConfigs, SecuredAnnotationPrincipal.authority);
        if (!authorities.isEmpty()) {
            SecurityToken securityToken = requestInfo.getSecurityToken();
            // A missing token yields 401, whereas a token lacking the needed value yields 403.
            if (securityToken == null) {
                throw new OsaAuthorizationException(Response.Status.UNAUTHORIZED,
                        FAILURE_NO_SECURITY_TOKEN);
            }
            // The handler is picked per token, so how authorities are read depends on the token's
            // type.
            ODataSecurityTokenHandler handler = ODataSecurityTokenFactory.getHandler(securityToken);
            List<String> tokenAuthorities = handler.getAuthorities(securityToken);
            // An absent or empty list can match nothing, so it fails before the loop.
            if (tokenAuthorities == null || tokenAuthorities.isEmpty()) {
                LOG.debug("Request id = '{}' authorization fails: where is no Authority(es) in SecurityToken.",
                        correlationId());
                throw new OsaAuthorizationException(Response.Status.FORBIDDEN,
                        FAILURE_SECURITY_TOKEN_DOESNT_MATCH);
            }
            boolean authorized = false;
            // Exact, case-sensitive comparison; any one required authority present in the token is
            // enough.
            for (String authority : authorities) {
                if (tokenAuthorities.contains(authority)) {
                    authorized = true;
                    break;
                }
            }
            if (!authorized) {
                LOG.debug("Request id = '{}' authorization authorities check fails: {} authority(es) required.",
                        correlationId(),
                        String.join(", ", authorities));
                throw new OsaAuthorizationException(Response.Status.FORBIDDEN,
                        FAILURE_SECURITY_TOKEN_DOESNT_MATCH);
            }
        }

        // Roles are checked the same way as authorities and independently of them.
        Set<String> roles = collectPrincipalValues(annotationConfigs, SecuredAnnotationPrincipal.role);
        if (!roles.isEmpty()) {
            SecurityToken securityToken = requestInfo.getSecurityToken();
            if (securityToken == null) {
                throw new OsaAuthorizationException(Response.Status.UNAUTHORIZED,
                        FAILURE_NO_SECURITY_TOKEN);
            }
            ODataSecurityTokenHandler handler = ODataSecurityTokenFactory.getHandler(securityToken);
            List<String> tokenRoles = handler.getRoles(securityToken);
            if (tokenRoles == null || tokenRoles.isEmpty()) {
                LOG.debug("Request id = '{}' authorization fails: where is no Role(s) in SecurityToken.",
                        correlationId());
                throw new OsaAuthorizationException(Response.Status.FORBIDDEN,
                        FAILURE_SECURITY_TOKEN_DOESNT_MATCH);
            }
            boolean authorized = false;
            for (String role : roles) {
                if (tokenRoles.contains(role)) {
                    authorized = true;
                    break;
                }
            }
            if (!authorized) {
                LOG.debug("Request id = '{}' authorization roles check fails: {} role(s) required.", correlationId(),
                        String.join(", ", roles));
                throw new OsaAuthorizationException(Response.Status.FORBIDDEN,
                        FAILURE_SECURITY_TOKEN_DOESNT_MATCH);
            }
        }

        Set<String> clientIps = collectPrincipalValues(annotationConfigs, SecuredAnnotationPrincipal.clientIp);
        if (!clientIps.isEmpty()) {
            // Compared as an exact string; no range or mask matching is done.
            String clientIp = requestInfo.getClientInfo().getOriginIp();
            if (StringUtils.isBlank(clientIp) || !clientIps.contains(clientIp)) {
                LOG.debug("Request id = '{}' authorization fails: IP {} is not allowed.", correlationId(), clientIp);
                throw new OsaAuthorizationException(Response.Status.FORBIDDEN,
                        FAILURE_REQUEST_INFO_DOESNT_MATCH);
            }
        }

        Set<String> clientIds = collectPrincipalValues(annotationConfigs, SecuredAnnotationPrincipal.clientId);
        if (!clientIds.isEmpty()) {
            // A null ClientId object and a blank id both fail once any client id is configured.
            String clientId = requestInfo.getClientInfo().getClientId() != null
                    ? requestInfo.getClientInfo().getClientId().getId()
                    : null;
            if (StringUtils.isBlank(clientId) || !clientIds.contains(clientId)) {
                LOG.debug("Request id = '{}' authorization fails: client {} is not allowed.", correlationId(), clientId);
                throw new OsaAuthorizationException(Response.Status.FORBIDDEN,
                        FAILURE_REQUEST_INFO_DOESNT_MATCH);
            }
        }

        Set<String> productIds = collectPrincipalValues(annotationConfigs, SecuredAnnotationPrincipal.productId);
        if (!productIds.isEmpty()) {
            // Same pattern as clientId: a missing ProductId or blank id is rejected.
            String productId = requestInfo.getProductId() != null
                    ? requestInfo.getProductId().getId()
                    : null;
            if (StringUtils.isBlank(productId) || !productIds.contains(productId)) {
                LOG.debug("Request id = '{}' authorization fails: productId {} is not allowed.", correlationId(),
                        productId);
                throw new OsaAuthorizationException(Response.Status.FORBIDDEN,
                        FAILURE_REQUEST_INFO_DOESNT_MATCH);
            }
        }

        Set<String> tenants = collectPrincipalValues(annotationConfigs, SecuredAnnotationPrincipal.tenant);
        if (!tenants.isEmpty()) {
            // Exact comparison; a blank or absent tenant is rejected whenever tenants are
            // configured.
            String tenant = requestInfo.getTenant();
            if (StringUtils.isBlank(tenant) || !tenants.contains(tenant)) {
                LOG.debug("Request id = '{}' authorization fails: tenant {} is not allowed.", correlationId(), tenant);
                throw new OsaAuthorizationException(Response.Status.FORBIDDEN,
                        FAILURE_REQUEST_INFO_DOESNT_MATCH);
            }
        }
    }

    /**
     * Adds the config of every referenced alias, including aliases named inside alias configs,
     * until no new one appears. After each addition it recurses on a freshly collected alias set
     * and returns, because the set being iterated is stale; recursion ends since each step adds a
     * config not yet present. Example: alias admins holding role=admin and alias=ops pulls in both
     * configs.
     */
    private void collectAliases(Set<SecuredAnnotationConfig> annotationConfigs) {

        Set<String> aliases = collectPrincipalValues(annotationConfigs, SecuredAnnotationPrincipal.alias);
        if (aliases == null || aliases.isEmpty()) {
            return;
        }
        for (String aliase : aliases) {

            // Alias names from annotations keep their case, while configuration keys were
            // lowercased at parse time.
            SecuredAnnotationConfig aliaseConfig = securedAliasesConfig.get(aliase.toLowerCase());
            if (aliaseConfig != null) {
                if (!annotationConfigs.contains(aliaseConfig)) {
                    annotationConfigs.add(aliaseConfig);
                    collectAliases(annotationConfigs);
                    return;
                }
            }
            else {
                // An unknown alias is only logged; it neither grants nor denies access.
                LOG.info("Secured annotation aliase {} isn't found in domain config.", aliase);
            }
        }
    }

    /**
     * Builds a new set each call, so unioning values never alters the cached configs.
     */
    private Set<String> collectPrincipalValues(
            Set<SecuredAnnotationConfig> annotationConfigs,
            SecuredAnnotationPrincipal principal) {

        Set<String> result = new HashSet<String>();
        for (SecuredAnnotationConfig annotationConfig : annotationConfigs) {
            Set<String> values = annotationConfig.configMap.get(principal);
            if (values != null) {
                result.addAll(annotationConfig.configMap.get(principal));
            }
        }
        return result;
    }

    /**
     * Only for debug logging; yields the text null when the request has no correlation id.
     */
    private String correlationId() {
        CorrelationId correlationId = Context.getServiceContext().getRequestInfo().getCorrelationId();
        return correlationId != null ? correlationId.getId() : "null";
    }

    // Internal types

    private enum SecuredAnnotationPrincipal {
        /**
         * Constant names double as annotation attribute names read by reflection and as the last
         * segment of configuration keys.
         */
        alias,
        authority,
        role,
        clientIp,
        clientId,
        productId,
        tenant;

        /**
         * Case-insensitive so lowercased keys such as clientip map to clientIp; any other name
         * throws IllegalArgumentException.
         */
        static SecuredAnnotationPrincipal fromString(String s) {
            if (alias.name().equalsIgnoreCase(s)) {
                return alias;
            }
            if (authority.name().equalsIgnoreCase(s)) {
                return authority;
            }
            if (role.name().equalsIgnoreCase(s)) {
                return role;
            }
            if (clientIp.name().equalsIgnoreCase(s)) {
                return clientIp;
            }
            if (clientId.name().equalsIgnoreCase(s)) {
                return clientId;
            }
            if (productId.name().equalsIgnoreCase(s)) {
                return productId;
            }
            if (tenant.name().equalsIgnoreCase(s)) {
                return tenant;
            }
            throw new IllegalArgumentException("unsupported SecuredAnnotationPrincipal: " + s);
        }
    }

    /**
     * Allowed values per principal kind for one target (class, HTTP method, operation method or
     * alias); a kind with no entry imposes no restriction.
     */
    private static class SecuredAnnotationConfig {
        HashMap<SecuredAnnotationPrincipal, Set<String>> configMap = new HashMap<SecuredAnnotationPrincipal, Set<String>>();

        SecuredAnnotationConfig() {}

        /**
         * Reads every principal kind from the annotation; kinds it lacks or leaves empty get no
         * entry.
         */
        SecuredAnnotationConfig(Annotation annotation) {
            if (annotation != null) {
                for (SecuredAnnotationPrincipal principal : SecuredAnnotationPrincipal.values()) {
                    Set<String> values = getAnnotationPrincipal(annotation, principal);
                    if (values != null) {
                        configMap.put(principal, values);
                    }
                }
            }
        }

        Set<String> getAnnotationPrincipal(Annotation annotation, SecuredAnnotationPrincipal principal) {
            Set<String> values = null;
            try {
                // Looks up an attribute named exactly like the enum constant; a missing attribute
                // or a value that is not String[] lands in the catch, logs a warning and yields
                // null.
                Method method = annotation.getClass().getMethod(principal.name(), (Class<?>[]) null);
                String[] array = (String[]) method.invoke(annotation, (Object[]) null);
                // An empty array is treated as unset, so that attribute restricts nothing.
                if (array != null && array.length > 0) {
                    values = new HashSet<String>(Arrays.asList(array));
                }
            } catch (Exception e) {
                LOG.warn("Secured annotation principal {} is invalid.", principal.name());
            }
            return values;
        }

        void setConfigurationValue(String key, String value) {
            // The principal is the last dot-separated segment of the full key.
            String anotationKey = key.substring(key.lastIndexOf('.') + 1);
            // Split on commas without trimming, so role=admin, ops stores admin and a value with a
            // leading space, which must then match exactly.
            String[] splitValue = value.split(",");
            SecuredAnnotationPrincipal saPrincipal = SecuredAnnotationPrincipal.fromString(anotationKey);
            if (saPrincipal == null) {
                LOG.warn("Secured annotation configuration key is invalid: {} = {}.", key, value);
            }
            else {
                // A repeated principal for the same target replaces the earlier set.
                configMap.put(saPrincipal, new HashSet<String>(Arrays.asList(splitValue)));
            }
        }
    }

    /**
     * Per-service cache of one class-level config plus method-level configs, each taken from
     * domain properties when present and otherwise built once from the annotation.
     */
    private static class SecuredServiceConfig {

        SecuredAnnotationConfig serviceConfig;
        Map<ODataHttpMethod, SecuredAnnotationConfig> httpMethodConfig = new HashMap<ODataHttpMethod, SecuredAnnotationConfig>();
        Map<String, SecuredAnnotationConfig> operationMethodConfig = new HashMap<String, SecuredAnnotationConfig>();

        /**
         * If properties already created the class-level config, the annotation's values are
         * ignored entirely rather than merged; otherwise the annotation is read once and cached.
         * Returns null without an annotation even when properties exist.
         */
        synchronized SecuredAnnotationConfig getServiceConfig(Annotation annotation) {
            if (annotation == null) {
                return null;
            }
            if (serviceConfig == null) {
                serviceConfig = new SecuredAnnotationConfig(annotation);
            }
            return serviceConfig;
        }

        /**
         * Keyed by lowercased method name, so overloads share one config, built from whichever
         * overload is seen first unless properties supplied it.
         */
        synchronized SecuredAnnotationConfig getSecuredOperationConfig(Method operationMethod) {
            SecuredOperation securedOperation = operationMethod.getAnnotation(SecuredOperation.class);
            if (securedOperation == null) {
                return null;
            }
            String methodName = operationMethod.getName().toLowerCase();
            SecuredAnnotationConfig methodConfig = operationMethodConfig.get(methodName);
            if (methodConfig == null) {
                methodConfig = new SecuredAnnotationConfig(securedOperation);
                operationMethodConfig.put(methodName, methodConfig);
            }
            return methodConfig;
        }

        /**
         * Same precedence as getServiceConfig: property-built configs win, otherwise the
         * annotation is read once and cached per HTTP method.
         */
        synchronized SecuredAnnotationConfig getSecuredHttpMethodConfig(ODataHttpMethod httpMethod,
                Annotation annotation) {
            if (annotation == null) {
                return null;
            }
            SecuredAnnotationConfig methodConfig = httpMethodConfig.get(httpMethod);
            if (methodConfig == null) {
                methodConfig = new SecuredAnnotationConfig(annotation);
                httpMethodConfig.put(httpMethod, methodConfig);
            }
            return methodConfig;
        }
    }
}
