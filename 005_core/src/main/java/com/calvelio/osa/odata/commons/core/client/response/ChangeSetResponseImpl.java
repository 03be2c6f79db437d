package com.calvelio.osa.odata.commons.core.client.response;

import java.util.List;

/**
 * Changeset response which can bundle more than one http response from a backend service.
 *
 */
public class ChangeSetResponseImpl implements ChangeSetResponse {
  private final List<BatchResponse> responses;

  public ChangeSetResponseImpl(List<BatchResponse> responses) {
    // The list is kept as given and not copied, so later changes by the caller show through
    // getResponseItems.
    this.responses = responses;
  }

  /**
   * @return the responses
   */
  @Override
  public List<BatchResponse> getResponseItems() {
    return responses;
  }

}
