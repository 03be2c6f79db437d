/*
 * Empty parent type for method-call nodes, which subtypes extend with argument accessors as
 * needed.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface MethodCallExpression extends CommonExpression {

}
