/*
 * Boolean method-expression marker that declares no accessors of its own.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface StartsWithMethodCallExpression extends BoolMethodExpression {
}
