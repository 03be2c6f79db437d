/*
 * Calls a logging interceptor that is held only as a Class and an Object, invoking its logRequest
 * and logResponse methods by reflection so this code needs no compile-time link to it. Each public
 * logRequest or logResponse call reads the body into a byte array, hands it to executeLogMethod as
 * a UTF-8 string along with the headers, content type, URI and method or status, and returns a new
 * stream over the same bytes. The ODataHeaders overloads first turn the headers into a map with
 * headersToMap. When isLogEnabled is false, the input stream is returned as is and the interceptor
 * is never called.
 */
package com.calvelio.osa.olingo.core.client.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.olingo.client.api.communication.header.ODataHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * External Logging interceptor wrapper (with library-like decoupling)
 */
public class LogInterceptorWrapper {

    /**
     * getMethods is called on this class for every log call; if it is null, the resulting
     * exception is caught and only logged at debug level.
     */
    private final Class<?> osaLoggingInterceptorClazz;
    private final Object osaLoggingInterceptor;
    /**
     * Fixed at construction; ClientInternalUtils.isLogEnabled only checks that a wrapper exists
     * and does not read this flag.
     */
    private final boolean isLogEnabled;

    public static final String CLIENT_LOGGER = "com.calvelio.osa.commons.interceptors.client.OsaLoggingInterceptor";
    /**
     * Matched by name only: the first public method with this name is invoked, so it must accept
     * (String, String, Map, String, String, String) for requests and the same with an
     * Integer-compatible status last for responses.
     */
    public static final String LOG_REQUEST = "logRequest";
    public static final String LOG_RESPONSE = "logResponse";

    private static final Logger LOG = LoggerFactory.getLogger(LogInterceptorWrapper.class);

    public LogInterceptorWrapper(Class<?> osaLoggingInterceptorClazz, Object osaLoggingInterceptor, boolean isLogEnabled) {
        this.osaLoggingInterceptorClazz = osaLoggingInterceptorClazz;
        this.osaLoggingInterceptor = osaLoggingInterceptor;
        this.isLogEnabled = isLogEnabled;
    }

    public InputStream logRequest(InputStream inputStream, String messageId, ODataHeaders oDataHeaders, String contentType, String uri, String httpMethod) {
        return logRequest(inputStream, messageId, headersToMap(oDataHeaders), contentType, uri, httpMethod);
    }

    public InputStream logRequest(InputStream inputStream, String messageId, Map<String, String> headers, String contentType, String uri, String httpMethod) {
        // The body is read fully into memory for logging. The caller must use the returned stream,
        // because the original one is consumed. If reading fails, an UncheckedIOException is thrown.
        InputStream processedStream = inputStream;
        if (isLogEnabled()) {
            byte[] payload = null;
            if (inputStream != null) {
                try {
                    // The whole body is held in memory, so a large payload costs its full size
                    // once as bytes and again as the logged string.
                    payload = IOUtils.toByteArray(inputStream);
                } catch (IOException e) {
                    LOG.debug("Stream is failed: {}", e.getMessage());
                    throw new UncheckedIOException(e);
                } finally {
                    // The original stream is closed even when reading fails, so it can never be
                    // reused after this call.
                    IOUtils.closeQuietly(inputStream);
                }
            }
            executeLogRequest(messageId, payload, headers, contentType, uri, httpMethod);
            // A null input stream stays null in the result, while the interceptor is still called
            // with a null body.
            if(payload != null){
                processedStream = new ByteArrayInputStream(payload);
            }

        }
        return processedStream;
    }

    public InputStream logResponse(InputStream inputStream, String messageId, ODataHeaders oDataHeaders, String contentType, String uri, int statusCode) {
        return logResponse(inputStream, messageId, headersToMap(oDataHeaders), contentType, uri, statusCode);
    }

