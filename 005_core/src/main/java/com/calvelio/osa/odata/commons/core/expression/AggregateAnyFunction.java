package com.calvelio.osa.odata.commons.core.expression;

/**
 * A lambda expression with any.
 * An ANY lambda expression takes a collection and filters the contents using the filter predicate.
 * The ALL lambda expression checks to see that the returned collection matches the original collection.
 */
public interface AggregateAnyFunction extends AggregateBoolFunction {
  // NO-OP
}
