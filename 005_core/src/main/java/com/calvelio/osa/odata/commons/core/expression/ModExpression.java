/*
 * Binary expression marker that, unlike the comparison markers, does not extend the boolean
 * expression type.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface ModExpression extends CommonExpression, BinaryCommonExpression {
}
