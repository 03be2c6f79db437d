/*
 * Boolean node that also takes on the binary boolean expression contract, adding no members.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface OrExpression extends BoolCommonExpression, BinaryBoolCommonExpression {
}
