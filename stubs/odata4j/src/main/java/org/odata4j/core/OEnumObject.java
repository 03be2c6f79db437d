// Stand-in for the odata4j fork's org.odata4j.core.OEnumObject: a value of an enum type (as an item
// of a collection, or a function result), held as the member's value.
package org.odata4j.core;

import org.odata4j.edm.EdmEnumType;

public interface OEnumObject extends OObject {

  @Override
  EdmEnumType getType();

  /** The member's value (its ordinal in the domain enum). */
  Object getValue();
}
