package com.calvelio.osa.odata.commons.core.expression;

/**
 * A lambda expression with any or all.
 * An ANY lambda expression takes a collection and filters the contents using the filter predicate.
 * The ALL lambda expression checks to see that the returned collection matches the original collection.
 */
public interface AggregateBoolFunction extends BoolCommonExpression {

  /**
   * getValue returns the lowercase label, so ANY gives "any".
   */
  enum AggregateFunction {

    
    NONE("none"),
    ANY("any"),
    ALL("all");

    private final String value;

    private AggregateFunction(final String label) {
      this.value = label;
    }

    public String getValue() {
      return this.value;
    }

  }

  /**
   * The collection is filtered through getPredicate, which uses the name from getVariable.
   */
  CommonExpression getSource();

  String getVariable();

  BoolCommonExpression getPredicate();

  AggregateFunction getFunctionType();
}
