/*
 * Empty parent type that groups literal nodes under the common expression type.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface LiteralExpression extends CommonExpression {

}
