/*
 * Configures an Apache HttpClient builder from the properties of a DomainConfiguration.
 * getHttpClientBuilder creates one builder and passes it through the setters for socket timeout,
 * proxy routing, pool limits, connection time-to-live, idle eviction and default request timeouts.
 * It then installs an HTTP processor whose first request step adds the configured Basic
 * Authorization and API-key headers. The property-reading setters keep a default, or leave the
 * builder setting alone, when a value is empty, and they log instead of throwing when a value does
 * not parse. getCompress and getCompressThreshold only read settings and never touch a builder.
 */
package com.calvelio.osa.odata.commons.core.client;

import com.calvelio.osa.commons.config.Bindings;
import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.commons.utils.StringUtil;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.RequestAcceptEncoding;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.RequestAuthCache;
import org.apache.http.client.protocol.RequestClientConnControl;
import org.apache.http.client.protocol.RequestDefaultHeaders;
import org.apache.http.client.protocol.RequestExpectContinue;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestTargetHost;
import org.slf4j.LoggerFactory;

/**
 * Implementers get all behaviour through default methods, and the private helpers are reachable
 * only from those defaults. The interface holds no instance state, so one implementing object can
 * build clients for several configurations.
 */
public interface ApacheHttpClient {

    /**
     * The processor set last replaces the chain the builder would otherwise assemble itself, so the
     * credentials interceptor is placed first in that processor.
     */
    default HttpClientBuilder getHttpClientBuilder(final DomainConfiguration domainConfiguration) {
        // A new builder is created on each call, so settings from one DomainConfiguration never
        // leak into a client built for another.
        final HttpClientBuilder hcBuilder = HttpClients.custom();
        // Each of these setters writes a different builder setting, so their order among
        // themselves does not change the result.
        this.setSoTimeout(hcBuilder, domainConfiguration);
        this.setProxy(hcBuilder, domainConfiguration);
        this.setMaxConnTotal(hcBuilder, domainConfiguration);
        this.setMaxConnPerRoute(hcBuilder, domainConfiguration);
        this.setConnectionTime(hcBuilder, domainConfiguration);
        this.setIdleConnectionTimeout(hcBuilder, domainConfiguration);
        this.setDefaultRequestConfig(hcBuilder, domainConfiguration);
        // HttpProcessor extends both interceptor interfaces. The two casts below pick which add
        // overload is used, so the whole processor lands once in the request chain and once in the
        // response chain, after the credentials step.
        final HttpProcessor processor = this.buildHttpProcessor();
        hcBuilder.setHttpProcessor(HttpProcessorBuilder.create()
                .add(this.credentialsInterceptor(domainConfiguration))
                .add((HttpRequestInterceptor) processor)
                .add((HttpResponseInterceptor) processor)
                .build());
        return hcBuilder;
    }

    /**
     * Builds the request/response interceptor chain used in place of the builder's default one.
     *
     * @return the assembled HttpProcessor
     */
    default HttpProcessor buildHttpProcessor() {

        // Request steps run in insertion order: default headers, content headers, target host,
        // connection control and Expect handling, then cookies, Accept-Encoding and the auth
        // cache. The two response steps process cookies and then decode compressed bodies.
        HttpProcessorBuilder httpProcessorBuilder = HttpProcessorBuilder.create();

        // RequestContent(true) overwrites any Content-Length or Transfer-Encoding header already
        // on the request instead of rejecting the request.
        httpProcessorBuilder.addAll(
                new RequestDefaultHeaders(),
                new RequestContent(true),
                new RequestTargetHost(),
                new RequestClientConnControl(),
                new RequestExpectContinue());

        httpProcessorBuilder.add(new RequestAddCookies());
        httpProcessorBuilder.add(new RequestAcceptEncoding());
        httpProcessorBuilder.add(new RequestAuthCache());
        httpProcessorBuilder.add(new ResponseProcessCookies());
        // ResponseContentEncoding decompresses gzip or deflate response bodies, matching the
        // encodings that RequestAcceptEncoding advertises.
        httpProcessorBuilder.add(new ResponseContentEncoding());

        return httpProcessorBuilder.build();
    }

