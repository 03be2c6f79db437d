package com.calvelio.osa.odata.commons.core.expression;

/**
 * A lambda expression with all.
 * An ANY lambda expression takes a collection and filters the contents using the filter predicate.
 * The ALL lambda expression checks to see that the returned collection matches the original collection.
 */
public interface AggregateAllFunction extends AggregateBoolFunction {
  //NO-OP
}
