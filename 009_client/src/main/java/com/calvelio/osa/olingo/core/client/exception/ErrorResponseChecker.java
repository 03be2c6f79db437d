/*
 * Turns an HTTP response with an error status, or with an AsyncResult header of 400 or more, into
 * an Olingo exception and throws it. checkResponse calls checkStatus, which records the response
 * headers in a thread-local map and reads the body. It reads through the client's log interceptor
 * when one exists and a Content-Type is set, then parses an ODataError. checkResponse then
 * rewrites any server error as an ODataClientErrorException carrying a generic error, so that is
 * the only OData exception callers receive from it. The recorded headers stay readable through
 * getHeaders until clean removes them.
 */
package com.calvelio.osa.olingo.core.client.exception;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.olingo.core.client.AbstractClient;
import com.calvelio.osa.olingo.core.client.utils.LogInterceptorWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.ODataServerErrorException;
import org.apache.olingo.client.api.serialization.ODataDeserializerException;
import org.apache.olingo.commons.api.ex.ODataError;
import org.apache.olingo.commons.api.ex.ODataRuntimeException;
import org.apache.olingo.commons.api.format.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks HTTP responses for errors and throws the matching OData exception.
 */
public class ErrorResponseChecker {

    protected static final Logger LOG = LoggerFactory.getLogger(ErrorResponseChecker.class);

    /**
     * Headers of the last error response seen on the current thread; they are set only when an
     * error is detected, so a successful call leaves the previous value in place.
     */
    private ThreadLocal<Map<String, String>> headers = new ThreadLocal<>();

    private static final String DESERIALIZE_ERROR = "Error deserializing response";

    public void checkResponse(final AbstractClient odataClient,
                              final HttpResponse response,
                              final String accept,
                              final String messageId,
                              final String address) {
        try {
            // Without an entity the status is never examined, so even a 500 response with no body
            // returns normally.
            if (response.getEntity() != null) {
                Object error = checkStatus(odataClient, response, accept, messageId, address);
                if (error != null) {
                    if (error instanceof ODataServerErrorException) {
                        Map<String, String> details = new HashMap<>();
                        String cause = "";
                        // A cause's stack trace is stored under the inner error key Fault; with no
                        // cause, the inner error map stays empty.
                        if (((ODataRuntimeException) error).getCause() != null) {
                            cause = ExceptionUtils.getStackTrace(((ODataRuntimeException) error).getCause());
                        }
                        if (!cause.isEmpty()) {
                            details.put("Fault", cause);
                        }
                        // The code is the three characters after the first space of the message:
                        // for "HTTP/1.1 500 Internal Server Error", codeStart is 8 and the code is
                        // "500".
                        int codeStart = ((ODataRuntimeException) error).getMessage().indexOf(' ');
                        String code = ((ODataRuntimeException) error).getMessage().substring(codeStart + 1, codeStart + 4);
                        error = new ODataClientErrorException(response.getStatusLine(), getGenericError(code, ((ODataRuntimeException) error).getMessage(), details));
                    }
                    throw (ODataRuntimeException) error;
                }

            }
        } catch (UnsupportedOperationException | IOException e) {
            // IO failures while reading or closing the body, and UnsupportedOperationException
            // from getContent, are wrapped as an unchecked OsaRuntimeException.
            throw new OsaRuntimeException(e);
        }
    }

    private ODataError getGenericError(final String code, final String errorMsg, final Map<String, String> innerError) {
        ODataError error = new ODataError();
        error.setCode(code);
        error.setMessage(errorMsg);
        error.setInnerError(innerError);
        return error;
    }

