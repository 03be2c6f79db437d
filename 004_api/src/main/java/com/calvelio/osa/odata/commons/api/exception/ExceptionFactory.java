/*
 * Contract for building one exception type per HTTP status code from a message, an inner error
 * and, optionally, a fault.
 */
package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

public interface ExceptionFactory<T extends AbstractException> {

    int getStatusCode();

    T createException(String message, String innerError);

    T createException(String message, AbstractFault fault, String innerError);

}
