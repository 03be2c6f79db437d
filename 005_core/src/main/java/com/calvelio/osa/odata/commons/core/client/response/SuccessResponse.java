package com.calvelio.osa.odata.commons.core.client.response;

/**
 * Represents a successful response in the client
 */
public class SuccessResponse {
}