    /**
     * setDefaultHeaders replaces any earlier default-header list on the builder with this single
     * header.
     */
    default void setAcceptHeader(final HttpClientBuilder hcBuilder) {
        Header header = new BasicHeader("Accept-Encoding", "gzip, deflate");
        hcBuilder.setDefaultHeaders(Arrays.asList(header));
    }

    /**
     * Returns the applied timeout in milliseconds, so a caller can pass a null builder just to
     * read the value. For example, "30000" gives 30000, while "30s" logs an error and gives 60000.
     * Any parsed int is passed on unchanged, including zero, which sockets treat as no timeout.
     */
    default int setSoTimeout(final HttpClientBuilder hcBuilder, final DomainConfiguration domainConfiguration) {
        int soTimeoutMilliseconds = 60000;
        final String soTimeout = domainConfiguration.getEffectiveProperties().getProperty("http.soTimeout");
        if (!StringUtil.isEmpty(soTimeout, true)) {
            try {
                soTimeoutMilliseconds = Integer.parseInt(soTimeout);
            } catch (NumberFormatException e) {
                LoggerFactory.getLogger(ApacheHttpClient.class)
                        .error("Invalid {} value: '{}' is not a number. Using default 60000", "http.soTimeout",
                                soTimeout);
            }
        }
        // The builder receives a SocketConfig holding only this timeout, so every other socket
        // option keeps its library default.
        if (hcBuilder != null) {
            hcBuilder.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(soTimeoutMilliseconds).build());
        }
        return soTimeoutMilliseconds;
    }

    /**
     * Picks the proxy in strict order: the environment proxy, then the configured httpproxy.server
     * and httpproxy.port, then the JVM proxy selector. The first source found ends the search,
     * even when setting it up fails.
     */
    default void setProxy(final HttpClientBuilder hcBuilder, final DomainConfiguration domainConfiguration) {

        // system env
        String systemEnvProxy =
                domainConfiguration.getEnvironmentProperty("https_proxy");
        String protocol = "https";
        // http_proxy is read only when https_proxy is null. An https_proxy set to an empty value
        // skips both environment variables and falls through to the configured proxy.
        if (systemEnvProxy == null) {
            systemEnvProxy = domainConfiguration.getEnvironmentProperty("http_proxy");
            protocol = "http";
        }

        if (!StringUtil.isEmpty(systemEnvProxy, true)) {
            if (!systemEnvProxy.contains("://")) {
                systemEnvProxy = protocol + "://" + systemEnvProxy;
            }

            try {
                URL url = new URL(systemEnvProxy);
                final HttpHost proxy = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
                hcBuilder.setRoutePlanner(routePlanner);
            } catch (Exception e) {
                LoggerFactory.getLogger(ApacheHttpClient.class)
                        .error("Configured system env proxy '{}' setup fails: {}", systemEnvProxy, e.getMessage());
            }

            return;
        }

        // OData proxy
        String hostName = domainConfiguration.getConfigurationProperty("httpproxy.server");
        String hostPort = domainConfiguration.getConfigurationProperty("httpproxy.port");

        // Both server and port must be non-empty. With only one of them set, this block is skipped
        // and the JVM selector is used.
        if (!StringUtil.isEmpty(hostName, true) && !StringUtil.isEmpty(hostPort, true)) {
            try {
                // A non-numeric port throws NumberFormatException, which the catch below handles.
                // The two-argument HttpHost uses the default http scheme.
                final int port = Integer.parseInt(hostPort);
                final HttpHost proxy = new HttpHost(hostName, port);
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
                hcBuilder.setRoutePlanner(routePlanner);
            } catch (Exception e) {
                LoggerFactory.getLogger(ApacheHttpClient.class)
                        .error(String.format("Configured OData proxy '%s:%s' setup fails: %s", hostName, hostPort,
                                e.getMessage()));
            }

            return;
        }

        // JVM proxy fallback
        HttpRoutePlanner routePlanner = new SystemDefaultRoutePlanner(ProxySelector.getDefault());
        hcBuilder.setRoutePlanner(routePlanner);
    }

    /**
     * The check is a case-sensitive substring match: "gzip, deflate" gives true, while "GZIP",
     * "deflate" or an empty value gives false.
     */
    default boolean getCompress(final DomainConfiguration domainConfiguration) {
        final String acceptEncoding =
                domainConfiguration.getEffectiveProperties().getProperty("odata.accept.encoding");
        return !StringUtil.isEmpty(acceptEncoding) && acceptEncoding.contains("gzip");
    }

    /**
     * Falls back to 1024 when the property is empty or not an integer. For example, "2048" gives
     * 2048, while "2k" logs an error and gives 1024.
     */
    default int getCompressThreshold(final DomainConfiguration domainConfiguration) {
        int threshold = 1024;
        final String thresholdStr = domainConfiguration.getEffectiveProperties().getProperty("odata.compress.threshold");
        if (!StringUtil.isEmpty(thresholdStr)) {
            try {
                threshold = Integer.parseInt(thresholdStr);
            } catch (NumberFormatException e) {
                LoggerFactory.getLogger(ApacheHttpClient.class)
                        .error("Invalid {} value: '{}' is not a number. Using default 1024",
                                "odata.compress.threshold", thresholdStr);
            }
        }
        return threshold;
    }

    /**
     * No default is applied here: an empty or unparseable value leaves the builder's own total
     * pool limit in place.
     */
    default void setMaxConnTotal(final HttpClientBuilder hcBuilder, final DomainConfiguration domainConfiguration) {
        final String maxConnTotal = domainConfiguration.getEffectiveProperties().getProperty("http.maxConnTotal");
        if (!StringUtil.isEmpty(maxConnTotal)) {
            try {
                hcBuilder.setMaxConnTotal(Integer.parseInt(maxConnTotal));
            } catch (NumberFormatException e) {
                LoggerFactory.getLogger(ApacheHttpClient.class)
                        .error("Invalid {} value: '{}' is not a number.", "http.maxConnTotal", maxConnTotal);
            }
        }
    }

    /**
     * Follows the same rule as the total limit, applied to the per-route cap.
     */
    default void setMaxConnPerRoute(final HttpClientBuilder hcBuilder, final DomainConfiguration domainConfiguration) {
        final String maxConnPerRoute =
                domainConfiguration.getEffectiveProperties().getProperty("http.maxConnPerRoute");
        if (!StringUtil.isEmpty(maxConnPerRoute)) {
            try {
                hcBuilder.setMaxConnPerRoute(Integer.parseInt(maxConnPerRoute));
            } catch (NumberFormatException e) {
                LoggerFactory.getLogger(ApacheHttpClient.class)
                        .error("Invalid {} value: '{}' is not a number.", "http.maxConnPerRoute", maxConnPerRoute);
            }
        }
    }

    /**
     * The time unit is resolved only when a TTL value is present. For example, "5" with unit
     * "MINUTES" sets a five-minute lifetime, and "5" with no unit property means five seconds. If
     * the value does not parse, nothing is set, even when the unit was valid.
     */
    default void setConnectionTime(final HttpClientBuilder hcBuilder, final DomainConfiguration domainConfiguration) {
        final String connTimeToLive =
                domainConfiguration.getEffectiveProperties().getProperty("http.connectionTimeToLive");
        if (!StringUtil.isEmpty(connTimeToLive)) {
            TimeUnit timeUnit = getTtlTimeUnit(domainConfiguration);

            try {
                hcBuilder.setConnectionTimeToLive(Integer.parseInt(connTimeToLive), timeUnit);
            } catch (NumberFormatException e) {
                LoggerFactory.getLogger(ApacheHttpClient.class)
                        .error("Invalid {} value: '{}' is not a number.", "http.connectionTimeToLive",
                                connTimeToLive);
            }
        }
    }

    /**
     * TimeUnit.valueOf needs the exact enum constant name, so "MINUTES" works while "minutes" or
     * "min" logs an error and keeps SECONDS.
     */
    private TimeUnit getTtlTimeUnit(final DomainConfiguration domainConfiguration) {
        TimeUnit timeUnit = TimeUnit.SECONDS;
        final String connTimeToLiveTimeUnit =
                domainConfiguration.getEffectiveProperties().getProperty("http.connectionTimeToLiveTimeUnit");
        if (!StringUtil.isEmpty(connTimeToLiveTimeUnit)) {
            try {
                timeUnit = TimeUnit.valueOf(connTimeToLiveTimeUnit);
            } catch (IllegalArgumentException e) {
                LoggerFactory.getLogger(ApacheHttpClient.class)
                        .error("Invalid {} value: '{}' is not a TimeUnit. Default is SECONDS",
                                "http.connectionTimeToLiveTimeUnit",
                                connTimeToLiveTimeUnit);
            }
        }
        return timeUnit;
    }

    /**
     * Returns null unless both parts are non-empty. Otherwise it encodes "username:password" as
     * UTF-8 and then Base64; for example, user "a" and password "b" give "Basic YTpi".
     */
    private BasicHeader buildAuthHeader(final String username, final String password) {
        BasicHeader result = null;
        if (!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password)) {
            String auth = username + ":" + password;
            byte[] encodedAuth = Base64.getEncoder()
                    .encode(auth.getBytes(StandardCharsets.UTF_8));
            String authHeader = "Basic " + new String(encodedAuth);
            result = new BasicHeader(HttpHeaders.AUTHORIZATION, authHeader);
        }
        return result;
    }

    /**
     * Looks up the per-URI credentials first, then replaces them with odata.username and
     * odata.password when both are set, so the properties win over a URI-specific entry. Returns
     * null when neither source yields a usable pair.
     */
    private Header getAuthHeader(final HttpRequest request, final DomainConfiguration domainConfiguration) {
        String[] credentials = domainConfiguration.getBasicAuthCredentials(Bindings.odata,
                request.getRequestLine()
                        .getUri());
        Header header = null;
        if (credentials != null) {
            // Reads the username from index 0 and the password from index 1 of the returned array.
            header = buildAuthHeader(credentials[0], credentials[1]);
        }

        String username = domainConfiguration.getEffectiveProperties()
                .getProperty("odata.username");
        String password = domainConfiguration.getEffectiveProperties()
                .getProperty("odata.password");
        if (!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password)) {
            header = buildAuthHeader(username, password);
        }

        return header;
    }

    /**
     * Sends the whole security.apikey.init value as one header. The enabled flag must parse as
     * true, case-insensitively; any other value, including a missing one, counts as false.
     */
    private Header getApiKeyHeader(final DomainConfiguration domainConfiguration) {
        Header header = null;
        String apiKeys =
                domainConfiguration.getEffectiveProperties().getProperty("security.apikey.init");
        if (Boolean.parseBoolean(domainConfiguration.getEffectiveProperties().getProperty("security.apikey.enabled"))
                && !StringUtil.isEmpty(apiKeys)) {
            header = new BasicHeader("X-Osa-Apikey", apiKeys);
        }

        return header;
    }

    /**
     * Walks all headers, matching names without regard to case, and keeps the last match with a
     * non-empty value. It returns null when no matching header has a non-empty value, which the
     * interceptor reads as the client not having set one.
     */
    private String getLastHeaderValueIgnoreCase(final HttpMessage httpMessage, final String hName) {
        String value = null;
        for (final Header h : httpMessage.getAllHeaders()) {
            if (h.getName().equalsIgnoreCase(hName)) {
                final String v = h.getValue();
                if (!StringUtil.isEmpty(v, true)) {
                    value = v;
                }
            }
        }

        return value;
    }

    /**
     * Adds the same credentials step at the head of the builder's own interceptor chain.
     */
    default void setCredentials(final HttpClientBuilder hcBuilder, final DomainConfiguration domainConfig) {
        hcBuilder.addInterceptorFirst(this.credentialsInterceptor(domainConfig));
    }

    /**
     * Each call builds a new interceptor bound to one configuration. Its properties are read again
     * on every request rather than captured once.
     */
    private HttpRequestInterceptor credentialsInterceptor(final DomainConfiguration domainConfiguration) {
        // headers already set by the client take precedence over the configured ones
        return new HttpRequestInterceptor() {
            @Override public void process(final HttpRequest request, final HttpContext context) throws
                    HttpException, IOException {
                // The header is computed per request because the Basic credentials can depend on
                // the request URI.
                Header authHeader = getAuthHeader(request, domainConfiguration);
                if (authHeader != null) {
                    String clientAuthHeader = getLastHeaderValueIgnoreCase(request, HttpHeaders.AUTHORIZATION);
                    // A request that already carries a non-empty Authorization header keeps it,
                    // and only a warning is logged. An empty one is overwritten by setHeader,
                    // which replaces a same-named header.
                    if (clientAuthHeader != null) {
                        LoggerFactory.getLogger(ApacheHttpClient.class)
                                .warn("OData Basic Authorization header was overridden by client");
                    } else {
                        request.setHeader(authHeader);
                    }
                }

                // The API key is handled independently of Authorization, so a request can get
                // either header, both or neither.
                Header apiKeyHeader = getApiKeyHeader(domainConfiguration);
                if (apiKeyHeader != null) {
                    String clientApikeyHeader = getLastHeaderValueIgnoreCase(request, "X-Osa-Apikey");
                    if (clientApikeyHeader != null) {
                        LoggerFactory.getLogger(ApacheHttpClient.class)
                                .warn("OData 'X_Osa_Apikey' header was overridden by client");
                    } else {
                        request.setHeader(apiKeyHeader);
                    }
                }
            }
        };
    }

    /**
     * Returns the applied value in seconds, 150 unless the property parses, and a null builder
     * just yields the value. For example, "300" makes the built client evict connections idle for
     * more than five minutes.
     */
    default long setIdleConnectionTimeout(final HttpClientBuilder hcBuilder, final DomainConfiguration domainConfiguration) {
        String idleConnectionTimeout = domainConfiguration.getEffectiveProperties()
                .getProperty("http.idleConnectionTimeout");

        long idleConnectionTimeoutSeconds = 150;

        if (!StringUtil.isEmpty(idleConnectionTimeout)) {
            try {
                idleConnectionTimeoutSeconds = Long.parseLong(idleConnectionTimeout);
            } catch (NumberFormatException e) {
                LoggerFactory.getLogger(ApacheHttpClient.class)
                        .error("Invalid {} value: '{}' is not a number. Using default 150 seconds",
                                "http.idleConnectionTimeout",
                                idleConnectionTimeout);
            }
        }

        if (hcBuilder != null) {
            hcBuilder.evictIdleConnections(idleConnectionTimeoutSeconds, TimeUnit.SECONDS);
        }

        return idleConnectionTimeoutSeconds;
    }

    default void setDefaultRequestConfig(final HttpClientBuilder hcBuilder, final DomainConfiguration domainConfiguration) {

        // Starting from a copy of RequestConfig.DEFAULT keeps every setting not named here at its
        // library default.
        RequestConfig.Builder builder = RequestConfig.copy(RequestConfig.DEFAULT);

        //connect timeout
        String connectTimeout = domainConfiguration.getEffectiveProperties().getProperty("http.connectTimeout");
        // Values are in milliseconds. An unparseable value is logged at warn level, not error, and
        // the default is kept.
        if (!StringUtil.isEmpty(connectTimeout)) {
            try {
                int connectTimeoutMillis = Integer.parseInt(connectTimeout);
                builder.setConnectTimeout(connectTimeoutMillis);
            } catch (NumberFormatException e) {
                LoggerFactory.getLogger(ApacheHttpClient.class)
                        .warn("Invalid {} value: '{}' is not a number.", "http.connectTimeout", connectTimeout);
            }
        }

        //connect manager timeout
        String connectMgrTimeout = domainConfiguration.getEffectiveProperties().getProperty("http.connectManagerTimeout");
        // The connection request timeout bounds how long a request waits to lease a connection
        // from the pool.
        if (!StringUtil.isEmpty(connectMgrTimeout)) {
            try {
                int connectMgrTimeoutMillis = Integer.parseInt(connectMgrTimeout);
                builder.setConnectionRequestTimeout(connectMgrTimeoutMillis);
            } catch (NumberFormatException e) {
                LoggerFactory.getLogger(ApacheHttpClient.class)
                        .warn("Invalid {} value: '{}' is not a number.", "http.connectManagerTimeout", connectMgrTimeout);
            }
        }

        // This replaces any earlier default request config. RequestConfig.DEFAULT leaves the
        // socket timeout undefined, so the read timeout still comes from the SocketConfig set by
        // setSoTimeout.
        hcBuilder.setDefaultRequestConfig(builder.build());
    }
}
