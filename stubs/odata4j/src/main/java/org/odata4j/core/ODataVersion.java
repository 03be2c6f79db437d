// Stand-in for the odata4j fork's org.odata4j.core.ODataVersion: 0.7.0's enum plus V3 ("3.0").
package org.odata4j.core;

public enum ODataVersion {

  // declaration order is the version order
  V1("1.0"),
  V2("2.0"),
  V3("3.0");

  public final String asString;

  ODataVersion(String asString) {
    this.asString = asString;
  }

  public static ODataVersion parse(String str) {
    for (ODataVersion version : values()) {
      if (version.asString.equals(str)) {
        return version;
      }
    }
    throw new IllegalArgumentException("Unknown ODataVersion " + str);
  }

  public static boolean isVersionGreaterThan(ODataVersion v, ODataVersion target) {
    return v.compareTo(target) > 0;
  }

  public static boolean isVersionGreaterThanOrEqualTo(ODataVersion v, ODataVersion target) {
    return v.compareTo(target) >= 0;
  }
}
