package com.calvelio.osa.odata4j.core.client.response;

/**
 * <p>ODataBatchResponse class.</p>
 *
 */
public class ODataBatchResponse {
	
	private Object responseItem;
	
	/**
	 * <p>Constructor for ODataBatchResponse.</p>
	 *
	 * @param responseItem a {@link java.lang.Object} object.
	 */
	public ODataBatchResponse(Object responseItem) {
		this.responseItem = responseItem;
	}
	
	/**
	 * <p>create.</p>
	 *
	 * @param responseItem a {@link java.lang.Object} object.
	 * @return a {@link com.calvelio.osa.odata4j.core.client.response.ODataBatchResponse} object.
	 */
	public static ODataBatchResponse create(Object responseItem) {
		// A null item gives no wrapper at all, so callers of create must expect null rather than
		// an empty response.
		if(null==responseItem) {
			return null;
		}
		return new ODataBatchResponse(responseItem);
	}
	
	/**
	 * <p>Getter for the field <code>responseItem</code>.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getResponseItem() {
		return responseItem;
	}
	

}
