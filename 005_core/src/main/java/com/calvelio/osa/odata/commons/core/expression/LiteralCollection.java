package com.calvelio.osa.odata.commons.core.expression;

import java.util.Collection;

/**
 * The bound on T admits only literal elements, so this collection cannot hold member, method-call
 * or other non-literal expressions.
 */
public interface LiteralCollection<T extends LiteralExpression> extends CommonExpression {

  /**
   * Return the values in the collection.
   * @return the values
   */
  Collection<T> getValue();
}
