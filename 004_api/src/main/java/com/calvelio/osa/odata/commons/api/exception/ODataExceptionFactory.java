/*
 * Declares how an AbstractException is obtained for an HTTP status and message, with overloads
 * that add a ready fault instance, a fault class to build one from, an inner throwable, or
 * extension items.
 */
package com.calvelio.osa.odata.commons.api.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.common.odata.api.ExtensionItem;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;

import java.util.List;

import javax.ws.rs.core.Response.Status;

/**
 * Every overload returns the AbstractException base type, so a caller needing the concrete
 * subclass must check it itself.
 */
public interface ODataExceptionFactory {
    <I extends AbstractFault> AbstractException create(Status status, String message, I fault);

    <I extends AbstractFault> AbstractException create(Status status, String message);

    <I extends AbstractFault> AbstractException create(Status status, String message, Throwable inner);

    <I extends AbstractFault> AbstractException create(Status status, Class<I> faultType, String message);

    <I extends AbstractFault> AbstractException create(Status status, Class<I> faultType, String message, Throwable inner);

    <I extends AbstractFault> AbstractException create(Status status, Class<I> faultType, String message, Throwable inner,
            List<ExtensionItem> extensions);
}
