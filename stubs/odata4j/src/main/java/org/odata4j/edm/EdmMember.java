// Stand-in for the odata4j fork's org.odata4j.edm.EdmMember: a member (name and value) of an enum type.
package org.odata4j.edm;

public class EdmMember {

  private final String name;
  private final String value;

  public EdmMember(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return name + "=" + value;
  }
}
