package com.calvelio.osa.odata.commons.core.expression;

/**
 * Expression interface base to build expression tree
 *
 */
public interface CommonExpression {
  /**
   * Accepts a visitor; see the beforeDescend, betweenDescend and afterDescend hooks in
   * ExpressionVisitor.
   */
  void visitThis(final ExpressionVisitor visitor);
}
