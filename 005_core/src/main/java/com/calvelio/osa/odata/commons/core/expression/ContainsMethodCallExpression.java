package com.calvelio.osa.odata.commons.core.expression;

/**
 * Represents the "contains" terminal in an expression tree
 */
public interface ContainsMethodCallExpression extends BoolMethodExpression {

}
