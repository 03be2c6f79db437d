package com.calvelio.osa.odata.commons.core.exception;

import com.calvelio.osa.odata.commons.core.ODataType;

import javax.ws.rs.core.Response;

/**
 * Base of the OData status exceptions. Carries the fault sent or received with the error, the
 * fault's stack trace and the serialised error body (inner error).
 */
public abstract class AbstractException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ODataType fault;
    private String faultStackTrace;
    private String innerError;

    protected AbstractException(final String message, final Throwable cause, final ODataType fault) {
        super(message, cause);
        this.fault = fault;
    }

    /**
     * The HTTP status this exception stands for.
     */
    public abstract Response.Status getHttpStatus();

    /**
     * Stores the fault's stack trace text and the serialised error body; either may be null.
     */
    public void populate(final String stackTrace, final String innerError) {
        this.faultStackTrace = stackTrace;
        this.innerError = innerError;
    }

    public ODataType getFault() {
        return fault;
    }

    public String getFaultStackTrace() {
        return faultStackTrace;
    }

    public String getInnerError() {
        return innerError;
    }
}
