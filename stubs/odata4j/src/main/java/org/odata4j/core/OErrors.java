// Stand-in for the odata4j fork's org.odata4j.core.OErrors: error factories, including errors that
// carry a typed fault (complex object) and errors built from a raw body in a given format.
package org.odata4j.core;

import java.io.StringReader;

import org.odata4j.format.FormatParserFactory;
import org.odata4j.format.FormatType;
import org.odata4j.format.Settings;
import org.odata4j.producer.ComplexObjectResponse;

public class OErrors {

  private OErrors() {
  }

  public static OError error(String code, String message, String innerError) {
    return new OErrorImpl(code, message, innerError, null);
  }

  public static OError error(String code, String message, String innerError, ComplexObjectResponse errorComplexObject) {
    return new OErrorImpl(code, message, innerError, errorComplexObject);
  }

  /**
   * An error whose inner error is the raw response body. When no message is given and the body is
   * an OData error in the given JSON format, its code, message and inner error are taken.
   */
  public static OError error(String code, String message, String body, FormatType formatType) {
    boolean json = formatType == FormatType.JSON || formatType == FormatType.JSON_LITE;
    if ((message == null || message.isEmpty()) && json && body != null && !body.isEmpty()) {
      try {
        OError parsed = FormatParserFactory.getParser(OError.class, formatType,
            new Settings(ODataVersion.V3, null, null, null, null)).parse(new StringReader(body));
        return new OErrorImpl(parsed.getCode() != null ? parsed.getCode() : code, parsed.getMessage(),
            parsed.getInnerError(), parsed.getErrorComplexObject());
      } catch (RuntimeException e) {
        // not an OData error document: the body stays the inner error
      }
    }
    return new OErrorImpl(code, message, body, null);
  }

  private static class OErrorImpl implements OError {

    private final String code;
    private final String message;
    private final String innerError;
    private final ComplexObjectResponse errorComplexObject;

    OErrorImpl(String code, String message, String innerError, ComplexObjectResponse errorComplexObject) {
      this.code = code;
      this.message = message;
      this.innerError = innerError;
      this.errorComplexObject = errorComplexObject;
    }

    @Override
    public String getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public String getInnerError() {
      return innerError;
    }

    @Override
    public ComplexObjectResponse getErrorComplexObject() {
      return errorComplexObject;
    }

    @Override
    public String toString() {
      return "OError[" + code + ", " + message + "]";
    }
  }
}
