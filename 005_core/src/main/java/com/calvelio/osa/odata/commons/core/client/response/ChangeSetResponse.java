package com.calvelio.osa.odata.commons.core.client.response;

import java.util.List;

/**
 * Represents one or more response list captured in a ChangeSet
 *
 */
public interface ChangeSetResponse {

  /**
   * Returns one entry for each response bundled in the change set.
   */
  List<BatchResponse> getResponseItems();
}