    private ODataRuntimeException checkStatus(final AbstractClient odataClient,
                                              final HttpResponse response,
                                              final String accept,
                                              final String messageId,
                                              final String address) throws UnsupportedOperationException, IOException {
        Object exception = null;
        int statusCode = response.getStatusLine().getStatusCode();
        int asyncErrorCode = getAsyncResult(response);

        // Either the real status or the AsyncResult status can mark the response as failed, for
        // example a status of 200 with an AsyncResult of 404.
        if (statusCode >= 400 || asyncErrorCode >= 400) {
            headers.set(headersToMap(response.getAllHeaders()));

            InputStream src = null;

            try {
                // With status 200 and AsyncResult 404 this is true; with status 500 and no
                // AsyncResult header (asyncErrorCode 0) it is false.
                final boolean is4xx = statusCode >= 400 && statusCode < 500 || asyncErrorCode >= 400 && asyncErrorCode < 500;

                LogInterceptorWrapper logInterceptorWrapper = odataClient.getLogInterceptorWrapper();

                // The log interceptor receives the body stream and returns the stream to read
                // from, so parsing uses whatever it hands back.
                if(logInterceptorWrapper != null && response.getFirstHeader("Content-Type") != null) {
                    src = logInterceptorWrapper.logResponse(response.getEntity().getContent(), messageId, headers.get(),
                            response.getFirstHeader("Content-Type").getValue(), address, statusCode);
                } else {
                    src = response.getEntity().getContent();
                }

                // A null stream leaves only the status to classify: 4xx gives a client error, and
                // anything else gives a server error.
                if (src == null) {
                    if (is4xx) {
                        exception = new ODataClientErrorException(response.getStatusLine());
                    } else {
                        exception = new ODataServerErrorException(response.getStatusLine());
                    }
                } else {
                    // Any Accept value containing xml selects Atom XML; everything else, including
                    // application/json, is parsed as JSON.
                    final ContentType contentType = accept.contains("xml")
                            ? ContentType.APPLICATION_ATOM_XML : ContentType.JSON;

                    ODataError error = null;
                    // Parse failures are logged, with the stack trace only at debug or trace
                    // level, and then fall back to a generic error.
                    try {
                        error = odataClient.getReader().readError(src, contentType);
                    } catch (RuntimeException | ODataDeserializerException e) {
                        if (LOG.isDebugEnabled() || LOG.isTraceEnabled()) {
                            LOG.debug(DESERIALIZE_ERROR, e);
                        } else {
                            LOG.warn(DESERIALIZE_ERROR);
                        }
                    }
                    if (error == null) {
                        // The fallback uses the real status as its code and the reason phrase as
                        // its message, for example code "503" with "Service Unavailable".
                        error = getGenericError(String.valueOf(statusCode), response.getStatusLine().getReasonPhrase(), null);
                    }

                    // A 5xx body that still carries details or inner error entries is treated as a
                    // client error, so its parsed ODataError is kept; a plain server error keeps
                    // only the status line.
                    if (is4xx || error.getDetails() != null && !error.getDetails().isEmpty()
                            || error.getInnerError() != null && !error.getInnerError().isEmpty()) {

                        exception = new ODataClientErrorException(response.getStatusLine(), error);
                    } else {
                        exception = new ODataServerErrorException(response.getStatusLine());
                    }
                }
            } finally {
                // The body stream is closed whether or not parsing succeeded.
                if (src != null) {
                    src.close();
                }
            }
        }

        return (ODataRuntimeException) exception;
    }

    private Map<String, String> headersToMap(Header[] headers) {
        Map<String, String> headerMap = new HashMap<>();
        if (headers != null) {
            for (Header h : headers) {
                headerMap.put(h.getName(), h.getValue());
            }
        }
        return headerMap;
    }

    /**
     * Returns the first non-empty AsyncResult header, matched in any letter case and parsed as an
     * integer, or 0 when there is none.
     */
    private int getAsyncResult(HttpResponse response) {
        int asyncError = 0;
        // check whether an AsyncResult header carries a status code
        for (Header h : response.getAllHeaders()) {
            if ("AsyncResult".equalsIgnoreCase(h.getName()) && !h.getValue().isEmpty()){
                asyncError = Integer.parseInt(h.getValue());
                break;
            }
        }
        return asyncError;
    }

    /**
     * Returns null on a thread that has not yet seen an error response, or after clean.
     */
    public Map<String, String> getHeaders() {
        return headers.get();
    }

    @PreDestroy
    public void clean() {
        headers.remove();
    }
}
