package com.calvelio.osa.olingo.core.client.serialization;

import com.calvelio.osa.olingo.core.utils.EdmxUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.olingo.client.api.data.ResWrap;
import org.apache.olingo.client.api.serialization.ODataDeserializerException;
import org.apache.olingo.client.core.serialization.JsonDeserializer;
import org.apache.olingo.commons.api.Constants;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.api.ex.ODataError;

/**
 * JSON reader that knows the service's EDM. A minimal-metadata payload carries no type names, so
 * before Olingo's reader runs the JSON tree gets them: entities their entity type (from the
 * payload, the context URL or the expected response type), expanded navigation properties a
 * navigation link so that they are read as inline entities, and complex or enum values their
 * declared type. Primitive values keep their raw text. Errors are read with
 * {@link JsonErrorDeserializer}, which keeps the "@osa.fault" entry.
 */
public class ODataJsonDeserializer extends JsonDeserializer {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final Edm edm;

	private final String responseTypeFqn;

	/**
	 * When set, a property the EDM does not declare on a known type fails the read.
	 */
	private final boolean validate;

	/**
	 * The request type name is not needed to read responses; it is accepted for the callers that
	 * hold both names.
	 */
	public ODataJsonDeserializer(boolean serverMode, Edm edm, String requestTypeFqn, String responseTypeFqn,
			boolean validate) {
		super(serverMode);
		this.edm = edm;
		this.responseTypeFqn = responseTypeFqn;
		this.validate = validate;
	}

	@Override
	public ResWrap<EntityCollection> toEntitySet(InputStream input) throws ODataDeserializerException {
		ObjectNode tree = readTree(input);
		EdmStructuredType type = EdmxUtil.getEdmEntityType(getContextURL(tree), edm);
		if (type == null) {
			type = findStructuredType(responseTypeFqn);
		}
		JsonNode values = tree.get(Constants.VALUE);
		if (values != null && values.isArray()) {
			for (JsonNode value : values) {
				if (value.isObject()) {
					annotateStructured((ObjectNode) value, type, true);
				}
			}
		}
		return super.toEntitySet(toStream(tree));
	}

	@Override
	public ResWrap<Entity> toEntity(InputStream input) throws ODataDeserializerException {
		ObjectNode tree = readTree(input);
		EdmStructuredType type = findStructuredType(getEdmTypeName(getContextURL(tree), edm));
		if (type == null) {
			type = findStructuredType(responseTypeFqn);
		}
		if (type == null && !tree.hasNonNull(Constants.JSON_TYPE) && isQualified(responseTypeFqn)) {
			// A type the EDM does not know (e.g. a fault read from error details) still names the
			// entity.
			tree.put(Constants.JSON_TYPE, "#" + responseTypeFqn);
		}
		annotateStructured(tree, type, true);
		return super.toEntity(toStream(tree));
	}

	/**
	 * Operation results: a value whose expected type is an enum or complex type of the EDM gets
	 * that type, so it is read as such rather than as a string or an untyped structure. The type
	 * comes from the context URL, then from the expected response type.
	 */
	@Override
	public ResWrap<Property> toProperty(InputStream input) throws ODataDeserializerException {
		ObjectNode tree = readTree(input);
		if (!tree.hasNonNull(Constants.JSON_TYPE)) {
			String typeName = null;
			URI contextURL = getContextURL(tree);
			if (contextURL != null && contextURL.getRawFragment() != null) {
				typeName = contextURL.getRawFragment().replace("Collection(", "").replace(")", "");
			}
			for (String candidate : new String[] { typeName, responseTypeFqn }) {
				if (isQualified(candidate) && (edm.getEnumType(new FullQualifiedName(candidate)) != null
						|| edm.getComplexType(new FullQualifiedName(candidate)) != null)) {
					JsonNode value = tree.has(Constants.VALUE) ? tree.get(Constants.VALUE) : tree;
					tree.put(Constants.JSON_TYPE, value.isArray() ? "#Collection(" + candidate + ")" : "#" + candidate);
					annotateValue(value, edm.getComplexType(new FullQualifiedName(candidate)));
					break;
				}
			}
		}
		return super.toProperty(toStream(tree));
	}

	@Override
	public ODataError toError(InputStream input) throws ODataDeserializerException {
		try {
			JsonParser parser = new JsonFactory(MAPPER).createParser(input);
			return new JsonErrorDeserializer(serverMode).doDeserialize(parser);
		} catch (IOException e) {
			throw new ODataDeserializerException(e);
		}
	}

