/*
 * Turns an HTTP status, a message, an optional cause and an optional fault into an
 * AbstractException whose fault payload carries request identifiers, an exception name, a message,
 * custom data and, if enabled, a stack trace. Every public create overload that returns an
 * exception funnels into one private create. That method derives the status family, picks or
 * builds the fault, and fills it from the service context. It then attaches or clears the stack
 * trace and asks the subclass's toJson for the inner error before ODataExceptions.create builds
 * the exception. The status-to-fault table is static and shared by all instances, while the
 * stack-trace flag is set per instance.
 */
package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.common.odata.api.AccessDeniedFault;
import com.calvelio.osa.common.odata.api.ExtensionItem;
import com.calvelio.osa.common.odata.api.NotAuthorizedFault;
import com.calvelio.osa.common.odata.api.NotImplementedFault;
import com.calvelio.osa.common.odata.api.UncategorizedCommonClientFault;
import com.calvelio.osa.common.odata.api.faults.RequestTooLargeFault;
import com.calvelio.osa.common.odata.api.faults.UnexpectedServerFault;
import com.calvelio.osa.common.odata.api.message.CorrelationId;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.ResponseStatus;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExceptionFactory implements ODataExceptionFactory {
    /**
     * Static table from status to the fault class built when the caller names neither a fault nor
     * a fault class. Several 4xx statuses share UncategorizedCommonClientFault and several 5xx
     * share UnexpectedServerFault; statuses missing here fall back by family in getFault.
     */
    protected static final Map<ResponseStatus, Class<? extends AbstractFault>> ERRORS = new HashMap<>();
    private static final Logger log = LoggerFactory.getLogger(AbstractExceptionFactory.class);
    /**
     * Defaults to false, in which case every created fault has its stack trace set to null.
     */
    protected boolean isEnableErrorStacktrace;

    static {
        ERRORS.put(ResponseStatus.BAD_REQUEST, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.UNAUTHORIZED, NotAuthorizedFault.class);
        ERRORS.put(ResponseStatus.FORBIDDEN, AccessDeniedFault.class);
        ERRORS.put(ResponseStatus.NOT_FOUND, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.NOT_ACCEPTABLE, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.CONFLICT, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.GONE, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.UNSUPPORTED_MEDIA_TYPE, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.EXPECTATION_FAILED, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.LENGTH_REQUIRED, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.REQUEST_ENTITY_TOO_LARGE, RequestTooLargeFault.class);
        ERRORS.put(ResponseStatus.REQUEST_TIMEOUT, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.REQUEST_URI_TOO_LONG, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.PAYMENT_REQUIRED, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.PRECONDITION_FAILED, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.PROXY_AUTHENTICATION_REQUIRED, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.REQUESTED_RANGE_NOT_SATISFIABLE, UncategorizedCommonClientFault.class);
        ERRORS.put(ResponseStatus.METHOD_NOT_ALLOWED, UncategorizedCommonClientFault.class);

        ERRORS.put(ResponseStatus.INTERNAL_SERVER_ERROR, UnexpectedServerFault.class);
        ERRORS.put(ResponseStatus.SERVICE_UNAVAILABLE, UnexpectedServerFault.class);
        ERRORS.put(ResponseStatus.GATEWAY_TIMEOUT, UnexpectedServerFault.class);
        ERRORS.put(ResponseStatus.BAD_GATEWAY, UnexpectedServerFault.class);
        ERRORS.put(ResponseStatus.HTTP_VERSION_NOT_SUPPORTED, UnexpectedServerFault.class);

        ERRORS.put(ResponseStatus.NOT_IMPLEMENTED, NotImplementedFault.class);
    }

    @Override
    public <I extends AbstractFault> AbstractException create(Response.Status status, String message, I faultInfo) {
        // This overload reuses the caller's fault object: fillFaultInfo mutates it in place rather
        // than copying it.
        return create(status, faultInfo, null, message, (Throwable) null, null);
    }

    @Override
    public <I extends AbstractFault> AbstractException create(Response.Status status, String message) {
        // With neither fault nor fault class, the fault type comes from the ERRORS table through
        // getFault.
        return create(status, null, null, message, (Throwable) null, null);
    }

    @Override
    public <I extends AbstractFault> AbstractException create(Response.Status status, String message, Throwable e) {
        return create(status, null, null, message, e, null);
    }

    @Override
    public <I extends AbstractFault> AbstractException create(Response.Status status, Class<I> faultClass, String message) {
        return create(status, null, faultClass, message, (Throwable) null, null);
    }

    @Override
    public <I extends AbstractFault> AbstractException create(Response.Status status, Class<I> faultClass, String message, Throwable e) {
        return create(status, null, faultClass, message, e, null);
    }

    @Override
    public <I extends AbstractFault> AbstractException create(Response.Status status, Class<I> faultClass, String message, Throwable e, List<ExtensionItem> customData) {
        return create(status, null, faultClass, message, e, customData);
    }

    /**
     * Common path for every public overload; a supplied faultInfo wins over faultClass, which wins
     * over the table lookup.
     */
    private <I extends AbstractFault> AbstractException create(Response.Status status, I faultInfo, Class<I> faultClass, String message, Throwable e, List<ExtensionItem> customData) {
        final Response.Status.Family finalFamily;
        final int code = status.getStatusCode();
        log.trace("Create exception code: {}", code);
        // The family is computed from the numeric code in hundreds, e.g. 404 falls below 500 and
        // becomes CLIENT_ERROR, while anything from 500 upward, including codes above 599, becomes
        // SERVER_ERROR.
        if (code < 100) {
            finalFamily = Response.Status.Family.OTHER;
        } else if (code < 200) {
            finalFamily = Response.Status.Family.INFORMATIONAL;
        } else if (code < 300) {
            finalFamily = Response.Status.Family.SUCCESSFUL;
        } else if (code < 400) {
            finalFamily = Response.Status.Family.REDIRECTION;
        } else if (code < 500) {
            finalFamily = Response.Status.Family.CLIENT_ERROR;
        } else {
            finalFamily = Response.Status.Family.SERVER_ERROR;
        }
        // Status type built from the code and the derived family, with an empty reason phrase;
        // createFault and getFault use its family to choose between client and server fault types.
        final Response.StatusType statusType = new Response.StatusType() {

            @Override
            public int getStatusCode() {
                return code;
            }

            public String getReasonPhrase() {
                return "";
            }

            @Override
            public Response.Status.Family getFamily() {
                return finalFamily;
            }
        };
        if (faultInfo != null) {
            faultInfo = fillFaultInfo(faultInfo, e, customData, message);
        } else {
            if (faultClass != null) {
                faultInfo = createFault(faultClass, e, customData, statusType, message);
            } else {
                faultInfo = createFault(getFault(status, statusType), e, customData, statusType, message);
            }
        }
        String stacktrace;
        // With the flag on, a cause's full stack trace is used, or without a cause the current
        // thread's stack headed by the fault class name.
        if (isEnableErrorStacktrace) {
            if (e != null) {
                stacktrace = ExceptionUtils.getStackTrace(e);
            } else {
                stacktrace = getStackTraceFromThread(faultInfo.getClass().getName());
            }
            faultInfo.setStackTrace(stacktrace);
        } else {
            faultInfo.setStackTrace(null);
        }
        // A null message becomes an empty string before it reaches toJson and
        // ODataExceptions.create, so neither sees null.
        if (message == null) {
            message = "";
        }
        String innerError = toJson(faultInfo, statusType.getStatusCode(), message);
        // The status code travels as a string, e.g. 404 becomes "404".
        return ODataExceptions.create(String.valueOf(statusType.getStatusCode()), message, faultInfo, innerError);
    }

    /**
     * Unlike the private path, a non-blank message here replaces whatever fillFaultInfo chose. For
     * example, with cause message "timeout" and message "Upstream failed", the fault first gets
     * "timeout" and then ends with "Upstream failed".
     */
    public <I extends AbstractFault> I create(Class<I> faultClass, String message, Throwable t, List<ExtensionItem> customData, Response.StatusType statusType) {
        I fault = createFault(faultClass, t, customData, statusType, message);
        if (StringUtils.isNotBlank(message)) {
            fault.setMessage(message);
        }
        return fault;
    }

    private <I extends AbstractFault> I createFault(Class<I> faultClass, Throwable t, List<ExtensionItem> customData, Response.StatusType statusType, String message) {
        AbstractFault faultInfo;
        try {
            // An abstract fault class cannot be instantiated, so a concrete default is chosen by
            // family instead: client errors get UncategorizedCommonClientFault and every other
            // family gets UnexpectedServerFault.
            if (Modifier.isAbstract(faultClass.getModifiers())) {
                if (statusType.getFamily() == Response.Status.Family.CLIENT_ERROR) {
                    faultInfo = new UncategorizedCommonClientFault();
                } else {
                    faultInfo = new UnexpectedServerFault();
                }
            } else {
                // Requires a public no-argument constructor; reflection failures are wrapped in
                // OsaRuntimeException below.
                faultInfo = faultClass.getConstructor().newInstance();
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
            throw new OsaRuntimeException(e);
        }
        return (I) fillFaultInfo(faultInfo, t, customData, message);
    }

    private <I extends AbstractFault> I fillFaultInfo(I faultInfo, Throwable e, List<ExtensionItem> customData, String message) {
        String instanceId = null;
        CorrelationId correlationId = null;
        // Instance and correlation ids come from the current service context's response info;
        // without response info both stay null.
        Context context = Context.getServiceContext();
        if (context.getResponseInfo() != null) {
            if (context.getResponseInfo().getInstanceId() != null) {
                instanceId = context.getResponseInfo().getInstanceId().getId();
            }
            correlationId = context.getResponseInfo().getCorrelationId();
        }
        // Both ids are always overwritten, even with null, so any ids already on a supplied fault
        // are replaced.
        faultInfo.setInstanceId(instanceId);
        faultInfo.setCorrelationId(correlationId);
        // The exception name is only set when absent, taken from the cause's simple class name or
        // else the fault's own simple class name.
        if (faultInfo.getException() == null) {
            if (e != null) {
                faultInfo.setException(e.getClass().getSimpleName());
            } else {
                faultInfo.setException(faultInfo.getClass().getSimpleName());
            }
        }
        // Message precedence when the fault has none: a non-blank cause message, then the given
        // message, then the fixed "No underlying exception." text. A blank cause message such as "
        // " falls through to the given message.
        if (faultInfo.getMessage() == null) {
            String faultInfoMessage = null;
            if (e != null && StringUtils.isNotBlank(e.getMessage())) {
                faultInfoMessage = e.getMessage();
            } else {
                if (message != null) {
                    faultInfoMessage = message;
                } else {
                    faultInfoMessage = "No underlying exception.";
                }
            }
            faultInfo.setMessage(faultInfoMessage);
        }
        // Custom data is copied into a fresh list only when the fault has none yet, so existing
        // custom data is never merged or replaced.
        if (faultInfo.getCustomData() == null && customData != null) {
            faultInfo.setCustomData(new ArrayList<>());
            faultInfo.getCustomData().addAll(customData);
        }
        log.trace("Created: {} (instanceId: {})", faultInfo.getClass().getSimpleName(), faultInfo.getInstanceId());
        return faultInfo;
    }

    private <I extends AbstractFault> Class<I> getFault(Response.Status status, Response.StatusType statusType) {
        // Looks up the table by numeric code. When no class is found, a CLIENT_ERROR family yields
        // UncategorizedCommonClientFault and every other family yields UnexpectedServerFault.
        Class<I> fault = (Class<I>) ERRORS.get(ResponseStatus.fromStatusCode(status.getStatusCode()));
        if (fault == null) {
            if (statusType.getFamily() == Response.Status.Family.CLIENT_ERROR) {
                fault = (Class<I>) UncategorizedCommonClientFault.class;
            } else {
                fault = (Class<I>) UnexpectedServerFault.class;
            }
        }
        return fault;
    }

    /**
     * Builds a stack-trace string from the current thread, starting with the given name line and
     * one "\tat" line per frame. Frames of Thread, of this exact class and of any method named
     * createException are left out, so frames of subclasses remain.
     */
    protected String getStackTraceFromThread(String name) {
        StringWriter s = new StringWriter();
        s.write(name + "\n");
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        for (StackTraceElement traceElement : trace) {
            if (!Objects.equals(traceElement.getClassName(), Thread.class.getName())
                    && !Objects.equals(traceElement.getClassName(), AbstractExceptionFactory.class.getName())
                    && !Objects.equals(traceElement.getMethodName(), "createException")) {
                s.write("\tat " + traceElement + "\n");
            }
        }
        return s.toString();
    }

    /**
     * Subclasses render the filled fault, status code and non-null message into the inner-error
     * string passed to ODataExceptions.create.
     */
    protected abstract String toJson(AbstractFault data, int code, String message);
}
