// Stand-in for the odata4j fork's org.odata4j.core.OPredicates: 0.7.0's predicates, built against
// the fork's EdmStructuralType (whose base type is any structural type), so that
// EdmDataServices.getSubTypes keeps working.
package org.odata4j.core;

import org.core4j.Predicate1;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmStructuralType;

public class OPredicates {

  private OPredicates() {
  }

  public static Predicate1<OEntity> entityPropertyValueEquals(final String propName, final Object value) {
    return new Predicate1<OEntity>() {
      @Override
      public boolean apply(OEntity input) {
        Object propertyValue = input.getProperty(propName).getValue();
        return value == null ? propertyValue == null : value.equals(propertyValue);
      }
    };
  }

  public static Predicate1<OLink> linkTitleEquals(final String title) {
    return new Predicate1<OLink>() {
      @Override
      public boolean apply(OLink input) {
        return title == null ? input.getTitle() == null : title.equals(input.getTitle());
      }
    };
  }

  public static Predicate1<OProperty<?>> propertyNameEquals(final String propName) {
    return new Predicate1<OProperty<?>>() {
      @Override
      public boolean apply(OProperty<?> input) {
        return input.getName().equals(propName);
      }
    };
  }

  public static Predicate1<String> equalsIgnoreCase(final String value) {
    return new Predicate1<String>() {
      @Override
      public boolean apply(String input) {
        return input.equalsIgnoreCase(value);
      }
    };
  }

  public static Predicate1<EdmProperty> edmPropertyNameEquals(final String name) {
    return new Predicate1<EdmProperty>() {
      @Override
      public boolean apply(EdmProperty input) {
        return input.getName().equals(name);
      }
    };
  }

  public static <T extends Named> Predicate1<T> nameEquals(Class<T> namedType, final String name) {
    return new Predicate1<T>() {
      @Override
      public boolean apply(T input) {
        return input.getName().equals(name);
      }
    };
  }

  /** The direct subtypes of t (types whose base type is t). */
  public static Predicate1<EdmStructuralType> edmSubTypeOf(final EdmStructuralType t) {
    return new Predicate1<EdmStructuralType>() {
      @Override
      public boolean apply(EdmStructuralType input) {
        return !t.equals(input) && t.equals(input.getBaseType());
      }
    };
  }
}
