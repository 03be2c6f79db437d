// Stand-in for the odata4j fork's org.odata4j.format.Parameters: the parameters of a function call
// sent as the body of a POST (OData V3: a JSON object, one member per parameter).
package org.odata4j.format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.odata4j.core.OFunctionParameter;

public class Parameters {

  private final List<OFunctionParameter> parameters;

  public Parameters(List<OFunctionParameter> parameters) {
    this.parameters = Collections.unmodifiableList(new ArrayList<OFunctionParameter>(parameters));
  }

  public List<OFunctionParameter> getParameters() {
    return parameters;
  }
}
