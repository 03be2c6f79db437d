/*
 * Literal marker that carries no value accessor, unlike the typed literal nodes.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface NullLiteral extends LiteralExpression {
}
