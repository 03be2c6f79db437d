package com.calvelio.osa.odata4j.core.client.response;

import java.util.List;

/**
 * The converted results of one change set in a batch response, one item per part in part order.
 */
public class ODataChangeSetResponse {

	private List<Object> responses;

	public List<Object> getResponses() {
		return responses;
	}

	public void setResponses(List<Object> responses) {
		this.responses = responses;
	}

}
