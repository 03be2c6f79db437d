/*
 * Reads an OData JSON error body into an ODataError. The whole document is read into a tree first,
 * and a result is built only when the top-level object has an "error" member; otherwise null is
 * returned. Code, message and target are copied across. Each "details" entry is read again by
 * deserializeErrorDetail, which copies the same three fields into an ODataErrorDetail. Members of
 * "innererror" and an "@osa.fault" member are stored as JSON text in the inner-error map.
 */
package com.calvelio.osa.olingo.core.client.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.olingo.client.api.data.ResWrap;
import org.apache.olingo.client.core.serialization.JsonODataErrorDeserializer;
import org.apache.olingo.commons.api.ex.ODataError;
import org.apache.olingo.commons.api.ex.ODataErrorDetail;

public class JsonErrorDeserializer extends JsonODataErrorDeserializer {

	public JsonErrorDeserializer(boolean serverMode) {
		super(serverMode);
	}

	@Override
	protected ODataError doDeserialize(final JsonParser parser) throws IOException {

		ODataError error= null;
		// The body is read as one tree, so the members below can be checked in any order.
		final ObjectNode tree = parser.getCodec().readTree(parser);

		if (tree != null && tree.has("error")) {
			error = new ODataError();
			JsonNode errorNode = tree.get("error");
			if (errorNode.has("code")) {
				error.setCode(errorNode.get("code").textValue());
			}
			if (errorNode.has("message")) {
				JsonNode message = errorNode.get("message");
				// The message may be a plain string or an object whose "value" holds the text;
				// {"lang":"en","value":"Not found"} gives "Not found", and a non-text value node
				// such as a number gives null.
				if (message.isValueNode()) {
					error.setMessage(message.textValue());
				} else if (message.isObject()) {
					error.setMessage(message.get("value").asText());
				}
			}

			if (errorNode.has("target")) {
				error.setTarget(errorNode.get("target").textValue());
			}

			// hasNonNull skips a missing member and also an explicit JSON null.
			if (errorNode.hasNonNull("details")){
				List<ODataErrorDetail> details = new ArrayList<>();

				for (final JsonNode jsonNode : errorNode.get("details")) {
					// Each array element gets its own parser over that subtree with the same
					// codec, so deserializeErrorDetail can read it as a standalone object.
					JsonParser parser1 = jsonNode.traverse(parser.getCodec());
					ResWrap<ODataErrorDetail> detail = deserializeErrorDetail(parser1);

					details.add((ODataErrorDetail) detail.getPayload());
				}

				error.setDetails(details);
			}
			if(errorNode.hasNonNull("innererror")){
				HashMap<String, String> innerErrorMap = new HashMap<>();
				JsonNode innerError = errorNode.get("innererror"); 
				for (final Iterator<String> itor = innerError.fieldNames(); itor.hasNext();) {

					String keyTmp = itor.next();
					// toString writes JSON text, so string values keep their quotes:
					// {"trace":"abc"} stores the key trace with the value "abc" including the
					// quote marks.
					String val = innerError.get(keyTmp).toString();
					innerErrorMap.put(keyTmp, val);
				}
				error.setInnerError(innerErrorMap);
			}
			// This replaces the inner-error map set above instead of adding to it, so when both
			// members are present only the fault entry remains.
			if(errorNode.hasNonNull("@osa.fault")){
				HashMap<String, String> innerErrorMap = new HashMap<>();
				innerErrorMap.put("@osa.fault", errorNode.get("@osa.fault").toString());
				error.setInnerError(innerErrorMap);
			}
		}

		return error;
	}

	/**
	 * Reads one detail object; code, message and target follow the same rules as the top-level
	 * error.
	 */
	protected ResWrap<ODataErrorDetail> deserializeErrorDetail(final JsonParser parser) throws IOException {

		ODataErrorDetail error = new ODataErrorDetail();
		final JsonNode errorNode = parser.getCodec().readTree(parser);

		if (errorNode.has("code")) {
			error.setCode(errorNode.get("code").textValue());
		}
		if (errorNode.has("message")) {
			JsonNode message = errorNode.get("message");
			if (message.isValueNode()) {
				error.setMessage(message.textValue());
			} else if (message.isObject()) {
				error.setMessage(message.get("value").asText());
			}
		}
		if (errorNode.has("target")) {
			error.setTarget(errorNode.get("target").textValue());
		}

		// The wrapper carries no context URL or metadata ETag, only the detail payload.
		return new ResWrap<ODataErrorDetail>((URI) null, null, error);
	}
}
