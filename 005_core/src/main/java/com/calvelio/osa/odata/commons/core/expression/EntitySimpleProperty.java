package com.calvelio.osa.odata.commons.core.expression;

/**
 * This representation of the entity's property to mark
 * the input types for both right and left hand side operands.
 *
 */
public interface EntitySimpleProperty extends MemberExpression {

  /**
   * return the name of the property
   * @return
   */
  String getPropertyName();

  /**
   * Check the property against the selection items.
   * @param SelectionItemName
   * @return true if property is part of selection.
   */
  boolean isSelectionMatch(String SelectionItemName);

  /**
   * Reports whether the property is of an enum type, as used with EnumLiteral values.
   */
  boolean isEnum();

}
