// Stand-in for the odata4j fork's org.odata4j.format.FormatType: 0.7.0's ATOM and verbose JSON plus
// JSON_LITE (OData V3 JSON light, "application/json;odata=minimalmetadata"). The media types are
// those a client accepts, so verbose JSON asks for odata=verbose.
package org.odata4j.format;

import javax.ws.rs.core.MediaType;

public enum FormatType {

  ATOM(MediaType.APPLICATION_XML, MediaType.APPLICATION_ATOM_XML),
  JSON(MediaType.APPLICATION_JSON + ";odata=verbose"),
  JSON_LITE(MediaType.APPLICATION_JSON + ";odata=minimalmetadata");

  /** Media type parameter that tells verbose JSON ("verbose") from JSON light. */
  public static final String ODATA_PARAMETER = "odata";

  private final String[] mediaTypes;

  FormatType(String... mediaTypes) {
    this.mediaTypes = mediaTypes;
  }

  public String[] getAcceptableMediaTypes() {
    return mediaTypes;
  }

  /**
   * "json" is verbose JSON, as in 0.7.0; "jsonlite", "json_lite" and "json;odata=minimalmetadata"
   * (or nometadata / fullmetadata) are JSON light.
   */
  public static FormatType parse(String format) {
    if (format == null) {
      throw new UnsupportedOperationException("Unsupported format null");
    }
    String f = format.trim().toLowerCase();
    if ("json".equals(f) || f.contains("odata=verbose")) {
      return JSON;
    }
    if ("jsonlite".equals(f) || "json_lite".equals(f) || "json-lite".equals(f) || f.contains("metadata")) {
      return JSON_LITE;
    }
    if ("atom".equals(f) || "xml".equals(f)) {
      return ATOM;
    }
    throw new UnsupportedOperationException("Unsupported format " + format);
  }
}
