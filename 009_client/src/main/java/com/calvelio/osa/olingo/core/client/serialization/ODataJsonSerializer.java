package com.calvelio.osa.olingo.core.client.serialization;

import com.calvelio.osa.olingo.core.client.exception.SerializerValidationException;
import com.calvelio.osa.olingo.core.utils.EdmxUtil;

import java.io.Writer;

import org.apache.olingo.client.api.data.ResWrap;
import org.apache.olingo.client.api.serialization.ODataSerializerException;
import org.apache.olingo.client.core.serialization.JsonSerializer;
import org.apache.olingo.commons.api.data.Annotatable;
import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.format.ContentType;

/**
 * Olingo's JSON writer with an optional check of the request payload against the EDM: with
 * validation on, an entity or complex value of a type the EDM does not know, a property its type
 * does not declare, or a null in a non-nullable property stops the request with a
 * {@link SerializerValidationException} before anything is sent.
 */
public class ODataJsonSerializer extends JsonSerializer {

	private final Edm edm;

	private final boolean validate;

	public ODataJsonSerializer(boolean serverMode, ContentType contentType, Edm edm, boolean validate) {
		super(serverMode, contentType);
		this.edm = edm;
		this.validate = validate;
	}

	@Override
	public <T> void write(Writer writer, T obj) throws ODataSerializerException {
		validatePayload(obj);
		super.write(writer, obj);
	}

	@Override
	public <T> void write(Writer writer, ResWrap<T> container) throws ODataSerializerException {
		validatePayload(container.getPayload());
		super.write(writer, container);
	}

	private void validatePayload(Object payload) {
		if (!validate) {
			return;
		}
		if (payload instanceof Entity) {
			validateStructured((Entity) payload, ((Entity) payload).getProperties(), null);
		} else if (payload instanceof EntityCollection) {
			for (Entity entity : ((EntityCollection) payload).getEntities()) {
				validateStructured(entity, entity.getProperties(), null);
			}
		} else if (payload instanceof Property && ((Property) payload).isComplex()) {
			ComplexValue complexValue = ((Property) payload).asComplex();
			validateStructured(complexValue, complexValue.getValue(), null);
		}
	}

	/**
	 * A nested complex value without a type name is checked against the type its property
	 * declares.
	 */
	private void validateStructured(Annotatable annotatable, Iterable<Property> properties,
			EdmStructuredType declaredType) {
		EdmStructuredType type = EdmxUtil.getEdmType(annotatable, edm);
		if (type == null) {
			type = declaredType;
		}
		if (type == null) {
			throw new SerializerValidationException("Type of the payload is not declared in the EDM");
		}
		for (Property property : properties) {
			EdmElement element = type.getProperty(property.getName());
			if (element == null) {
				throw new SerializerValidationException("Property '" + property.getName()
						+ "' is not declared on type " + type.getFullQualifiedName().getFullQualifiedNameAsString());
			}
			if (property.isNull() && element instanceof EdmProperty && !((EdmProperty) element).isNullable()) {
				throw new SerializerValidationException("Property '" + property.getName() + "' must not be null");
			}
			if (property.isComplex() && !property.isCollection() && !property.isNull()) {
				validateStructured(property.asComplex(), property.asComplex().getValue(),
						(EdmStructuredType) element.getType());
			}
		}
	}

}
