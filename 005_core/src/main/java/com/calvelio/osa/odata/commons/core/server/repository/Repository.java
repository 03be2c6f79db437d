/*
 * Data access contract for entities of type T keyed by K: listing with query options, fetching
 * one, counting by filter and removing. Each default overload that takes a requested subtype looks
 * up an implementation method named after the operation plus the subtype's simple name, such as
 * getAllCustomer for Customer. It then invokes that method reflectively. Failures to find or
 * access the method become OsaRuntimeException, while exceptions from inside it are unwrapped by
 * rethrowITE.
 */
package com.calvelio.osa.odata.commons.core.server.repository;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.server.QueryHolder;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings({"squid:S1452", "squid:S3748"})
public interface Repository<T, K> {

    EntityCollection<T> getAll(QueryHolder query);

    T getOne(QueryHolder query, K id);

    long getCount(CommonExpression filter);

    void remove(K id);

    @SuppressWarnings("unchecked")
    default <U extends T> EntityCollection<U> getAll(Class<U> requestedType, QueryHolder query){
        try {
            Method method = Utils.resolveMethod(this, "getAll" + requestedType.getSimpleName());
            // The resolved method is called with the query as its only argument, and its result is
            // cast without a check.
            return (EntityCollection<U>) method.invoke(this, query);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new OsaRuntimeException(e);
        } catch (InvocationTargetException e) {
            rethrowITE(e);
            // rethrowITE always throws, so this line is never reached; it only lets the method end
            // without a return value.
            throw new OsaRuntimeException();
        }
    }

    @SuppressWarnings("unchecked")
    default <U extends T> U getOne(Class<U> requestedType, QueryHolder query, K id){
        try {
            Method method = Utils.resolveMethod(this, "getOne" + requestedType.getSimpleName());
            return (U) method.invoke(this, query, id);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new OsaRuntimeException(e);
        } catch (InvocationTargetException e) {
            rethrowITE(e);
            throw new OsaRuntimeException();
        }
    }

    default <U extends T> long getCount(Class<U> requestedType, CommonExpression filter){
        try {
            Method method = Utils.resolveMethod(this, "getCount" + requestedType.getSimpleName());
            // The reflective result comes back boxed, so the target must return long or Long for
            // this cast to succeed.
            return (Long) method.invoke(this, filter);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new OsaRuntimeException(e);
        } catch (InvocationTargetException e) {
            rethrowITE(e);
            throw new OsaRuntimeException();
        }
    }

    default <U extends T> void remove(Class<U> requestedType, K id){
        try {
            Method method = Utils.resolveMethod(this, "remove" + requestedType.getSimpleName());
            method.invoke(this, id);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new OsaRuntimeException(e);
        } catch (InvocationTargetException e) {
            // No trailing throw is needed here because the method returns void; rethrowITE still
            // always throws.
            rethrowITE(e);
        }
    }

    // Rethrows runtime exceptions and errors from the invoked method unchanged, and wraps checked
    // exceptions or a missing cause in OsaRuntimeException. It never returns normally.
    private static void rethrowITE(InvocationTargetException e){
        if(e.getCause() == null) {
            throw new OsaRuntimeException(e);
        }
        if(e.getCause() instanceof RuntimeException) {
            throw (RuntimeException)e.getCause();
        }
        if(e.getCause() instanceof Error){
            throw (Error)e.getCause();
        }
        throw new OsaRuntimeException(e);
    }

}
