package com.calvelio.osa.odata.commons.core.expression;

/**
 * Represents the "endswith" terminal in an expression tree
 */
public interface EndsWithMethodCallExpression extends BoolMethodExpression {
  //NO-OP
}
