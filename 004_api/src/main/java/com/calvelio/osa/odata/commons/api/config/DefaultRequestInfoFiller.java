/*
 * Fills the RequestInfo of a request Context, and its OsaClientInfo, with client and request
 * metadata. The header fill methods turn three header sources (JAX-RS HttpHeaders, a map of value
 * lists, and a map of objects) into one iterator of name and value pairs. A single loop then maps
 * those pairs onto request fields, client info fields, extension items, the security token,
 * permissions and extra context headers. The one-argument fill sets each field still null from the
 * selected DomainConfiguration, the InstanceConfiguration, JVM system properties and overridable
 * hooks. The selected domain configuration and the useAuthHeader flag are shared state chosen by
 * the constructor or setDomainName, and the static patch and merge methods combine two RequestInfo
 * objects, patch keeping existing values and merge letting non-null patch values win.
 */
package com.calvelio.osa.odata.commons.api.config;

import com.calvelio.osa.common.odata.api.ExtensionItem;
import com.calvelio.osa.common.odata.api.ProductId;
import com.calvelio.osa.common.odata.api.SessionTicket;
import com.calvelio.osa.common.odata.api.UncategorizedCommonClientFault;
import com.calvelio.osa.common.odata.api.User;
import com.calvelio.osa.common.odata.api.message.ClientId;
import com.calvelio.osa.common.odata.api.message.ClientInfo;
import com.calvelio.osa.common.odata.api.message.CorrelationId;
import com.calvelio.osa.common.odata.api.message.InstanceId;
import com.calvelio.osa.common.odata.api.message.OsaClientInfo;
import com.calvelio.osa.common.odata.api.message.RequestInfo;
import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.commons.security.SecurityTokenFactory;
import com.calvelio.osa.commons.utils.ListUtils;
import com.calvelio.osa.odata.commons.api.security.FactoryProvider;
import com.calvelio.osa.odata.commons.api.security.PermissionsWrapper;
import com.calvelio.osa.odata.commons.api.security.SecurityTokenHolder;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.config.InstanceConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Default {@link ODataRequestInfoFiller} implementation.
 * <p>
 * The {@code ClientInfo#clientId} will be generated as either:
 * <ul>
 * <li><tt>'client.identifier'</tt> parameter in domain configuration, or
 * <li><tt>'UnknownClientVersion'</tt>.
 * </ul>
 * <p>
 * The {@code ClientInfo#version} will be generated as either:
 * <ul>
 * <li><tt>'client.version'</tt> parameter in domain configuration, or
 * <li><tt>'UnknownClientVersion'</tt>.
 * </ul>
 * <p>
 * The {@code ClientInfo#timezone} will be generated as the <tt>'user.timezone'</tt> system property.
 * <p>
 * The {@code ClientInfo#locale} will be generated as the <tt>'user.language'</tt> system property.
 * <p>
 * The {@code ClientInfo#machineName} will be generated as <tt>instanceConfiguration.getHostName()</tt>.
 * <p>
 * The {@code ClientInfo#domainVersion} string will be generated as <tt>domainConfiguration.getDomainVersion()</tt>.
 * <p>
 * The {@code ClientInfo#frameworkVersion} string will be generated as <tt>domainConfiguration.getOsaVersion()</tt>.
 * <p>
 * The {@code RequestInfo#correlationId} will be generated as <tt>UUID.randomUUID().toString()</tt>.
 * <p>
 * Both {@code ClientInfo} and {@code RequestInfo} can be overwritten by inheriting from {@code DefaultRequestInfoFiller} and overriding the appropriate methods.
 * <p>
 * The {@code RequestInfo#tenant} is populated if the {@code tenant} configuration value is available.
 */
public class DefaultRequestInfoFiller implements ODataRequestInfoFiller, ApplicationContextAware, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(DefaultRequestInfoFiller.class);

    /**
     * Source of the instance id, host name, instance tag and the per-domain configurations;
     * afterPropertiesSet rejects a null value.
     */
    protected InstanceConfiguration instanceConfiguration;
    /**
     * Supplies the exception factory used for a SecurityToken header that cannot be parsed, and
     * the permissions token factory used for the Permissions header.
     */
    protected FactoryProvider factoryProvider;
    /**
     * The selected domain's configuration, read for client id, client version, tenant, domain and
     * framework versions and the auth-header flag. It stays null after the no-arg constructor
     * until setDomainName runs.
     */
    protected DomainConfiguration domainConfiguration;
    /**
     * Set by the Spring callback setApplicationContext and kept for subclasses.
     */
    protected ApplicationContext applicationContext;

    /**
     * When true, a Bearer token in an Authorization header can become the security token. It is
     * false until the constructor or setDomainName reads odata.use-auth-header from the selected
     * domain, which itself defaults to false.
     */
    private boolean useAuthHeader;

    /**
     * For use in Spring when the instanceConfiguration and domainName properties are injected later.
     */
    public DefaultRequestInfoFiller() {
    }

    /**
     * Selects the domain configuration for domainName. An unknown name falls back to the first
     * domain the instance lists, so in that case the instance configuration must name at least one
     * domain.
     */
    public DefaultRequestInfoFiller(InstanceConfiguration config, String domainName, FactoryProvider factoryProvider) {
        this.instanceConfiguration = config;
        this.factoryProvider = factoryProvider;
        if (!Arrays.asList(instanceConfiguration.getDomainNames()).contains(domainName)) {
            // For example, with domains {a, b} and domainName x, domain a is used and the switch
            // is logged at info level.
            domainName = instanceConfiguration.getDomainNames()[0];
            log.info(
                    "Supplied domainName does not exist in Instance Configuration. Picking the first: " + domainName);
        }
        this.domainConfiguration = instanceConfiguration.getDomainConfiguration(domainName);
        // useAuthHeader is read here, and again whenever setDomainName selects a domain.
        this.useAuthHeader = domainConfiguration.getConfigurationPropertyAsBoolean("odata.use-auth-header", false);
    }

    @Override
    public void fill(Context context) {
        // Delegates to the private fill that sets defaults on the context's RequestInfo; the
        // context must already hold a RequestInfo.
        fill(context.getRequestInfo());
    }

    /**
     * Sets each client info and request field that is still null, so values already set, for
     * example by the header fill methods, are kept. DomainVersion is the exception and is replaced
     * on every call, so a ClientInfo-DomainVersion header read earlier is lost. RuntimeName,
     * DeviceModel, DeviceModelVersion and Origin get no default here.
     */
    private void fill(RequestInfo requestInfo) {
        // Fill in the required (empty) values.
        if (requestInfo.getClientInfo() == null) {
            // A new OsaClientInfo is attached first so each later step can call getClientInfo()
            // without its own null check.
            requestInfo.setClientInfo(new OsaClientInfo());
            if (log.isTraceEnabled()) {
                log.trace("Setting empty RequestInfo.ClientInfo");
            }
        }

        if (requestInfo.getClientInfo().getVersion() == null) {
            requestInfo.getClientInfo().setVersion(getClientApplicationVersion());
            if (log.isTraceEnabled()) {
                log.trace("Setting RequestInfo.ClientApplicationVersion to "
                        + requestInfo.getClientInfo().getVersion());
            }
        }
        if (requestInfo.getClientInfo().getClientId() == null) {
            requestInfo.getClientInfo().setClientId(getClientId());
            // The trace checks for null because an overriding getClientId may return null.
            if (log.isTraceEnabled() && requestInfo.getClientInfo().getClientId() != null)
                log.trace("Setting RequestInfo.ClientIdentifier to "
                        + requestInfo.getClientInfo().getClientId().getId());
        }

        if (requestInfo.getClientInfo().getLocale() == null) {
            requestInfo.getClientInfo().setLocale(getLocale());
            if (log.isTraceEnabled()) {
                log.trace("Setting RequestInfo.Locale to " + requestInfo.getClientInfo().getLocale());
            }
        }

        if (requestInfo.getClientInfo().getTimezone() == null) {
            requestInfo.getClientInfo().setTimezone(getTimezone());
            if (log.isTraceEnabled()) {
                log.trace("Setting RequestInfo.Timezone to " + requestInfo.getClientInfo().getTimezone());
            }
        }

        if (requestInfo.getClientInfo().getOriginIp() == null) {
            // getEndUserClientIp returns null in this class, so OriginIp stays null unless a
            // subclass or a ClientInfo-OriginIp header supplies it.
            requestInfo.getClientInfo().setOriginIp(getEndUserClientIp());
            if (log.isTraceEnabled()) {
                log.trace("Setting RequestInfo.EndUserClientIp to " + requestInfo.getClientInfo().getOriginIp());
            }
        }

        if (requestInfo.getClientInfo().getOperatingSystemName() == null) {
            // The OS name, OS version and runtime version defaults come from the JVM system
            // properties of this process, not from the calling client.
            requestInfo.getClientInfo().setOperatingSystemName(System.getProperty("os.name"));
            if (log.isTraceEnabled()) {
                log.trace("Setting RequestInfo.OperatingSystemName to "
                        + requestInfo.getClientInfo().getOperatingSystemName());
            }
        }

        if (requestInfo.getClientInfo().getOperatingSystemVersion() == null) {
            requestInfo.getClientInfo().setOperatingSystemVersion(System.getProperty("os.version"));
            if (log.isTraceEnabled()) {
                log.trace("Setting RequestInfo.OperatingSystemVersion to "
                        + requestInfo.getClientInfo().getOperatingSystemVersion());
            }
        }

        if (requestInfo.getClientInfo().getRuntimeVersion() == null) {
            requestInfo.getClientInfo().setRuntimeVersion(System.getProperty("java.version"));
            if (log.isTraceEnabled()) {
                log.trace(
                        "Setting RequestInfo.RuntimeVersion to " + requestInfo.getClientInfo().getRuntimeVersion());
            }
        }

        if (requestInfo.getClientInfo().getInstanceId() == null) {
            requestInfo.getClientInfo().setInstanceId(getInstanceId());
            // getStringInstanceId reads the id out of the InstanceId holder for the trace message.
            if (log.isTraceEnabled() && requestInfo.getClientInfo().getInstanceId() != null)
                log.trace("Setting RequestInfo.InstanceId to "
                        + getStringInstanceId(requestInfo.getClientInfo().getInstanceId()));
        }

        // domain version always gets explicitly set
        requestInfo.getClientInfo().setDomainVersion(getDomainVersion());
        if (log.isTraceEnabled()) {
            log.trace("Setting RequestInfo.DomainVersion to " + requestInfo.getClientInfo().getDomainVersion());
        }

        if (requestInfo.getClientInfo().getFrameworkVersion() == null) {
            requestInfo.getClientInfo().setFrameworkVersion(getFrameworkVersion());
            if (log.isTraceEnabled()) {
                log.trace("Setting RequestInfo.FrameworkVersion to "
                        + requestInfo.getClientInfo().getFrameworkVersion());
            }
        }

        if (requestInfo.getClientInfo().getMachineName() == null) {
            requestInfo.getClientInfo().setMachineName(getMachineName());
            if (log.isTraceEnabled()) {
                log.trace("Setting RequestInfo.MachineName to " + requestInfo.getClientInfo().getMachineName());
            }
        }

        if (requestInfo.getClientInfo().getInstanceTag() == null) {
            requestInfo.getClientInfo().setInstanceTag(getInstanceTag());
            if (log.isTraceEnabled()) {
                log.trace("Setting RequestInfo.InstanceTag to "
                        + requestInfo.getClientInfo().getInstanceTag());
            }
        }

        // A missing correlation id gets a fresh random UUID string, so each call without one
        // produces a different id.
        if (requestInfo.getCorrelationId() == null) {
            requestInfo.setCorrelationId(getCorrelationId());
            if (log.isTraceEnabled()) {
                log.trace("Setting RequestInfo.CorrelationId to " + requestInfo.getCorrelationId().getId());
            }
        }

        if (requestInfo.getTenant() == null) {
            String tenant = getTenant();
            // The tenant is stored only when configuration supplies a non-empty value; an empty
            // string leaves Tenant null.
            if (tenant != null && !tenant.isEmpty()) {
                requestInfo.setTenant(tenant);
                if (log.isTraceEnabled()) {
                    log.trace("Setting RequestInfo.Tenant to " + requestInfo.getTenant());
                }
            }
        }
    }

    @Override
    public void fill(Context context, Iterator<String> headersNames, HttpHeaders headers) {
        // Adapts JAX-RS headers lazily: the names iterator drives the loop, and each value is
        // looked up only as its name is reached. Only the first value of a multi-valued header is
        // used, through getRequestHeaderValue.
        Iterator<Header> iterator = new Iterator<Header>() {

            @Override
            public boolean hasNext() {
                return headersNames.hasNext();
            }

            @Override
            public Header next() {
                String headerName = headersNames.next();
                String headerValue = getRequestHeaderValue(headerName, headers);

                return new Header(headerName, headerValue);
            }

            // remove does nothing; the shared header loop only calls hasNext and next.
            @Override
            public void remove() {
            }

        };

        fill(context, iterator);
    }

    @Override
    public void fill(Context context, final Map<String, List<String>> headers) {
        // Adapts a map from header name to value list. Each entry becomes one Header whose values
        // are joined with commas, for example Accept -> [a, b] gives "a,b". Headers are visited in
        // the map's own iteration order.
        Iterator<Header> iterator = new Iterator<Header>() {

            Iterator<Map.Entry<String, List<String>>> entrySetIterator = headers.entrySet().iterator();

            @Override
            public boolean hasNext() {
                return entrySetIterator.hasNext();
            }

            @Override
            public Header next() {
                return new Header(entrySetIterator.next());
            }

            @Override
            public void remove() {
            }

        };

        fill(context, iterator);
    }

    public void fill(Context context, Iterator<String> headersNames, final Map<String, Object> headers) {
        // Adapts a map whose values are String or List<String>. Names come from the separate
        // iterator, so only names it yields are read, and a name missing from the map gives a null
        // value. Any other value type fails the cast in next().
        Iterator<Header> iterator = new Iterator<Header>() {

            @Override
            public boolean hasNext() {
                return headersNames.hasNext();
            }

            @SuppressWarnings("unchecked")
            @Override
            public Header next() {
                String headerName = headersNames.next();
                Object headerValue = headers.get(headerName);
                // A list value is joined with commas, so [x, y] gives "x,y". A missing key yields
                // null, which is not an instance of List and so goes through the String branch.
                if (headerValue instanceof List) {
                    return new Header(headerName, (List<String>) headerValue);
                } else {
                    return new Header(headerName, (String) headerValue);
                }
            }

            @Override
            public void remove() {
            }

        };

        fill(context, iterator);
    }

    /**
     * Fills a Context object with information from the provided headers.
     */
    private void fill(Context context, Iterator<Header> headersIterator) {
        // fill context
        RequestInfo requestInfo = context.getRequestInfo();
        // Client info is created up front and attached to the request, so every ClientInfo-*
        // header below has a target even when none arrives.
        OsaClientInfo clientInfo = requestInfo.getClientInfo();
        if (clientInfo == null) {
            clientInfo = new OsaClientInfo();
            requestInfo.setClientInfo(clientInfo);
        }
        // Extension item headers are gathered into these maps and merged into the item lists once,
        // after the loop; a repeated key keeps the last value put.
        Map<String, String> clientInfoHeaders = new HashMap<String, String>();
        Map<String, String> requestInfoHeaders = new HashMap<String, String>();

        // Each header takes exactly one branch of the chain below, with names matched
        // case-insensitively. For single-valued fields, a later header with the same name replaces
        // an earlier one.
        while (headersIterator.hasNext()) {
            Header header = headersIterator.next();

            if ("CorrelationId".equalsIgnoreCase(header.name)) {
                CorrelationId correlationId = new CorrelationId();
                correlationId.setId(header.value);
                requestInfo.setCorrelationId(correlationId);
            } else if ("ProductId".equalsIgnoreCase(header.name)) {
                ProductId productId = new ProductId();
                productId.setId(header.value);
                requestInfo.setProductId(productId);
            } else if ("ResourceId".equalsIgnoreCase(header.name)) {
                requestInfo.setResourceId(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "InstanceId")) {
                InstanceId instanceId = new InstanceId();
                instanceId.setId(header.value);
                clientInfo.setInstanceId(instanceId);
            } else if (matchOsaHeader(header.name, "ClientInfo", "ClientId")) {
                clientInfo.setClientId(new ClientId());
                clientInfo.getClientId().setId(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "DeviceModelVersion")) {
                // checked before DeviceModel, which is a prefix of this name
                clientInfo.setDeviceModelVersion(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "DeviceModel")) {
                clientInfo.setDeviceModel(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "InstanceTag")) {
                clientInfo.setInstanceTag(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "Locale")) {
                clientInfo.setLocale(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "MachineName")) {
                clientInfo.setMachineName(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "OperatingSystemName")) {
                clientInfo.setOperatingSystemName(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "OperatingSystemVersion")) {
                clientInfo.setOperatingSystemVersion(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "OriginIp")) {
                clientInfo.setOriginIp(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "Version")) {
                // Version is also a prefix test, so a name such as ClientInfo-VersionX also lands
                // here.
                clientInfo.setVersion(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "RuntimeName")) {
                clientInfo.setRuntimeName(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "RuntimeVersion")) {
                clientInfo.setRuntimeVersion(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "DomainVersion")) {
                clientInfo.setDomainVersion(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "FrameworkVersion")) {
                clientInfo.setFrameworkVersion(header.value);
            } else if (matchOsaHeader(header.name, "ClientInfo", "Timezone")) {
                clientInfo.setTimezone(header.value);
            } else if ("SecurityToken".equalsIgnoreCase(header.name)) {
                // security token
                try {
                    // The SecurityTokenHolder constructor parses the raw header value. Any failure
                    // becomes a 400 Bad Request fault built by the configured exception factory,
                    // and that exception ends the whole fill.
                    SecurityTokenHolder sth = new SecurityTokenHolder(header.value);
                    requestInfo.setSecurityToken(sth);
                } catch (Exception e) {
                    throw factoryProvider.getODataExceptionFactory().create(Response.Status.BAD_REQUEST,
                            UncategorizedCommonClientFault.class, "Invalid SecurityToken", e);
                }

            } else if ("X-Osa-Apikey".equalsIgnoreCase(header.name)) {
                // The list is created on first use and keys are appended to any already present,
                // so repeated X-Osa-Apikey headers accumulate. Duplicates are not removed here.
                if (requestInfo.getApikey() == null) {
                    requestInfo.setApikey(new ArrayList<String>());
                }
                // Splits on commas and drops the whitespace around them, so "k1 , k2,k3" gives
                // [k1, k2, k3]. A null value adds nothing but still leaves an empty list in place.
                String[] keys = header.value != null ? header.value.split("\\s*,\\s*") : new String[]{};
                requestInfo.getApikey().addAll(Arrays.asList(keys));
            } else if ("Tenant".equalsIgnoreCase(header.name)) {
                requestInfo.setTenant(header.value);
            } else if ("Permissions".equalsIgnoreCase(header.name)) {
                // The raw Permissions value is handed to the permissions token factory, and the
                // wrapper it returns is stored.
                PermissionsWrapper permissions = factoryProvider.getPermissionsTokenFactory().wrap(header.value);
                requestInfo.setPermissions(permissions);
            } else {
                // Names not matched above end up here. Extension item names go to the collection
                // maps; everything else, Authorization included, becomes an extra context header.
                String key = header.name;
                if (matchOsaHeader(header.name, "ClientInfo", "ExtensionItem")) {
                    // Strips both prefix parts and their two separator characters: 10 + 13 + 2 =
                    // 25, so ClientInfo-ExtensionItem-Color yields the key Color.
                    key = key.substring("ClientInfo".length() + "ExtensionItem".length() + 2);
                    clientInfoHeaders.put(key, header.value);
                } else if (matchOsaHeader(header.name, "RequestInfo", "ExtensionItem")) {
                    // Same cut with 11 + 13 + 2 = 26, so RequestInfo-ExtensionItem-Region yields
                    // the key Region.
                    key = key.substring("RequestInfo".length() + "ExtensionItem".length() + 2);
                    requestInfoHeaders.put(key, header.value);
                } else {
                    // any other header is kept as an extra header on the context
                    context.getExtraHeaders().put(key, header.value);
                }
            }

            // when enabled, a bearer token in the Authorization header is used as the security token
            if ("Authorization".equalsIgnoreCase(header.name) && useAuthHeader && requestInfo.getSecurityToken() == null
                    && header.value.startsWith("Bearer ")) {
                // Runs for every header after the branch chain above, so an "Authorization" header
                // is also stored in the extra headers. The name check here is case-insensitive,
                // like the other header names. The token is only taken when useAuthHeader is on
                // and no security token has been set yet. A "SecurityToken" header that comes
                // later still replaces it.
                String blob = header.value.substring("Bearer ".length()).trim();
                // A bearer token that cannot be decoded is only logged, and the loop goes on with
                // no security token. A SecurityToken header that cannot be parsed throws instead.
                try {
                    requestInfo.setSecurityToken(
                            new SecurityTokenHolder(SecurityTokenFactory.decodeSecurityToken(blob)));
                } catch (Exception e) {
                    log.error(
                            "Unable to convert Authorization bearer token to OSA SecurityToken.  "
                                    + "Invalid content.");

                }
            }
        }
        // merges previous headers with their new values.
        requestInfo.setExtensionItems(
                mergeToExtensionItems(requestInfo.getExtensionItems(), requestInfoHeaders));
        clientInfo.setExtensionItems(mergeToExtensionItems(clientInfo.getExtensionItems(), clientInfoHeaders));
    }

    /**
     * Matches the header against the path parts, joined by a single separator character of any
     * kind. The separator is not checked, and the last part need only be a prefix. For
     * (ClientInfo, Locale), "clientinfo-locale" matches ClientInfo at index 0, then Locale at
     * index 10 + 1 = 11; ClientInfo_Locale matches too.
     */
    private boolean matchOsaHeader(String header, String... path) {
        // Both the header and each part are lower-cased, which makes the match case-insensitive.
        header = header.toLowerCase();
        int index = 0;
        for (String part : path) {
            if (!header.startsWith(part.toLowerCase(), index)) {
                return false;
            }
            // Steps past the part and one separator character, using the part's length; the parts
            // passed in this class are ASCII, so their lower-case forms have the same length.
            index += part.length() + 1;
        }
        return true;
    }

    /**
     * Overwrites values in place and appends new keys. With items [A=1, B=2] and headers {B=5,
     * C=7}, the existing B item now holds 5 and a new item C=7 is added after A and B. New keys
     * are appended in HashMap iteration order, and a null items list is replaced by a new one.
     */
    private List<ExtensionItem> mergeToExtensionItems(List<ExtensionItem> items, Map<String, String> headers) {
        if (items == null) {
            items = new ArrayList<ExtensionItem>();
        }
        HashMap<String, ExtensionItem> itemsMap = new HashMap<String, ExtensionItem>();
        // If items hold several entries with the same key, the map keeps the last one, and only
        // that entry is updated.
        for (ExtensionItem ei : items) {
            itemsMap.put(ei.getKey(), ei);
        }
        for (String headerKey : headers.keySet()) {
            if (itemsMap.containsKey(headerKey)) {
                itemsMap.get(headerKey).setValue(headers.get(headerKey));
            } else {
                items.add(ExtensionItem.builder()
                        .setKey(headerKey)
                        .setValue(headers.get(headerKey))
                        .build());
            }
        }
        return items;
    }

    /**
     * Patches {@code requestInfo} with values from {@code patches} where the {@code requestInfo}'s values are not set.
     *
     * @return the patched {@code requestInfo}
     */
    public static RequestInfo patch(RequestInfo requestInfo, RequestInfo patches,
                                    boolean patchClientInfo) {
        // patch fills only fields of requestInfo that are null, so for single-valued fields the
        // caller's own values win; requestInfo is changed in place and returned. NoCache is copied
        // even when the patch's value is null, which leaves it null.
        if (requestInfo.getNoCache() == null) {
            requestInfo.setNoCache(patches.getNoCache());
        }
        // Api keys from both sides are combined rather than one side chosen; when requestInfo has
        // no list, it takes the patch's list.
        if (patches.getApikey() != null) {
            requestInfo.setApikey(requestInfo.getApikey() == null ?
                    patches.getApikey() : ListUtils.mergeWithoutDuplicates(requestInfo.getApikey(),
                    patches.getApikey()));
        }
        // For extension items, an existing key in requestInfo keeps its value, and only new keys
        // from patches are added.
        if (patches.getExtensionItems() != null) {
            requestInfo.setExtensionItems(mergeExtensionItems(requestInfo.getExtensionItems(),
                    patches.getExtensionItems()));
        }
        if (requestInfo.getCorrelationId() == null) {
            requestInfo.setCorrelationId(patches.getCorrelationId());
        }
        if (requestInfo.getProductId() == null) {
            requestInfo.setProductId(patches.getProductId());
        }
        if (requestInfo.getResourceId() == null) {
            requestInfo.setResourceId(patches.getResourceId());
        }
        if (requestInfo.getSecurityToken() == null) {
            requestInfo.setSecurityToken(patches.getSecurityToken());
        }
        if (requestInfo.getTenant() == null) {
            requestInfo.setTenant(patches.getTenant());
        }
        if (requestInfo.getPermissions() == null) {
            requestInfo.setPermissions(patches.getPermissions());
        }

        ClientInfo patchedClientInfo = patches.getClientInfo();
        // Client info is patched only when patchClientInfo is true and the patch has client info.
        // Only the fields below are handled, so DomainVersion, FrameworkVersion and RuntimeVersion
        // are never taken from patches.
        if ((patchedClientInfo != null) && patchClientInfo) {
            if (requestInfo.getClientInfo() == null) {
                requestInfo.setClientInfo(new OsaClientInfo());
            }

            ClientInfo clientInfo = requestInfo.getClientInfo();

            if (patchedClientInfo.getExtensionItems() != null) {
                clientInfo.setExtensionItems(mergeExtensionItems(clientInfo.getExtensionItems(),
                        patchedClientInfo.getExtensionItems()));
            }

            if (clientInfo.getClientId() == null) {
                clientInfo.setClientId(patchedClientInfo.getClientId());
            }

            if (clientInfo.getDeviceModel() == null) {
                clientInfo.setDeviceModel(patchedClientInfo.getDeviceModel());
            }

            if (clientInfo.getDeviceModelVersion() == null) {
                clientInfo.setDeviceModelVersion(patchedClientInfo.getDeviceModelVersion());
            }

            if (clientInfo.getInstanceId() == null) {
                clientInfo.setInstanceId(patchedClientInfo.getInstanceId());
            }

            if (clientInfo.getLocale() == null) {
                clientInfo.setLocale(patchedClientInfo.getLocale());
            }

            if (clientInfo.getInstanceTag() == null) {
                clientInfo.setInstanceTag(patchedClientInfo.getInstanceTag());
            }

            if (clientInfo.getMachineName() == null) {
                clientInfo.setMachineName(patchedClientInfo.getMachineName());
            }

            if (clientInfo.getOperatingSystemName() == null) {
                clientInfo.setOperatingSystemName(patchedClientInfo.getOperatingSystemName());
            }

            if (clientInfo.getOperatingSystemVersion() == null) {
                clientInfo.setOperatingSystemVersion(patchedClientInfo.getOperatingSystemVersion());
            }

            if (clientInfo.getOrigin() == null) {
                clientInfo.setOrigin(patchedClientInfo.getOrigin());
            }

            if (clientInfo.getOriginIp() == null) {
                clientInfo.setOriginIp(patchedClientInfo.getOriginIp());
            }

            if (clientInfo.getRuntimeName() == null) {
                clientInfo.setRuntimeName(patchedClientInfo.getRuntimeName());
            }

            if (clientInfo.getTimezone() == null) {
                clientInfo.setTimezone(patchedClientInfo.getTimezone());
            }

            if (clientInfo.getVersion() == null) {
                clientInfo.setVersion(patchedClientInfo.getVersion());
            }
        }

        return requestInfo;
    }

    /**
     * Merges {@code requestInfo} with values from {@code patches}, where non-null values override duplicate or previously null values within the {@code requestInfo}.
     *
     * @return the merged {@code requestInfo}
     */
    public static RequestInfo merge(RequestInfo requestInfo, RequestInfo patches,
                                    boolean mergeClientInfo) {
        // merge lets each non-null value in patches replace the one in requestInfo. For example, a
        // requestInfo tenant a with patch tenant b ends as b, while a null patch tenant keeps a.
        if (patches.getNoCache() != null) {
            requestInfo.setNoCache(patches.getNoCache());
        }
        if (patches.getApikey() != null) {
            if (requestInfo.getApikey() == null) {
                requestInfo.setApikey(patches.getApikey());
            } else {
                requestInfo.setApikey(ListUtils.mergeWithoutDuplicates(requestInfo.getApikey(),
                        patches.getApikey()));
            }
        }
        // Extension items are the exception: mergeExtensionItems keeps requestInfo's item for a
        // shared key, so merge does not override them.
        if (patches.getExtensionItems() != null) {
            requestInfo.setExtensionItems(mergeExtensionItems(requestInfo.getExtensionItems(),
                    patches.getExtensionItems()));
        }
        if (patches.getCorrelationId() != null) {
            requestInfo.setCorrelationId(patches.getCorrelationId());
        }
        if (patches.getProductId() != null) {
            requestInfo.setProductId(patches.getProductId());
        }
        if (patches.getResourceId() != null) {
            requestInfo.setResourceId(patches.getResourceId());
        }
        if (patches.getSecurityToken() != null) {
            requestInfo.setSecurityToken(patches.getSecurityToken());
        }
        if (patches.getTenant() != null) {
            requestInfo.setTenant(patches.getTenant());
        }
        if (patches.getPermissions() != null) {
            requestInfo.setPermissions(patches.getPermissions());
        }
        ClientInfo patchedClientInfo = patches.getClientInfo();
        // As in patch, the client info's DomainVersion, FrameworkVersion and RuntimeVersion are
        // not merged.
        if ((patchedClientInfo != null) && mergeClientInfo) {
            if (requestInfo.getClientInfo() == null) {
                requestInfo.setClientInfo(new OsaClientInfo());
            }

            ClientInfo clientInfo = requestInfo.getClientInfo();

            if (patchedClientInfo.getExtensionItems() != null) {
                clientInfo.setExtensionItems(mergeExtensionItems(clientInfo.getExtensionItems(),
                        patchedClientInfo.getExtensionItems()));
            }

            if (patchedClientInfo.getClientId() != null) {
                clientInfo.setClientId(patchedClientInfo.getClientId());
            }

            if (patchedClientInfo.getDeviceModel() != null) {
                clientInfo.setDeviceModel(patchedClientInfo.getDeviceModel());
            }

            if (patchedClientInfo.getDeviceModelVersion() != null) {
                clientInfo.setDeviceModelVersion(patchedClientInfo.getDeviceModelVersion());
            }

            if (patchedClientInfo.getInstanceId() != null) {
                clientInfo.setInstanceId(patchedClientInfo.getInstanceId());
            }

            if (patchedClientInfo.getLocale() != null) {
                clientInfo.setLocale(patchedClientInfo.getLocale());
            }

            if (patchedClientInfo.getInstanceTag() != null) {
                clientInfo.setInstanceTag(patchedClientInfo.getInstanceTag());
            }

            if (patchedClientInfo.getMachineName() != null) {
                clientInfo.setMachineName(patchedClientInfo.getMachineName());
            }

            if (patchedClientInfo.getOperatingSystemName() != null) {
                clientInfo.setOperatingSystemName(patchedClientInfo.getOperatingSystemName());
            }

            if (patchedClientInfo.getOperatingSystemVersion() != null) {
                clientInfo.setOperatingSystemVersion(patchedClientInfo.getOperatingSystemVersion());
            }

            if (patchedClientInfo.getOrigin() != null) {
                clientInfo.setOrigin(patchedClientInfo.getOrigin());
            }

            if (patchedClientInfo.getOriginIp() != null) {
                clientInfo.setOriginIp(patchedClientInfo.getOriginIp());
            }

            if (patchedClientInfo.getRuntimeName() != null) {
                clientInfo.setRuntimeName(patchedClientInfo.getRuntimeName());
            }

            if (patchedClientInfo.getTimezone() != null) {
                clientInfo.setTimezone(patchedClientInfo.getTimezone());
            }

            if (patchedClientInfo.getVersion() != null) {
                clientInfo.setVersion(patchedClientInfo.getVersion());
            }
        }

        return requestInfo;
    }

    /**
     * Appends each addition whose key is not already in target, and target items keep their values
     * and order. For example, target [A=1] with addition [A=9, B=2] gives [A=1, B=2]. targetKeys
     * is built once, so two additions sharing a new key are both appended. Callers pass only a
     * non-null addition.
     */
    private static List<ExtensionItem> mergeExtensionItems(List<ExtensionItem> target,
                                                           List<ExtensionItem> addition) {
        if (target == null) {
            target = new ArrayList<>();
        }

        HashSet<String> targetKeys = new HashSet<String>();
        for (ExtensionItem targetItem : target) {
            targetKeys.add(targetItem.getKey());
        }

        for (ExtensionItem additionalItem : addition) {
            if (!targetKeys.contains(additionalItem.getKey())) {
                target.add(additionalItem);
            }
        }

        return target;
    }

    /**
     * Fills out the instance identifier from the instance configuration.
     *
     * @return InstanceId
     */
    private InstanceId getInstanceId() {
        // Wraps the instance configuration's id in a new InstanceId on each call.
        InstanceId instanceId = new InstanceId();
        instanceId.setId(instanceConfiguration.getInstanceId());
        return instanceId;
    }

    /**
     * Fills out the domain version of the client.
     * <p>
     * Default: <tt>domainConfiguration.getDomainVersion()</tt>
     *
     * @return String
     */
    private String getDomainVersion() {
        return domainConfiguration.getDomainVersion();
    }

    /**
     * Fills out the framework version of the client.
     * <p>
     * Default: <tt>domainConfiguration.getOsaVersion()</tt>
     *
     * @return String
     */
    private String getFrameworkVersion() {
        return domainConfiguration.getOsaVersion();
    }

    /**
     * Get the current User.
     * <p>
     * Default: <tt>null</tt>
     */
    protected User getUser() {
        // Returns null unless a subclass overrides it.
        return null;
    }

    /**
     * Gets the end user IP address from the original request.
     * <p>
     * Default: <tt>null</tt>
     */
    protected String getEndUserClientIp() {
        // fill calls this only when OriginIp is still null after any header processing.
        return null;
    }

    /**
     * Gets the end user session ticket.
     */
    protected SessionTicket getSessionTicket() {
        // Returns null unless a subclass overrides it; the same holds for the caller and request
        // ticket hooks below.
        return null;
    }

    /**
     * Gets the caller session ticket.
     */
    protected SessionTicket getCallerTicket() {
        return null;
    }

    /**
     * Gets the original request session ticket.
     */
    protected SessionTicket getRequestTicket() {
        return null;
    }

    /**
     * Gets the timezone.
     * <p>
     * Default: <tt>System.getProperty(&quot;user.timezone&quot;)</tt>
     */
    protected String getTimezone() {
        // Reads the JVM property of this process, so by default it describes the server's
        // timezone, not the end user's.
        return System.getProperty("user.timezone");
    }

    /**
     * Gets the user's locale.
     * <p>
     * Default: <tt>System.getProperty(&quot;user.language&quot;)</tt>
     */
    protected String getLocale() {
        return System.getProperty("user.language");
    }

    /**
     * Gets the client id which made this request.
     * <p>
     * Default: <tt>'client.identifier'</tt> parameter in domain configuration, or <tt>'UnknownClientVersion'</tt>.
     */
    protected ClientId getClientId() {
        ClientId identifier = new ClientId();
        // A configured value is used as is. A missing property falls back to the fixed text
        // UnknownClientVersion, the same text used for a missing client.version.
        String identifierString = domainConfiguration.getConfigurationProperty("client.identifier");
        if (identifierString != null) {
            identifier.setId(identifierString);
        } else {
            identifier.setId("UnknownClientVersion");
        }
        return identifier;
    }

    /**
     * Gets the version of the client application.
     * <p>
     * Default: <tt>'client.version'</tt> parameter in domain configuration, or <tt>'UnknownClientVersion'</tt>.
     */
    protected String getClientApplicationVersion() {
        String version = domainConfiguration.getConfigurationProperty("client.version");
        if (version != null) {
            return version;
        } else {
            return "UnknownClientVersion";
        }
    }

    /**
     * Gets the client tenant.
     *
     * @return the requestInfo Tenant value.
     */
    protected String getTenant() {
        // May be null or empty; fill stores it only when it is non-empty.
        return domainConfiguration.getConfigurationProperty("tenant");
    }

    /**
     * Gets the correlationId.
     * <p>
     * Default: <tt>UUID.randomUUID().toString()</tt>
     */
    protected CorrelationId getCorrelationId() {
        // use a UUID
        String id = "" + UUID.randomUUID();

        // Prefixing "" converts the UUID to its standard 36-character string form.
        CorrelationId correlationId = new CorrelationId();
        correlationId.setId(id);

        return correlationId;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Get the name of the machine this requester is running on.
     * <p>
     * Default is <tt>instanceConfiguration.getHostName()</tt>.
     *
     * @return String machine name
     */
    protected String getMachineName() {
        return instanceConfiguration.getHostName();
    }

    /**
     * A unique identifier for an instance deployed to multiple nodes. This should not be confused with a HostName.
     */
    protected String getInstanceTag() {
        return instanceConfiguration.getInstanceTag();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Only instanceConfiguration is checked. A bean built with the no-arg constructor also
        // needs setDomainName before the one-argument fill, which reads domainConfiguration.
        if (instanceConfiguration == null) {
            throw new RuntimeException(
                    "DefaultRequestInfoFiller requires an instanceConfiguration object, but it was null");
        }
    }

    public void setDomainName(String domainName) {
        // A known name replaces the current configuration, with a warning only when it differs
        // from the current domain. An unknown name is logged as an error and keeps the current
        // configuration, or falls back to the first listed domain when none is set yet.
        if (Arrays.asList(instanceConfiguration.getDomainNames()).contains(domainName)) {
            if (this.domainConfiguration != null && !this.domainConfiguration.getDomainName()
                                                                             .equals(domainName)) {
                log.warn("Overwriting the domainConfiguration definition on the RequestInfoFiller from domain: "
                        + this.domainConfiguration.getDomainName() + " to " + domainName);
            }
            this.domainConfiguration = instanceConfiguration.getDomainConfiguration(domainName);
        } else {
            log.error(
                    "The supplied domainName: " + domainName
                            + " cannot be found in the configuration of this instance (InstanceConfiguration)");
            if (this.domainConfiguration == null) {
                String firstDomainName = instanceConfiguration.getDomainNames()[0];
                log.info(
                        "Setting the domainConfiguration to the first available domainName in the instance configuration: "
                                + firstDomainName);
                this.domainConfiguration = instanceConfiguration.getDomainConfiguration(firstDomainName);
            }
        }
        // Re-read from whichever configuration is now selected, so switching domains can turn
        // bearer-token handling on or off.
        this.useAuthHeader = domainConfiguration.getConfigurationPropertyAsBoolean("odata.use-auth-header", false);
    }

    private String getStringInstanceId(InstanceId instanceId) {
        if (instanceId == null) {
            return null;
        } else {
            return instanceId.getId();
        }
    }

    /**
     * One name and value pair shared by all header sources; list values are joined with commas so
     * multi-valued headers reach the loop as a single string.
     */
    private final class Header {
        String name;
        String value;

        Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        Header(Map.Entry<String, List<String>> header) {
            this.name = header.getKey();
            // StringUtils.join returns null for a null list, so the header value is then null.
            this.value = StringUtils.join(header.getValue(), ",");
        }

        Header(String name, List<String> headers) {
            this.name = name;
            this.value = StringUtils.join(headers, ",");
        }
    }

    private String getRequestHeaderValue(String fieldName, HttpHeaders headers) {
        // Returns only the first value; a missing or empty header gives null.
        List<String> l = headers.getRequestHeader(fieldName);
        return l == null || l.isEmpty() ? null : l.get(0);
    }
}
