/*
 * Chooses one delegate deserializer when constructed, based on the response content type, and
 * passes every read (entity set, entity, property, error) straight to it. Atom service, Atom XML
 * and plain XML types get an AtomDeserializer. Any other type gets an ODataJsonDeserializer, which
 * is given the model, the request and response type names and the reference-resolution flag. The
 * superclass also receives the server-mode flag and the content type.
 */
package com.calvelio.osa.olingo.core.client.serialization;

import java.io.InputStream;

import org.apache.olingo.client.api.data.ResWrap;
import org.apache.olingo.client.api.serialization.ODataDeserializer;
import org.apache.olingo.client.api.serialization.ODataDeserializerException;
import org.apache.olingo.client.core.serialization.AtomDeserializer;
import org.apache.olingo.client.core.serialization.ClientODataDeserializerImpl;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.ex.ODataError;
import org.apache.olingo.commons.api.format.ContentType;

/**
 * Deserializes XML and JSON responses. The matching deserializer is selected
 * dependent on the content type.
 */
public class ClientDeserializerImpl extends ClientODataDeserializerImpl {

  /**
   * Set once in the constructor, so one instance always reads a single format.
   */
  private final ODataDeserializer deserializer;

  public ClientDeserializerImpl(final boolean isServerMode, ContentType contentType, final Edm edm, 
      String requestTypeFqn, String responseTypeFqn, final boolean doResolveReferences) {
    super(isServerMode, contentType);
    // The content type must not be null, because isCompatible is called on it; a type that matches
    // none of these three XML types is read as JSON.
    if (contentType.isCompatible(ContentType.APPLICATION_ATOM_SVC) ||
        contentType.isCompatible(ContentType.APPLICATION_ATOM_XML) || 
        contentType.isCompatible(ContentType.APPLICATION_XML)) {

      deserializer = new AtomDeserializer();
    } else {
      // The model, type names and resolve flag are used only on this JSON path; the Atom branch
      // ignores them.
      deserializer = new ODataJsonDeserializer(isServerMode, edm, requestTypeFqn, responseTypeFqn, doResolveReferences);
    }
  }

  @Override
  public ResWrap<EntityCollection> toEntitySet(final InputStream input)
      throws ODataDeserializerException {

    return deserializer.toEntitySet(input);
  }

  @Override
  public ResWrap<Entity> toEntity(final InputStream input) throws ODataDeserializerException {
    return deserializer.toEntity(input);
  }

  @Override
  public ResWrap<Property> toProperty(final InputStream input) throws ODataDeserializerException {
    return deserializer.toProperty(input);
  }

  @Override
  public ODataError toError(InputStream input) throws ODataDeserializerException {
    return deserializer.toError(input);
  }

}
