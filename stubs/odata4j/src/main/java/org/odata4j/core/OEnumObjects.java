// Stand-in for the odata4j fork's org.odata4j.core.OEnumObjects: factory of OEnumObject.
package org.odata4j.core;

import org.odata4j.edm.EdmEnumType;

public class OEnumObjects {

  private OEnumObjects() {
  }

  public static OEnumObject create(final EdmEnumType type, final Object value) {
    return new OEnumObject() {
      @Override
      public EdmEnumType getType() {
        return type;
      }

      @Override
      public Object getValue() {
        return value;
      }

      /** The value as text (the ordinal, e.g. "2"), which is how callers read it back. */
      @Override
      public String toString() {
        return String.valueOf(value);
      }
    };
  }
}