	/**
	 * Adds the missing type and navigation annotations to one entity or complex value, then to
	 * the values nested in it. The node's own "@odata.type" wins over the expected type.
	 */
	private void annotateStructured(ObjectNode node, EdmStructuredType expectedType, boolean isEntity)
			throws ODataDeserializerException {
		EdmStructuredType type = expectedType;
		if (node.hasNonNull(Constants.JSON_TYPE)) {
			EdmStructuredType declared = findStructuredType(node.get(Constants.JSON_TYPE).asText().replace("#", ""));
			if (declared != null) {
				type = declared;
			}
		} else if (type != null && isEntity) {
			node.put(Constants.JSON_TYPE, "#" + type.getFullQualifiedName().getFullQualifiedNameAsString());
		}
		if (type == null) {
			return;
		}

		// Annotations have to precede their property, so the fields are written anew in order.
		List<Map.Entry<String, JsonNode>> fields = new ArrayList<>();
		for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
			fields.add(it.next());
		}
		node.removeAll();
		for (Map.Entry<String, JsonNode> field : fields) {
			String name = field.getKey();
			JsonNode value = field.getValue();
			if (name.indexOf('@') < 0) {
				EdmElement element = type.getProperty(name);
				if (element == null) {
					if (validate) {
						throw new ODataDeserializerException("Property '" + name + "' is not declared on type "
								+ type.getFullQualifiedName().getFullQualifiedNameAsString());
					}
				} else if (element instanceof EdmNavigationProperty) {
					if (value.isContainerNode() && !hasAnnotation(fields, name + Constants.JSON_NAVIGATION_LINK)) {
						node.put(name + Constants.JSON_NAVIGATION_LINK, name);
					}
					EdmEntityType target = ((EdmNavigationProperty) element).getType();
					if (value.isObject()) {
						annotateStructured((ObjectNode) value, target, true);
					} else if (value.isArray()) {
						for (JsonNode item : value) {
							if (item.isObject()) {
								annotateStructured((ObjectNode) item, target, true);
							}
						}
					}
				} else if (element.getType().getKind() == EdmTypeKind.COMPLEX
						|| element.getType().getKind() == EdmTypeKind.ENUM) {
					if (!value.isNull() && !hasAnnotation(fields, name + Constants.JSON_TYPE)) {
						node.put(name + Constants.JSON_TYPE, EdmxUtil.getEdmTypeName(type, name));
					}
					if (element.getType().getKind() == EdmTypeKind.COMPLEX) {
						annotateValue(value, (EdmStructuredType) element.getType());
					}
				}
			}
			node.set(name, value);
		}
	}

	private void annotateValue(JsonNode value, EdmStructuredType complexType) throws ODataDeserializerException {
		if (complexType == null) {
			return;
		}
		if (value.isObject()) {
			annotateStructured((ObjectNode) value, complexType, false);
		} else if (value.isArray()) {
			for (JsonNode item : value) {
				if (item.isObject()) {
					annotateStructured((ObjectNode) item, complexType, false);
				}
			}
		}
	}

	private static boolean hasAnnotation(List<Map.Entry<String, JsonNode>> fields, String name) {
		for (Map.Entry<String, JsonNode> field : fields) {
			if (field.getKey().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The type a context URL names, or null when its fragment names neither an entity set nor a
	 * qualified type (e.g. "$ref").
	 */
	static String getEdmTypeName(URI contextURL, Edm edm) {
		try {
			return EdmxUtil.getEdmTypeName(contextURL, edm, null);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private EdmStructuredType findStructuredType(String fqName) {
		EdmStructuredType type = null;
		if (edm != null && isQualified(fqName)) {
			FullQualifiedName name = new FullQualifiedName(fqName);
			type = edm.getEntityType(name);
			if (type == null) {
				type = edm.getComplexType(name);
			}
		}
		return type;
	}

	private static boolean isQualified(String fqName) {
		return fqName != null && fqName.indexOf('.') > 0 && !fqName.startsWith("Edm.");
	}

	private static URI getContextURL(ObjectNode tree) {
		URI contextURL = null;
		if (tree.hasNonNull(Constants.JSON_CONTEXT)) {
			contextURL = URI.create(tree.get(Constants.JSON_CONTEXT).textValue());
		}
		return contextURL;
	}

	private static ObjectNode readTree(InputStream input) throws ODataDeserializerException {
		try {
			JsonNode tree = MAPPER.readTree(input);
			if (!(tree instanceof ObjectNode)) {
				throw new ODataDeserializerException("A JSON object was expected");
			}
			return (ObjectNode) tree;
		} catch (IOException e) {
			throw new ODataDeserializerException(e);
		}
	}

	private static InputStream toStream(ObjectNode tree) throws ODataDeserializerException {
		try {
			return new ByteArrayInputStream(MAPPER.writeValueAsBytes(tree));
		} catch (IOException e) {
			throw new ODataDeserializerException(e);
		}
	}

}
