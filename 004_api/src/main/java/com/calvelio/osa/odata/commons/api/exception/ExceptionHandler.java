/*
 * Rebuilds an OData exception from a status code string, an optional fault object, a message and a
 * stack trace.
 */
package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.common.odata.api.faults.UnexpectedServerFault;

public class ExceptionHandler {

    public RuntimeException createException(String code, Object fault, String message, String stackTrace) {
        AbstractFault abstractFault = null;
        if (fault == null) {
            // Without a fault, an UnexpectedServerFault is created carrying the given message and
            // stack trace.
            abstractFault = new UnexpectedServerFault();
            abstractFault.setMessage(message);
            abstractFault.setStackTrace(stackTrace);
        } else {
            // Any non-null fault must be an AbstractFault; another type makes this cast throw
            // ClassCastException.
            abstractFault = (AbstractFault) fault;
        }

        return ODataExceptions.create(code, message, abstractFault, abstractFault.getStackTrace());
    }
}
