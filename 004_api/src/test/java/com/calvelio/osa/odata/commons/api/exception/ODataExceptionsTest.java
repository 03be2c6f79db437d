/*
 * Checks how the exception factory turns an HTTP status into an exception. A mapped status gives
 * its typed exception with a fault and a serialised inner error, and a status without mapping
 * gives an uncategorised client fault. A fault class that cannot be built makes the factory throw
 * OsaRuntimeException with the reflection failure as its cause. The anonymous factory replaces
 * toJson with a space-joined text, so the inner error compares as a plain string; the correlation
 * id it prints comes from the service context, which is cleared after each test.
 */
package com.calvelio.osa.odata.commons.api.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.common.odata.api.UncategorizedCommonClientFault;
import com.calvelio.osa.common.odata.api.message.CorrelationId;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import javax.ws.rs.core.Response.Status;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ODataExceptionsTest {

    /** The inner error names the code, the fault type, its message and correlation id. */
    private final AbstractExceptionFactory factory = new AbstractExceptionFactory() {
        @Override
        protected String toJson(AbstractFault data, int code, String message) {
            // For the 503 case this yields "503 UnexpectedServerFault db gone c-1": the fault's
            // message is the cause's message, not the exception's "down".
            return code + " " + data.getClass().getSimpleName() + " " + data.getMessage() + " "
                    + data.getCorrelationId().getId();
        }
    };

    @AfterEach
    void clearContext() {
        Context.clearServiceContext();
    }

    @Test
    void statusCodeGivesTypedExceptionWithFaultAndInnerError() {
        CorrelationId correlationId = new CorrelationId();
        correlationId.setId("c-1");
        // The factory takes the correlation id from the response info of the service context,
        // which is why "c-1" ends the inner error.
        Context.getServiceContext().getResponseInfo().setCorrelationId(correlationId);

        AbstractException e = factory.create(Status.SERVICE_UNAVAILABLE, "down", new IllegalStateException("db gone"));
        assertInstanceOf(ServiceUnavailableException.class, e);
        assertEquals(Status.SERVICE_UNAVAILABLE, e.getHttpStatus());
        assertEquals("down", e.getMessage());
        assertEquals("503 UnexpectedServerFault db gone c-1", e.getInnerError());

        // 429 has no factory and no fault mapping: a client fault and an exception carrying the code
        AbstractException other = factory.create(Status.TOO_MANY_REQUESTS, "slow down");
        // The exception still reports 429 even though no typed exception exists for that status.
        assertEquals(Status.TOO_MANY_REQUESTS, other.getHttpStatus());
        UncategorizedCommonClientFault fault = assertInstanceOf(UncategorizedCommonClientFault.class, other.getFault());
        assertEquals("slow down", fault.getMessage());
    }

    /**
     * Its only constructor takes a String, so there is no no-argument constructor; the factory's
     * reflective construction fails with NoSuchMethodException, which becomes the cause of the
     * OsaRuntimeException.
     */
    static class FaultWithoutDefaultConstructor extends UncategorizedCommonClientFault {
        private static final long serialVersionUID = 1L;

        FaultWithoutDefaultConstructor(String unused) {
        }
    }

    @Test
    void unusableFaultClassReportsTheReflectionFailure() {
        OsaRuntimeException e = assertThrows(OsaRuntimeException.class,
                () -> factory.create(Status.BAD_REQUEST, FaultWithoutDefaultConstructor.class, "bad"));
        assertInstanceOf(NoSuchMethodException.class, e.getCause());
    }
}
