// Stand-in for the odata4j fork's org.odata4j.producer.inmemory.EnumsAsStringsPropertyModelDelegate:
// a property model over another in which an enum property reads as its constant's name, and
// "<EnumProperty>Value" as its ordinal (an Int32), the name under which the V3 client filters on an
// enum (e.g. $filter=GenreValue eq 2). It keeps the member 0.7.0's InMemoryEvaluation calls.
package org.odata4j.producer.inmemory;

public class EnumsAsStringsPropertyModelDelegate extends PropertyModelDelegate {

  private static final String VALUE_SUFFIX = "Value";

  private final PropertyModel propertyModel;

  public EnumsAsStringsPropertyModelDelegate(PropertyModel propertyModel) {
    this.propertyModel = propertyModel;
  }

  @Override
  public PropertyModel getDelegate() {
    return propertyModel;
  }

  @Override
  public Object getPropertyValue(Object target, String propertyName) {
    String enumProperty = enumPropertyOfValue(propertyName);
    if (enumProperty != null) {
      Enum<?> constant = (Enum<?>) propertyModel.getPropertyValue(target, enumProperty);
      return constant == null ? null : Integer.valueOf(constant.ordinal());
    }
    Object value = propertyModel.getPropertyValue(target, propertyName);
    return value instanceof Enum ? ((Enum<?>) value).name() : value;
  }

  /** "Genre" for "GenreValue" when the model has no property of that name and Genre is an enum; else null. */
  private String enumPropertyOfValue(String propertyName) {
    if (!propertyName.endsWith(VALUE_SUFFIX) || propertyModel.getPropertyType(propertyName) != null) {
      return null;
    }
    String stem = propertyName.substring(0, propertyName.length() - VALUE_SUFFIX.length());
    Class<?> type = propertyModel.getPropertyType(stem);
    return type != null && type.isEnum() ? stem : null;
  }
}