    /**
     * Unlike logRequest, a read failure is only logged here: payload stays null, the interceptor
     * gets a null body, and the original stream, already closed in the finally block, is what gets
     * returned.
     */
    public InputStream logResponse(InputStream inputStream, String messageId, Map<String, String> headers, String contentType, String uri, int statusCode) {
        InputStream processedStream = inputStream;
        if (isLogEnabled()) {
            byte[] payload = null;
            if (inputStream != null) {
                try {
                    payload = IOUtils.toByteArray(inputStream);
                } catch (IOException e) {
                    LOG.debug("Stream is failed: {}", e.getMessage());
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            }
            executeLogResponse(messageId, payload, headers, contentType, uri, statusCode);
            if(payload != null){
                processedStream = new ByteArrayInputStream(payload);
            }

        }
        return processedStream;
    }


    public void executeLogRequest(String messageId, byte[] payload, Map<String, String> headers, String contentType, String uri, String httpMethod) {
        // The status code is null on the request path, and executeLogMethod picks the argument
        // list from the boolean.
        executeLogMethod(true, messageId, payload, headers, contentType, uri, httpMethod, null);
    }

    public void executeLogResponse(String messageId, byte[] payload, Map<String, String> headers, String contentType, String uri, int statusCode) {
        // The int status is boxed to Integer, and executeLogMethod passes it on as the last
        // argument.
        executeLogMethod(false, messageId, payload, headers, contentType, uri, null, statusCode);
    }

    private void executeLogMethod(boolean isRequest, String messageId, byte[] payload, Map<String, String> headers, String contentType, String uri,
                                 String httpMethod, Integer statusCode) {
        String methodName = null;
        if (isRequest) {
            methodName = LOG_REQUEST;
        } else {
            methodName = LOG_RESPONSE;
        }
        try {
            Method logMethod = null;
            // getMethods also lists inherited public methods, and the loop stops at the first name
            // match.
            for (Method method : osaLoggingInterceptorClazz.getMethods()) {
                if (methodName.equals(method.getName())) {
                    logMethod = method;
                    // method is found
                    break;
                }
            }
            if (logMethod == null) {
                // Thrown only to be caught below; this and any reflection or interceptor error,
                // including one thrown inside the logged method, are logged at debug level, so
                // logging never breaks the HTTP exchange.
                throw new NoSuchMethodException("Method " + methodName + " is not found.");
            }
            if (isRequest) {
                logMethod.invoke(this.osaLoggingInterceptor, messageId, payloadToString(payload), headers, contentType, uri, httpMethod);
            } else {
                logMethod.invoke(this.osaLoggingInterceptor, messageId, payloadToString(payload), headers, contentType, uri, statusCode);
            }
        } catch (Exception e) {
            LOG.debug("Logging is failed: {}", e.getMessage());
        }
    }

    private String payloadToString(byte[] payload) throws IOException {
        String result = null;
        if (payload != null) {
            // Lines are joined with CRLF, so every line, the last included, ends with "\r\n". For
            // example, the bytes of "a\nb" become "a\r\nb\r\n", and an empty array gives "".
            try (BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(new ByteArrayInputStream(payload), StandardCharsets.UTF_8))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append("\r\n");
                }
                result = stringBuilder.toString();
            }
        }
        return result;
    }

    /**
     * A null ODataHeaders gives an empty map rather than null. Each name maps to the single string
     * from getHeader, and the HashMap does not keep header order.
     */
    private Map<String, String> headersToMap(ODataHeaders oDataHeaders) {
        Map<String, String> headerMap = new HashMap<>();
        if (oDataHeaders != null) {
            Collection<String> headerNames = oDataHeaders.getHeaderNames();
            Iterator<String> item =  headerNames.iterator();
            while(item.hasNext()){
                String name = item.next();
                headerMap.put(name, oDataHeaders.getHeader(name));
            }
        }
        return headerMap;
    }

    public Class<?> getOsaLoggingInterceptorClazz() {
        return osaLoggingInterceptorClazz;
    }

    public Object getOsaLoggingInterceptor() {
        return osaLoggingInterceptor;
    }

    /**
     * Both logRequest and logResponse check this flag before they read the stream.
     */
    public boolean isLogEnabled() {
        return isLogEnabled;
    }

}
