// Stand-in for the odata4j fork's org.odata4j.core.OError: 0.7.0's error plus the complex object
// that carries a typed fault.
package org.odata4j.core;

import org.odata4j.producer.ComplexObjectResponse;

public interface OError {

  String getCode();

  String getMessage();

  String getInnerError();

  /** The typed fault sent with the error, or null when the error has none. */
  default ComplexObjectResponse getErrorComplexObject() {
    return null;
  }
}
