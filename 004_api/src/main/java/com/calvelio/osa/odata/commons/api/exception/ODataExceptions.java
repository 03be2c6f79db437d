package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.common.odata.api.faults.UnexpectedServerFault;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response.Status;

/**
 * Maps HTTP status codes to exception factories. Codes without a factory get an anonymous
 * AbstractException.
 */
public class ODataExceptions {
    private static final Map<Integer, ExceptionFactory<?>> EXCEPTION_FACTORIES = new HashMap<>();

    static {
        // Order only matters when two factories report the same code, since the later put replaces
        // the earlier. An exception here fails class initialization.
        add(new BadRequestException.Factory());
        add(new ForbiddenException.Factory());
        add(new MethodNotAllowedException.Factory());
        add(new NotAcceptableException.Factory());
        add(new NotAuthorizedException.Factory());
        add(new NotFoundException.Factory());
        add(new NotImplementedException.Factory());
        add(new ServerErrorException.Factory());
        add(new UnsupportedMediaTypeException.Factory());

        add(new ConflictException.Factory());
        add(new GoneException.Factory());
        add(new ServiceUnavailableException.Factory());

        add(new ExpectationFailedException.Factory());
        add(new GatewayTimeoutException.Factory());
        add(new LengthRequiredException.Factory());
        add(new RequestEntityTooLargeException.Factory());
        add(new RequestTimeoutException.Factory());
        add(new RequestUriTooLongException.Factory());

        add(new BadGatewayException.Factory());
        add(new PaymentRequiredException.Factory());
        add(new PreconditionFailedException.Factory());
        add(new ProxyAuthenticationRequiredException.Factory());
        add(new RequestedRangeNotSatisfiableException.Factory());
        add(new HttpVersionNotSupportedException.Factory());
    }

    private ODataExceptions() {
        // Throwing also blocks instantiation through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Adds the provided factory and maps it to its status code. If a previous factory is associated with the provided status
     * code, it is replaced.
     *
     * @param factory The exception factory.
     */
    public static void add(final ExceptionFactory<?> factory) {
        try {
            // A null factory or a failing getStatusCode is wrapped in OsaRuntimeException.
            EXCEPTION_FACTORIES.put(factory.getStatusCode(), factory);
        } catch (Exception e) {
            throw new OsaRuntimeException(e);
        }
    }

    /**
     * Creates a {@link AbstractException} based on the provided HTTP status code and message.
     *
     * @param statusCode Http status of the request.
     * @param message    The additional detail message.
     * @param fault      Fault received from external data service.
     * @param stackTrace The stack trace of the exception.
     * @return A new {@link AbstractException} based on the provided parameters.
     */
    public static AbstractException create(final String statusCode, final String message, final AbstractFault fault,
            final String stackTrace) {
        try {
            // A null or non-numeric code throws NumberFormatException, which propagate rethrows
            // unchanged.
            final Integer status = Integer.parseInt(statusCode);
            final ExceptionFactory<?> factory = EXCEPTION_FACTORIES.get(status);
            if (factory != null) {
                return factory.createException(message, fault, stackTrace);
            }
            // Unregistered codes, such as "418", still yield an exception carrying that code.
            return unspecificException(status, message, fault);
        } catch (Exception ex) {
            propagate(ex);
        }
        // This is never reached, since propagate always throws. It only satisfies the compiler.
        return null;
    }

    /**
     * @param statusCode Http status of the request.
     * @param message    The additional detail message.
     * @param fault      The fault object.
     * @param stackTrace The stack trace of the exception.
     * @return A new {@link AbstractException} based on the provided parameters.
     */
    public static AbstractException createException(final String statusCode, final String message, final Object fault,
            final String stackTrace) {
        AbstractFault abstractFault = null;
        if (fault == null) {
            // With no fault, one is built so the message and stack trace still travel with it.
            abstractFault = new UnexpectedServerFault();
            abstractFault.setMessage(message);
            abstractFault.setStackTrace(stackTrace);

        } else {
            // An object that is not an AbstractFault throws ClassCastException here.
            abstractFault = (AbstractFault) fault;
        }
        // The fault's stack trace is passed, so when a fault is supplied the stackTrace argument
        // is not used.
        return create(statusCode, message, abstractFault, abstractFault.getStackTrace());
    }

    /**
     * @param status  Http status of the request.
     * @param message The additional detail message.
     * @param fault   Fault received from external data service.
     * @return A new unspecified {@link AbstractException} based on the provided parameters.
     */
    private static AbstractException unspecificException(final int status, final String message, final AbstractFault fault) {
        return new AbstractException(message, null, fault) {
            private static final long serialVersionUID = 1L;

            @Override
            public Status getHttpStatus() {
                // Status.fromStatusCode returns null for codes that JAX-RS Status does not define.
                return Status.fromStatusCode(status);
            }
        };
    }

    /**
     * When the provided {@link Throwable} is instance of {@link Error} or {@link RuntimeException} it is thrown.
     * Otherwise, wraps the throwable into a {@link OsaRuntimeException} and rethrows it.
     *
     * @param throwable Exception.
     * @return A runtime exception object. Although no object is returned, it provides syntactic sugar to throw this method
     * call directly.
     */
    private static RuntimeException propagate(final Throwable throwable) {
        // Errors are checked first and rethrown as they are. Checked exceptions end up wrapped.
        propagateIfInstanceOf(throwable, Error.class);
        propagateIfInstanceOf(throwable, RuntimeException.class);
        throw new OsaRuntimeException(throwable);
    }

    /**
     * Throws the throwable when it is an instance of the provided type.
     *
     * @param throwable    The throwable to be propagated.
     * @param declaredType The exception type to check against.
     * @param <X>          The exception type that we want to propagate if declared.
     * @throws X The provided exception is thrown if it is an instance of the provided exception type.
     */
    private static <X extends Throwable> void propagateIfInstanceOf(final Throwable throwable,
                                                                    final Class<X> declaredType) throws X {
        // A null throwable is ignored.
        if (throwable != null && declaredType.isInstance(throwable)) {
            throw declaredType.cast(throwable);
        }
    }
}
