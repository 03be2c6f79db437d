/*
 * Guards each JAX-RS request with up to three checks run in turn: API keys, a client or proxy
 * whitelist, and a security token. Each check is switched on by its own flag, and the whitelist
 * and token checks skip operations listed as exempt. Any failure logs the reason and aborts the
 * request with 403 Forbidden through fail. Operation names come from the last segment of the
 * request path. Key and token validation themselves are delegated to the inherited validator
 * methods.
 */
package com.calvelio.osa.odata.commons.api.interceptors;

import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.commons.security.AbstractTokenValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthFilter extends AbstractTokenValidator implements ContainerRequestFilter {

    final Logger log = LoggerFactory.getLogger(AuthFilter.class);

    /**
     * Switches on the whitelist check only; it is off by default and toggled through setEnabled.
     */
    private boolean enableWhitelist = false;
    /**
     * Identifiers accepted from either the proxy or the client header; when this set is empty the
     * whitelist check lets every request pass, even if enabled.
     */
    private final Set<String> allowedClients = new HashSet<>();

    /**
     * Splits an Authorization value into scheme and remainder: for "Bearer abc" group 2 is "abc",
     * while a single token such as "abc" lands in group 1 and leaves group 2 empty.
     */
    private static final Pattern parseHeader = Pattern.compile("\\s*([^\\s]*)\\s*(.*)");

    public static final String CLIENT_HEADER = "X-Osa-Client";
    public static final String PROXY_HEADER = "X-Osa-Proxy";

    /**
     * Runs after construction and injection, so a validator that was already injected is kept and
     * the default is created only when none was supplied.
     */
    @PostConstruct
    /**
     * Initializes the filter by setting the default apikey validator if one is not set.
     */
    private void init() {
        if (apikeyValidator == null) {
            createDefaultApikeyValidator();
        }
    }

    /**
     * Runs the key, whitelist and token checks in this order; each one returns early when its own
     * flag is off.
     */
    @Override
    public void filter(ContainerRequestContext requestContext) {
        apikey(requestContext);
        whitelist(requestContext);
        validateToken(requestContext);
    }
    /**
     * Method that handles the processing of a REST request by validating the apikey if apikeys are enabled.
     *
     * @param requestContext the rest request context
     */
    private void apikey(ContainerRequestContext requestContext) {
        if (!apikeyEnabled) {
            return;
        }
        // Any exception from collecting or validating keys becomes a 403 that carries the
        // exception message.
        try {
            validateApikeys(getApikeys(requestContext));
        } catch (Exception e) {
            fail(requestContext, e.getMessage());
        }
    }

    /**
     * @param context the rest request context
     * @return the list of apikeys found in a request
     */
    public List<String> getApikeys(ContainerRequestContext context) {
        if (context == null) {
            return Collections.emptyList();
        }
        // Keys come first from the X-Osa-Apikey header, with each value split on commas and the
        // spaces around them dropped, then from every apikey query parameter, unsplit; "k1 , k2"
        // plus ?apikey=k3 yields [k1, k2, k3].
        List<String> keys = new ArrayList<>();
        List<String> queryParams = context.getHeaders().get("X-Osa-Apikey");
        if (queryParams != null) {
            for (String param : queryParams) {
                String[] split = param.split("\\s*,\\s*");
                keys.addAll(Arrays.asList(split));
            }
        }
        queryParams = context.getUriInfo().getQueryParameters().get("apikey");
        if (queryParams != null) {
            keys.addAll(queryParams);
        }
        return keys;
    }

    /**
     * Method that handles the processing of a REST request by validating the client or proxy IDs present in the whitelist.
     *
     * @param requestContext the rest request context
     */
    private void whitelist(ContainerRequestContext requestContext) {
        if(!enableWhitelist) {
            return;
        }
        String operation = getOperationName(requestContext);
        if (exemptOperations.contains(operation)) {
            log.debug("Skipping exempt operation: {}", operation);
            return;
        }
        // An empty allow list disables the check even when the whitelist is enabled.
        if(allowedClients.size() > 0) {
            String proxy = requestContext.getHeaders().getFirst(PROXY_HEADER);
            String client = requestContext.getHeaders().getFirst(CLIENT_HEADER);
            if(client==null){
                // Without the client header, fall back to ClientInfo<delimiter>ClientId, trying
                // each delimiter in declared order and keeping the first header present.
                for(DomainConfiguration.HeaderNameDelimiter hnd: DomainConfiguration.HeaderNameDelimiter.values()){
                    client = requestContext.getHeaders().getFirst("ClientInfo" + hnd.value() + "ClientId");
                    if(client!=null)break;
                }

            }
            // The proxy identifier is tried before the client identifier; a match on either is
            // enough.
            if (allowedClients.contains(proxy)) {
                log.debug("Received {} proxy request", proxy);
            } else if (allowedClients.contains(client)) {
                log.debug("Received {} client request", client);
            } else {
                fail(requestContext, "Request did not contain allowed identifier");
            }
        }
    }

    /**
     * @param messageContext the REST (JAXRS) class that represents the rest request context
     * @return the operation name extracted from the request by parsing the last string token on the URL
     */
    @Override
    protected String getOperationName(Object messageContext) {
        ContainerRequestContext requestContext = (ContainerRequestContext) messageContext;
        String path = requestContext.getUriInfo().getPath();
        int idx = path.lastIndexOf("/");
        // The last path segment is returned only when the slash is neither first nor last:
        // "odata/Orders" gives "Orders", while "/Orders" and "odata/" come back unchanged.
        return (idx > 0 && idx < path.length() - 1) ? path.substring(idx + 1) : path;
    }

    /**
     * @param requestContext the rest request context
     */
    private void validateToken(ContainerRequestContext requestContext) {
        if(!enableValidation) {
            return;
        }
        String operation = getOperationName(requestContext);
        if (exemptOperations.contains(operation)) {
            log.debug("Skipping exempt operation: {}", operation);
            return;
        }
        String encoded = null;
        // An Authorization header takes precedence; only when it is absent is the SecurityToken
        // header read as the raw token.
        String header = requestContext.getHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher match = parseHeader.matcher(header);
            if (match.matches()) {
                encoded = match.group(2);
            } else {
                fail(requestContext, "Invalid header format");
            }
        } else {
            encoded = requestContext.getHeaders().getFirst("SecurityToken");
        }
        // The return is needed because fail only aborts the context; without it
        // validateEncodedToken would be called with null.
        if (encoded == null) {
            fail(requestContext, "No token found in headers");
            return;
        }
        try {
            validateEncodedToken(encoded);
        } catch (Exception e) {
            fail(requestContext, e.getMessage());
        }
    }

    /**
     * Appends the request's correlation id when present, e.g. "No token found in headers
     * [CorrelationId=abc]", logs the message at error level and aborts with an empty 403 response.
     */
    private void fail(ContainerRequestContext requestContext, String message) {
        String correlationId = requestContext.getHeaders().getFirst("CorrelationId");
        if (correlationId != null) {
            message += String.format(" [%s=%s]", "CorrelationId", correlationId);
        }
        log.error(message);
        requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
    }

    // Setters/getters

    public void setEnabled(boolean enable) {
        // Controls the whitelist check only; the key and token checks use their own inherited
        // flags.
        this.enableWhitelist = enable;
    }

    public boolean isEnabled() {
        return enableWhitelist;
    }

    /**
     * Read-only view over the live set, so later setAllowedClients calls show through it.
     */
    public Set<String> queryAllowedClients() {
        return Collections.unmodifiableSet(allowedClients);
    }

    /**
     * Replaces the allow list rather than merging into it; the string is split by the inherited
     * parseList.
     */
    public void setAllowedClients(String clients) {
        allowedClients.clear();
        allowedClients.addAll(parseList(clients));
    }
}
