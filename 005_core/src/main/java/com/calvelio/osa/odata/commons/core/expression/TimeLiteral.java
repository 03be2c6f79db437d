/*
 * Literal expression node whose value is a java.time Duration rather than a clock time.
 */
package com.calvelio.osa.odata.commons.core.expression;

import java.time.Duration;

public interface TimeLiteral extends LiteralExpression {

  Duration getValue();

}
