/*
 * Holds the create, update, delete, function, count and link requests of one OData change set and
 * writes them as a nested multipart/mixed section of a batch body. The enclosing batch calls
 * formatRequest with its headers. The section then gets its own random changeset_ boundary, and
 * each child request is formatted with those headers overlaid by the child's own headers.
 */
package com.calvelio.osa.odata4j.core.client.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.odata4j.core.Guid;
import org.odata4j.core.OBatchSupport;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OModifyLinkRequest;
import org.odata4j.format.FormatType;

public class ChangeSetRequestWrapper implements OBatchSupport, BatchSupport {

	private List<OBatchSupport> batchableRequests = new ArrayList<OBatchSupport>();
	
	private Map<String,String> headers = new HashMap<String, String>();
	
	private static final String CHANGESET_PREFIX = "changeset_";
	private static final String BOUNDARY_PREFIX = "boundary=";
	private static final String START_PREFIX = "\n--";
	private static final String END_PREFIX = "--\n";

	public ChangeSetRequestWrapper() {
		super();
	}

	public List<OBatchSupport> getRequests() {
		return batchableRequests;
	}

	@Override
	public String formatRequest(FormatType formatType, Map<String, String> headers) {
		StringBuilder sb = new StringBuilder();
		// A null or empty list yields an empty string, so no empty change-set section is written.
		if (batchableRequests == null || batchableRequests.isEmpty()) {
			return "";
		} else {
			String boundary = CHANGESET_PREFIX + Guid.randomGuid().toString();
			final String cType = "multipart/mixed" + "; "+BOUNDARY_PREFIX + boundary;
			sb.append("Content-Type").append(": ").append(cType).append("\r\n");
			sb.append("\n");
			for (OBatchSupport req : batchableRequests) {
				// Each child gets a fresh copy, so the caller's map is left unchanged. The child's
				// headers are added last and win: batch Accept json with child Accept xml sends
				// xml.
				Map<String, String> childRequestHeaders = new HashMap<String, String>();
				childRequestHeaders.putAll(headers);
				if (req instanceof BatchSupport) {
					childRequestHeaders.putAll(((BatchSupport) req).getHeaders());
				}
				// Each part opens with a newline, --boundary and CRLF; after the last part the
				// section closes with --boundary--.
				sb.append(START_PREFIX).append(boundary).append("\r\n");
				sb.append(req.formatRequest(formatType, childRequestHeaders));
			}
			sb.append(START_PREFIX).append(boundary).append(END_PREFIX);
		}
		return sb.toString();
	}

	@Override
	public Object getResult(ODataVersion version, Object payLoad,
			FormatType formatType) {
		// The reply to the whole change set is returned as its text form; payLoad must not be
		// null.
		return payLoad.toString();
	}

	public ChangeSetRequestWrapper addRequest(CreateEntityRequestWrapper<?> request) {
		batchableRequests.add(request);
		return this;
	}
	
	public ChangeSetRequestWrapper addRequest(UpdateEntityRequestWrapper<?> request) {
		batchableRequests.add(request);
		return this;
	}
	
	public ChangeSetRequestWrapper addRequest(DeleteEntityRequestWrapper request) {
		batchableRequests.add(request);
		return this;
	}
	
	public ChangeSetRequestWrapper addRequest(FunctionRequestWrapper request) {
		batchableRequests.add(request);
		return this;
	}

	public ChangeSetRequestWrapper addRequest(GetCountRequestWrapper request) {
		batchableRequests.add(request);
		return this;
	}
	
	public ChangeSetRequestWrapper addRequest(OModifyLinkRequest request) {
		batchableRequests.add(request);
		return this;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}
	
	/**
	 * Stores the given map itself, so later changes to that map are seen here.
	 */
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
	
}
