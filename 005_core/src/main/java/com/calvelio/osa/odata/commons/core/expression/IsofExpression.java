/*
 * Boolean expression node pairing an inner expression with a type name held as a string.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface IsofExpression extends BoolCommonExpression {

  CommonExpression getExpression();

  String getType();
}
