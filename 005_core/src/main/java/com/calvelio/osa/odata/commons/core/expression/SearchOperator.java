package com.calvelio.osa.odata.commons.core.expression;

/**
  Enumeration of Search filter operators.
 **/

public enum SearchOperator {
  /**
   * Each constant's text is spelled like its name, so value() and name() give the same string.
   * SearchBinaryImpl.toString prints name(), so text that differs from the name would no longer
   * round-trip through fromValue.
   */
  AND("AND"), OR("OR"), NOT("NOT");

  private final String value;

  SearchOperator(final String value) {
    this.value = value;
  }

  public String value() {
    return this.value;
  }

  /**
   * Matching is exact and case-sensitive, so "and" or " AND" is rejected. A null argument matches
   * nothing. Every miss ends in an IllegalArgumentException whose message is the given text.
   */
  public static SearchOperator fromValue(final String value) {
    // Loop through the enum to find the operator for the value.
    for (SearchOperator s: values()) {
      // s.value is always one of the non-null literals passed to the constructor, so comparing
      // from this side cannot throw even when the argument is null.
      if (s.value.equals(value)) {
        return s;
      }
    }
    // No match found
    throw new IllegalArgumentException(value);
  }
}
