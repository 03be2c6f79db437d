package com.calvelio.osa.odata.commons.core.expression;

public interface TotalSecondsMethodCallExpression {

  CommonExpression getTarget();

}
